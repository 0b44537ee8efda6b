package com.callerio.twicelyricswallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.callerio.twicelyricswallpaper.Playlist.RepeatMode;
import com.callerio.twicelyricswallpaper.Playlist.ShuffleMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** The Audio473898 section: its own playlist, player controls, track info, sounds and share. */
@RunWith(RobolectricTestRunner.class)
public class Audio473898Test {
    private Application app;
    private AudioService service;
    private Audio473898 activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
        activity = Robolectric.buildActivity(Audio473898.class).setup().get();
        run();
    }

    /** Delivers the intents that were started to their services until none is left. */
    private void run() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            String name = i.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(i, 0, 1);
            } else if (name.equals(SetRingtoneService.class.getName())) {
                Robolectric.buildIntentService(SetRingtoneService.class, i).create().handleIntent();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private RecyclerView list() {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        run();
    }

    private void rowMenu(int group, int index) {
        activity.removeDialog(2);
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        run();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String infoText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void showsItsOwnPlaylist() {
        assertEquals("Twice Sounds", activity.getTitle().toString());
        AudioListAdapter adapter = (AudioListAdapter) list().getAdapter();
        assertEquals(2, adapter.getItemCount());
        assertEquals("High Tone", adapter.getItem(0).title);
        assertEquals("A short tone in F.", adapter.getItem(1).description);
    }

    @Test
    public void tapPlaysAndControlsShuffleAndRepeatAct() {
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        run();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Higher Tone", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        click(R.id.prev);
        assertEquals("High Tone", text(R.id.track_title));

        click(R.id.indicator_shuffle);
        assertEquals(ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void trackInfoSoundAndShare() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Twice");
        rowMenu(6, 0);
        assertEquals("High Tone", infoText(R.id.title_text));
        assertEquals("Twice", infoText(R.id.artist_text));
        assertEquals("A short tone in D.", infoText(R.id.description_text));

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        rowMenu(3, 1);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

        rowMenu(4, 1);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals("Listening to Higher Tone", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
