/*
 * Drives AudioService directly through onStartCommand with the actions a client sends, then idles
 * the main looper so that posted playback work and local broadcasts run before each assertion.
 * Robolectric's media player is told that every data source lasts 1000 ms, so finishTrack, which
 * moves the clock on by 1100 ms, always carries playback past the end of one track. Every
 * broadcast of the four watched actions is added to the broadcasts list in delivery order, and the
 * tests read that list by position.
 */
package com.callerio.twicelyricswallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.callerio.twicelyricswallpaper.AudioService.PlaybackState;
import com.callerio.twicelyricswallpaper.Playlist.RepeatMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The player service through its actions: playing through a playlist as its modes say, errors,
 * and a playlist played by id once its manager has loaded it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private Application app;
    private AudioService service;
    /**
     * Filled by the receiver registered in setUp; tests clear it so that they count only what a
     * later step sends.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Gives every data source a duration of 1000 ms and no preparation delay, so a track
        // prepares as soon as the looper idles and completes once the clock passes 1000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
            filter.addAction("com.callerio.twicelyricswallpaper.broadcast." + name);
        }
        // An IntentFilter matches only if it lists every category the intent carries, so adding
        // the default category lets through broadcasts that carry it as well as those with none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private static Playlist playlist(String id, AudioItem... items) {
        return new Playlist(id, null, Arrays.asList(items));
    }

    private static AudioItem asset(String file) {
        // Passes the path as both of the first two arguments; the tests read it back as url to
        // tell which track is current.
        return new AudioItem(file, file, null, AudioItem.Source.ASSET);
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        // Called directly rather than through startService, with flags 0 and start id 1, so the
        // command runs on the test thread; the idle that follows runs whatever it posts to the
        // main looper.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays to the end of the track. */
    private void finishTrack() {
        // 1100 ms is 100 ms past the 1000 ms duration set in setUp, so the completion callback and
        // whatever the service does next both run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void playsThroughThePlaylistAsItsModesSay() {
        Playlist list = playlist("Audio473894/modes",
                asset("track_1.wav"), asset("more/track_2.wav"), asset("more/track_3.wav"));
        service.setPlaylist(list);
        // Index 2 is the last track; with the default repeat mode, the end of it stops playback
        // rather than moving on.
        send(AudioService.ACTION_PLAY, 2);
        assertEquals(PlaybackState.Playing, service.getPlaybackState());
        finishTrack();
        assertEquals(PlaybackState.Stopped, service.getPlaybackState());

        service.setRepeatMode(RepeatMode.ONE_TRACK);
        // With ONE_TRACK, the finished track starts again, so the index stays at 2 and the state
        // stays Playing.
        send(AudioService.ACTION_PLAY, 2);
        finishTrack();
        assertEquals(2, list.getCurrentIndex());
        assertEquals(PlaybackState.Playing, service.getPlaybackState());

        // ALL_TRACKS is set while track 2 is still playing, so its end wraps to index 0.
        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        finishTrack();
        assertEquals(0, list.getCurrentIndex());
        // Skips wrap around whatever the repeat mode.
        service.setRepeatMode(RepeatMode.OFF);
        // From index 0, previous wraps to the last track, and next then wraps from that track back
        // to the first.
        send(AudioService.ACTION_PREVIOUS, 0);
        assertEquals("more/track_3.wav", service.getCurrentItem().url);
        send(AudioService.ACTION_NEXT, 0);
        assertEquals("track_1.wav", service.getCurrentItem().url);

        // Shuffled, every track plays once before the list ends.
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        HashSet<String> played = new HashSet<String>();
        // Stopping and replaying from index 0 starts a fresh run; repeat is still OFF, so the loop
        // ends when the shuffled order runs out, and three distinct urls mean no track was
        // repeated or skipped.
        send(AudioService.ACTION_STOP, 0);
        send(AudioService.ACTION_PLAY, 0);
        while (service.isPlaying()) {
            played.add(service.getCurrentItem().url);
            finishTrack();
        }
        assertEquals(3, played.size());
    }

    @Test
    public void trackOfAnotherPlaylistUnderTheSamePathIsPlayedAnew() {
        service.setPlaylist(playlist("Audio473886/a", asset("track_1.wav")));
        send(AudioService.ACTION_PLAY, 0);
        // Same asset path but a different playlist id, so the second play counts as a new track
        // and TRACK_CHANGED is the first broadcast after the clear.
        service.setPlaylist(playlist("Audio473898/b", asset("track_1.wav")));
        broadcasts.clear();
        send(AudioService.ACTION_PLAY, 0);
        assertEquals(AudioService.BROADCAST_TRACK_CHANGED, broadcasts.get(0).getAction());
    }

    @Test
    public void trackThatCannotBePlayedStopsWithAnError() {
        // missing.wav is not among the assets, so the service ends Stopped, its last broadcast is
        // ERROR naming the file, and the position reads -1.
        service.setPlaylist(playlist("Audio473894/errors", asset("missing.wav")));
        send(AudioService.ACTION_PLAY, 0);
        assertEquals(PlaybackState.Stopped, service.getPlaybackState());
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(AudioService.BROADCAST_ERROR, error.getAction());
        assertEquals("Unable to play missing.wav", error.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void playsPlaylistByIdOnceItsManagerHasLoadedIt() throws Exception {
        String id = "Audio473894/by_id";
        // Writes the playlist to by_id.json first, so that the manager's load intent has a file to
        // read.
        new Playlist.PlaylistLoader(playlist(id, asset("track_1.wav"), asset("more/track_2.wav")))
                .save(app, "by_id.json");
        Intent load = Audio473894_PlaylistManager.createLoadIntent(app, "by_id.json");
        Intent play = new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class);
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, 1);
        play.putExtra(AudioService.EXTRA_PLAYLIST_ID, id);
        play.putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, Audio473894_PlaylistManager.getPrefix());
        play.putExtra(AudioService.EXTRA_TITLE, "Waiting");
        // The service gets only the playlist id, the manager prefix, a title and a pending intent
        // that loads the playlist; FLAG_IMMUTABLE keeps the load intent exactly as built here.
        play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Before the load, the service holds no playlist, and its first broadcast shows the
        // EXTRA_TITLE text in place of a track.
        assertNull(service.getPlaylist());
        assertEquals("Waiting", broadcasts.get(0).getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));

        // Sending the pending intent starts the manager service, which Robolectric records but
        // does not run; the test builds the manager on that intent and handles it itself.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), started.getAction());
        Robolectric.buildIntentService(Audio473894_PlaylistManager.class, started).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        // Once loaded, the service picks the playlist up by id and plays the requested index 1,
        // which is more/track_2.wav.
        assertEquals(id, service.getPlaylist().id);
        assertEquals("more/track_2.wav", service.getCurrentItem().url);
        assertEquals(PlaybackState.Playing, service.getPlaybackState());
    }
}
