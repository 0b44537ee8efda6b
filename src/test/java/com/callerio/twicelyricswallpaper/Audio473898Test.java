/*
 * Hands the Audio473898 screen, its manager class and the expected section name, track title and
 * description to the shared section check, then confirms the manager's stored status reads SAVED.
 */
package com.callerio.twicelyricswallpaper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Audio473898 section opened from the drawer: its own manager, tracks and track info. */
@RunWith(RobolectricTestRunner.class)
public class Audio473898Test {

    @Test
    public void showsItsOwnTracksPlaysATappedRowAndShowsTrackInfo() {
        Audio473886Test.checkSection(5, Audio473898.class, Audio473898_PlaylistManager.class,
                "Sounds", "High Tone", "A short tone in D.");
        assertEquals(PlaylistStatus.SAVED, Audio473898_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
    }
}
