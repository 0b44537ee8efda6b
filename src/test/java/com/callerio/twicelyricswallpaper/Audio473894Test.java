package com.callerio.twicelyricswallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The audio screen with its manager and the player service, as the app joins them; the services
 * that the screen starts are run by {@link #run()}.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio473894Test {
    private Application app;
    private AudioService service;
    private ActivityController<Audio473894> controller;
    private Audio473894 activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
    }

    /** Delivers the intents that were started to their services until none is left. */
    private void run() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            String name = i.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(i, 0, 1);
            } else if (name.equals(Audio473894_PlaylistManager.class.getName())) {
                Robolectric.buildIntentService(Audio473894_PlaylistManager.class, i).create().handleIntent();
            } else if (name.equals(SetRingtoneService.class.getName())) {
                Robolectric.buildIntentService(SetRingtoneService.class, i).create().handleIntent();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void launch() {
        controller = Robolectric.buildActivity(Audio473894.class).setup();
        activity = controller.get();
        run();
    }

    private RecyclerView list() {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsPlaylistAndPlaysTappedTrack() {
        launch();
        RecyclerView recycler = list();
        assertEquals(3, recycler.getAdapter().getItemCount());
        recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        run();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("track_2", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
    }
}
