/*
 * Drives a whole section through Robolectric: the home screen's drawer opens the section's screen,
 * started intents are passed by hand to the player service and to the section's manager, and the
 * checks then read the screen, its list, the player and an info dialog. checkSection is static and
 * takes the drawer entry, screen, manager and expected texts, so another test can reuse it.
 * Robolectric only records started services, so run has to follow every step that starts one.
 */
package com.callerio.twicelyricswallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * The Audio473886 section opened from the drawer: its own manager, tracks and track info.
 * {@link #checkSection} serves Audio473898Test too.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio473886Test {

    /** Delivers the intents that were started to the player and the manager until none is left. */
    private static void run(AudioService service, Class<? extends IntentService> manager) {
        Application app = RuntimeEnvironment.getApplication();
        // Idling first lets posted main-thread work start its services before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            String name = i.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // The test's own AudioService instance receives its start intents, so binding and
                // starting reach the same player.
                service.onStartCommand(i, 0, 1);
            } else if (name.equals(manager.getName())) {
                // Each manager intent gets a fresh IntentService that handles it at once, so the
                // loop also picks up any intents the manager starts in turn.
                Robolectric.buildIntentService(manager, i).create().handleIntent();
            }
            // Idling after each intent delivers what it posted before the next started service is
            // taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String text(android.view.View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Opens the drawer's entry of a section, which expands and saves its list through its manager,
     * plays its second row and shows its first row's track info.
     */
    static void checkSection(int entry, Class<? extends Audio473894> screen,
            Class<? extends IntentService> manager, String title, String first, String description) {
        Application app = RuntimeEnvironment.getApplication();
        // Every media source reports a 3000 ms length with no preparation delay, so the player can
        // prepare without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Async tasks run inline on the calling thread, so track info lookups finish within run.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every file-descriptor source maps to the key "asset", so the artist added below is found
        // for any asset track the retriever opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Makers");
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // Binding to AudioService returns this instance's binder, so the screen and the test share
        // one player.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
        Activity home = Robolectric.buildActivity(Gallery188713.class).setup().get();
        ListView drawer = home.findViewById(R.id.drawer_list);
        // The click uses the adapter's own row view; the section's activity is then built from the
        // intent that the home activity started.
        drawer.performItemClick(drawer.getAdapter().getView(entry, null, drawer), entry, entry);
        Audio473894 activity = Robolectric.buildActivity(screen,
                shadowOf(home).getNextStartedActivity()).setup().get();
        run(service, manager);

        assertEquals(title, activity.getTitle().toString());
        // The saved playlist's file name comes from the screen's class name, as in
        // "Audio473886_playlist.json".
        assertTrue(app.getFileStreamPath(screen.getSimpleName() + "_playlist.json").exists());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The RecyclerView needs measure and layout before any view holder exists for
        // findViewHolderForAdapterPosition.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        AudioListAdapter adapter = (AudioListAdapter) list.getAdapter();
        assertEquals(2, adapter.getItemCount());
        assertEquals(first, adapter.getItem(0).title);
        assertEquals("more/track_2.wav", adapter.getItem(1).url);

        // Tapping row 1 plays "more/track_2.wav", whose shown title is "track_2", without folder
        // or extension.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        run(service, manager);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("track_2", text(activity.getWindow().getDecorView(), R.id.track_title));

        RoboMenuItem info = new RoboMenuItem(0);
        // Group 6 selects the track info action on this screen, and the dialog that follows shows
        // the first row.
        info.setGroupId(6);
        activity.onContextItemSelected(info);
        run(service, manager);
        android.view.View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(first, text(dialog, R.id.title_text));
        // The artist matches the metadata added for "asset", which shows the tags were read from
        // the track itself.
        assertEquals("Tone Makers", text(dialog, R.id.artist_text));
        assertEquals(description, text(dialog, R.id.description_text));
    }

    @Test
    public void showsItsOwnTracksPlaysATappedRowAndShowsTrackInfo() {
        checkSection(4, Audio473886.class, Audio473886_PlaylistManager.class,
                "Ringtones", "Low Tone", "A short tone in G.");
        // After saving, the manager's stored status is SAVED, the last step it records.
        assertEquals(PlaylistStatus.SAVED, Audio473886_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
    }
}
