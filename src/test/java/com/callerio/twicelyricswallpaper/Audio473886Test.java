package com.callerio.twicelyricswallpaper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The second audio screen with its own manager, arrays and callbacks, joined to the player
 * service as the app joins them; {@link #run()} delivers the services the screen starts.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio473886Test {
    private Application app;
    private AudioService service;
    private Audio473886 activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
        activity = Robolectric.buildActivity(Audio473886.class).setup().get();
        run();
    }

    private void run() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            String name = i.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(i, 0, 1);
            } else if (name.equals(Audio473886_PlaylistManager.class.getName())) {
                Robolectric.buildIntentService(Audio473886_PlaylistManager.class, i).create().handleIntent();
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

    private String text(android.view.View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Picks an entry of a row's context menu: group as onCreateContextMenuItem adds it. */
    private void rowMenu(int group, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    @Test
    public void showsItsOwnPlaylist() {
        assertEquals("Twice Ringtones", activity.getTitle().toString());
        RecyclerView recycler = list();
        assertEquals(2, recycler.getAdapter().getItemCount());
        assertEquals("Low Tone", text(recycler.getChildAt(0), R.id.row_title));
        assertEquals("Middle Tone", text(recycler.getChildAt(1), R.id.row_title));
    }

    @Test
    public void tapPlaysAndControlsShuffleAndRepeatAct() {
        list().findViewHolderForAdapterPosition(0).itemView.performClick();
        run();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Low Tone", text(activity.getWindow().getDecorView(), R.id.track_title));

        activity.findViewById(R.id.next).performClick();
        run();
        assertEquals("Middle Tone", service.getCurrentItem().title);
        activity.findViewById(R.id.pause).performClick();
        run();
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());

        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    }

    @Test
    public void trackInfoSoundAndShareFromTheRowMenu() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        rowMenu(6, 0);
        run();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Low Tone", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("A short tone in G.", text(info.getWindow().getDecorView(), R.id.description_text));

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        rowMenu(2, 1);
        Intent sound = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), sound.getComponent().getClassName());
        assertEquals("Middle Tone", ((AudioItem) sound.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).title);
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, sound.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));

        rowMenu(4, 0);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Low Tone", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
