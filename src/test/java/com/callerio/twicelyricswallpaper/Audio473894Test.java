/*
 * Drives the audio screen end to end under Robolectric: each test launches the activity, acts on
 * its list, buttons, options menu or row context menu, then calls run() so that the started
 * services handle their intents before the asserts. Those services are the player service, the
 * playlist manager and the ringtone setter. One AudioService instance is both bound by the screen
 * and fed its start commands, so the state read from it is the state the screen drove. The
 * loopback server answers /7.html with the status page held in page and pageCode and counts
 * requests in pageHits; any other path gets the server's 404. setUp makes media preparation and
 * AsyncTasks run at once.
 */
package com.callerio.twicelyricswallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.callerio.twicelyricswallpaper.Playlist.RepeatMode;
import com.callerio.twicelyricswallpaper.Playlist.ShuffleMode;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The audio screen with its manager and the player service, as the app joins them; the services
 * that the screen starts are run by {@link #run()}, a local HTTP server stands in for a stream
 * server.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio473894Test {
    private Application app;
    private AudioService service;
    private ActivityController<Audio473894> controller;
    private Audio473894 activity;
    private HttpServer server;
    private String base;
    /**
     * Status code and body served for /7.html; the handler reads both on each request, so a test
     * can change them between requests.
     */
    private int pageCode = 200;
    /**
     * The assertions read this list's first field as current listeners, the fifth as the maximum,
     * the sixth as the bitrate in kbps and the last as the title, whose &amp; must come out as &.
     */
    private String page = "<html><body>5,1,9,100,20,128,Song &amp; Dance</body></html>";
    /**
     * Requests the status page has received, used to prove that an unreadable page is not fetched
     * twice.
     */
    private int pageHits;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Every prepared source reports a 3000 ms duration with no preparation delay, which the
        // screen shows as 0:03.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // AsyncTasks run at once on the calling thread, so their results are in place when a
        // helper returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        service = Robolectric.buildService(AudioService.class).create().get();
        // Binding AudioService from the app hands back this same instance's binder, so the screen
        // and the test share one service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            pageHits++;
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(pageCode, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Delivers the intents that were started to their services until none is left. */
    private void run() {
        // Idle first, so that work posted by the action just performed, such as a startService
        // call, has happened before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Each started intent is consumed; handling one may start more, and the loop picks those
        // up too. Intents for any other component are dropped unhandled.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            String name = i.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // Start commands go to the shared instance, always with startId 1.
                service.onStartCommand(i, 0, 1);
            } else if (name.equals(Audio473894_PlaylistManager.class.getName())) {
                // Intent services are built anew for each intent, and handleIntent runs
                // onHandleIntent on this thread.
                Robolectric.buildIntentService(Audio473894_PlaylistManager.class, i).create().handleIntent();
            } else if (name.equals(SetRingtoneService.class.getName())) {
                Robolectric.buildIntentService(SetRingtoneService.class, i).create().handleIntent();
            }
            // Idle after each service, so its broadcasts and posts reach the screen before the
            // next intent is handled.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void launch() {
        // setup runs the activity through create, start, resume and visible, so the screen has
        // bound the service and asked for its playlist before run drains the queue.
        controller = Robolectric.buildActivity(Audio473894.class).setup();
        activity = controller.get();
        run();
    }

    /** Saves a playlist with an asset, a remote file and a live stream for the screen to load. */
    private void launchWithRemoteTracks() throws Exception {
        // Saved under the name the screen loads at launch, so these three items replace the
        // default tracks; the remote and live items point at the local server.
        Playlist playlist = new Playlist("Audio473894/playlist_904210_548182_473894", null, Arrays.asList(
                new AudioItem("track_1.wav", "First Tone", "An asset.", AudioItem.Source.ASSET),
                new AudioItem(base + "/song.mp3", "Remote Song", "A file.", AudioItem.Source.URL),
                new AudioItem(base + "/;stream", "Radio", "A stream.", AudioItem.Source.LIVE)));
        new Playlist.PlaylistLoader(playlist).save(app, "Audio473894_playlist.json");
        launch();
    }

    private RecyclerView list() {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        // Without a measure and layout pass the RecyclerView binds no rows and
        // findViewHolderForAdapterPosition returns null; laying out at 480 by 800 binds the rows
        // these tests touch.
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    private void tap(int position) {
        // The click goes through the row's own listener, as a user tap would, and run then lets
        // the service start and report back.
        list().findViewHolderForAdapterPosition(position).itemView.performClick();
        run();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        run();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        run();
    }

    private void rowMenu(int group, int index) {
        // Robolectric prepares a managed dialog only when it creates it; Android does on each show.
        activity.removeDialog(2);
        // The group id picks the action and the item id the row. In these tests group 1 sets the
        // ringtone, 2 the notification sound, 3 the alarm, 4 shares and 6 opens track info; the
        // index is the adapter position.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        // Called directly instead of through a long press, so no context menu needs to be built.
        activity.onContextItemSelected(item);
        run();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String infoText(int id) {
        // Reads from the most recently shown dialog, which after rowMenu with group 6 is the track
        // info dialog.
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        // A hidden field reads as null, so assertNull means the dialog left that field out.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private String sharedText() {
        // Consumes the started activity, so each call checks the next share.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void showsExpandedPlaylistAndRefreshExpandsAndSaves() {
        launch();
        // With no saved file the screen lists three default tracks and reports the playlist as
        // SAVED right after launch.
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals(PlaylistStatus.SAVED, Audio473894_PlaylistManager.getStatus(activity));

        // Called without run, so the EXPAND intent can be seen still queued before the manager
        // handles it; the status stays SAVED meanwhile.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertEquals(PlaylistStatus.SAVED, Audio473894_PlaylistManager.getStatus(activity));
        // peek leaves the intent in place for run to deliver.
        Intent expand = shadowOf(app).peekNextStartedService();
        assertTrue(expand.getAction().endsWith("action.EXPAND"));
        run();
        assertEquals(PlaylistStatus.SAVED, Audio473894_PlaylistManager.getStatus(activity));
        assertTrue(app.getFileStreamPath("Audio473894_playlist.json").exists());
        assertEquals(3, list().getAdapter().getItemCount());

        // A new screen loads the saved playlist.
        controller.pause().stop().destroy();
        launch();
        assertEquals("track_3", ((AudioListAdapter) list().getAdapter()).getItem(2).title);
    }

    @Test
    public void refreshKeepsThePlayingTrackOfASavedListInAnotherOrder() throws Exception {
        // Saved in the order track_3, First Tone, track_2; the other tests' rows show that the
        // default order is First Tone, track_2, track_3.
        Playlist saved = new Playlist("Audio473894/playlist_904210_548182_473894", null, Arrays.asList(
                new AudioItem("more/track_3.wav", "track_3", "", AudioItem.Source.ASSET),
                new AudioItem("track_1.wav", "First Tone", "", AudioItem.Source.ASSET),
                new AudioItem("more/track_2.wav", "track_2", "", AudioItem.Source.ASSET)));
        new Playlist.PlaylistLoader(saved).save(app, "Audio473894_playlist.json");
        launch();
        // Row 2 of this saved list is track_2, which starts playing.
        tap(2);
        menu(R.id.refresh);
        // After the refresh track_2 sits at index 1, so the service followed the playing track to
        // its new position instead of keeping index 2.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        // Next from index 1 lands on track_3, which shows the service now holds the refreshed
        // order.
        click(R.id.next);
        assertEquals("track_3", text(R.id.track_title));
    }

    @Test
    public void tapPlaysAndControlsActOnTheService() {
        launch();
        // Row 1 of the default list is track_2.
        tap(1);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("track_2", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, list().findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.row_marker).getVisibility());

        // Pausing swaps the pause button for the play button, and play resumes the same service.
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag reports it; 1500 ms seeks
        // the service and shows as 0:01, only whole seconds being shown.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        run();
        assertEquals(1500, service.getCurrentPosition());
        assertEquals("0:01", text(R.id.time_current));

        click(R.id.next);
        assertEquals("track_3", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("track_2", text(R.id.track_title));
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        // After stop the title is cleared to empty text.
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatCycleAndAreKept() {
        launch();
        tap(0);
        click(R.id.indicator_shuffle);
        assertEquals(ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals(ShuffleMode.SEQUENTIAL, service.getShuffleMode());

        // Each click on the repeat indicator moves one step through OFF, ONE_TRACK, ALL_TRACKS and
        // back to OFF.
        click(R.id.indicator_repeat);
        assertEquals(RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(RepeatMode.OFF, service.getRepeatMode());

        // The options menu sets each mode directly instead of cycling it.
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_on);
        assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(ShuffleMode.SHUFFLE, service.getShuffleMode());

        // A new screen reads the modes back from the preferences into its playlist.
        controller.pause().stop().destroy();
        // Clearing the service's playlist makes the new screen supply one, so the modes checked
        // below must come from stored preferences and not from the old playlist.
        service.setPlaylist(null);
        launch();
        assertEquals(RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        assertEquals(ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
    }

    @Test
    public void trackInfoOfAssetRemoteFileAndLiveStream() throws Exception {
        // Every asset file descriptor maps to the key "asset", so metadata registered under that
        // key answers for any asset the retriever opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Makers");
        // Remote files are looked up by the same DataSource the retriever builds from the URL with
        // empty headers.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(base + "/song.mp3",
                new HashMap<String, String>()), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Fancy");
        launchWithRemoteTracks();

        rowMenu(6, 0);
        assertEquals("First Tone", infoText(R.id.title_text));
        assertEquals("Tone Makers", infoText(R.id.artist_text));
        // The asset has an artist but no album, so the album field is hidden, while the remote
        // file shows only its album.
        assertNull(infoText(R.id.album_text));
        assertEquals("An asset.", infoText(R.id.description_text));

        rowMenu(6, 1);
        assertEquals("Fancy", infoText(R.id.album_text));
        assertNull(infoText(R.id.artist_text));

        // The live item takes its title and the listener and bitrate lines from the status page
        // served in setUp.
        rowMenu(6, 2);
        assertTrue(infoText(R.id.title_text).endsWith("Song & Dance"));
        assertTrue(infoText(R.id.shoutcast_text).contains("Listeners: 5 of 20"));
        assertTrue(infoText(R.id.shoutcast_text).contains("Bitrate: 128 kbps"));
    }

    @Test
    public void unreadableStatusPageShowsTheItemsOwnText() throws Exception {
        launchWithRemoteTracks();
        // A 404 and a 200 page without the comma list both count as unreadable, and each falls
        // back to the item's own title and description.
        for (String bad : new String[] {"404", "<html>No stream here</html>"}) {
            pageCode = bad.equals("404") ? 404 : 200;
            page = bad;
            // lastBadUrl and pageHits are reset so that each pass starts fresh.
            activity.lastBadUrl = null;
            pageHits = 0;
            rowMenu(6, 2);
            assertEquals("Radio", infoText(R.id.title_text));
            assertNull(infoText(R.id.shoutcast_text));
            // An unreadable page marks the stream's URL as bad, and the second rowMenu below skips
            // the request.
            assertEquals(base + "/;stream", activity.lastBadUrl);
            // The page is not asked for again.
            rowMenu(6, 2);
            assertEquals(1, pageHits);
            assertEquals("A stream.", infoText(R.id.description_text));
        }
        // A server that cannot be reached is tried again next time.
        activity.lastBadUrl = null;
        // With the server stopped the connection fails instead of returning a page; that case
        // leaves lastBadUrl null, so the page is asked for again next time.
        server.stop(0);
        rowMenu(6, 2);
        assertEquals("Radio", infoText(R.id.title_text));
        assertNull(activity.lastBadUrl);
    }

    @Test
    public void setsSoundsAndRefusesWhatCannotBeSet() throws Exception {
        launchWithRemoteTracks();
        // With storage mounted and write permission granted, the asset in row 0 becomes the
        // ringtone.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        rowMenu(1, 0);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // A live stream is refused as the alarm sound, and the toast names the sound that could
        // not be set.
        rowMenu(3, 2);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // A device with no phone type refuses to set a ringtone.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        rowMenu(1, 0);
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // Unmounted external storage refuses the notification sound, and no notification sound is
        // set.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        rowMenu(2, 0);
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage,
                app.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void permissionAndWriteSettingsFlowsResumeTheChoice() {
        launch();
        // With the permission denied the screen asks for it with request code 2, and the chosen
        // sound is set once the granted result comes back.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        rowMenu(2, 0);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Write-settings access refused through app ops makes the alarm choice show a dialog
        // before anything is set.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(),
                app.getPackageName(), AppOpsManager.MODE_ERRORED);
        // Drains any activity already started for result, so the next call returns the one the
        // dialog starts.
        shadowOf(activity).getNextStartedActivityForResult();
        rowMenu(3, 0);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(),
                app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Returning from the settings screen, with access now allowed, resumes the alarm choice
        // that was waiting.
        shadowOf(activity).receiveResult(settings, 0, null);
        run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void sharesFromRowMenuAndActionBar() throws Exception {
        launchWithRemoteTracks();
        // An asset is shared as its title alone; a remote file also gets its URL after the title.
        rowMenu(4, 0);
        assertEquals("Listening to First Tone", sharedText());
        rowMenu(4, 1);
        assertEquals("Listening to Remote Song " + base + "/song.mp3", sharedText());
        // The action bar share uses the playing track, here row 0.
        tap(0);
        menu(R.id.share);
        assertEquals("Listening to First Tone", sharedText());
    }

    @Test
    public void rotationKeepsTrackInfoAndStatus() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // The year from the asset metadata gives the restored dialog a field that only a metadata
        // read can fill.
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2015");
        launch();
        tap(0);
        rowMenu(6, 0);
        // recreate destroys the activity and builds a new one from its saved state, as a rotation
        // does; the service keeps playing through it.
        controller.recreate();
        activity = controller.get();
        run();
        // Android restores a managed dialog by creating and preparing it on the new screen;
        // Robolectric leaves that out, so the test does it.
        assertTrue(activity.showingTrackInfo);
        activity.showDialog(2);
        assertEquals("First Tone", infoText(R.id.title_text));
        assertEquals("2015", infoText(R.id.year_text));
        assertEquals("First Tone", text(R.id.track_title));
        assertFalse(service.isStopped());
    }

    @Test
    public void stopBeforeTheServiceConnectsUnbindsAndStartBindsAgain() {
        // Stopping before run has delivered the connection must leave no binding behind.
        controller = Robolectric.buildActivity(Audio473894.class).create().start().stop();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        // Starting again binds once more, and run idles the looper so the connection is made.
        controller.start();
        run();
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    }
}
