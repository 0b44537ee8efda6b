/*
 * Runs three playlist manager services, each an IntentService for one audio section, through the
 * intents they accept: expand a playlist from resource arrays, save it, load it from a file, and
 * cancel. Each manager has its own action and broadcast prefix and its own static accessors, so
 * the helpers below branch on the section name. Intents are handled synchronously by calling
 * onHandleIntent. The test then checks the last local broadcast together with the PlaylistStatus
 * the manager keeps in its preferences. Playlists that are loaded or expanded are also expected to
 * be registered with AudioService under their id.
 */
package com.callerio.twicelyricswallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each playlist manager through its own intents: load, expand, save, cancel, and the status it
 * keeps in its preferences.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys are shared by all managers; only actions and broadcasts carry the section prefix.
     */
    private static final String EXTRA = "com.callerio.twicelyricswallpaper.PlaylistManager.extra.";
    /**
     * Every intent names this file under FILENAME, so save and load work on the same file in app
     * storage.
     */
    private static final String FILE = "playlist.json";

    @Parameters(name = "{0}")
    public static List<Object[]> sections() {
        return Arrays.asList(new Object[][] {{"Audio473886"}, {"Audio473894"}, {"Audio473898"}});
    }

    private final String section;
    private final String prefix;
    private Application context;
    private IntentService service;
    private final List<Intent> received = new ArrayList<Intent>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    public PlaylistManagerTest(String section) {
        this.section = section;
        // For Audio473894, for example, actions become
        // com.callerio.twicelyricswallpaper.Audio473894.PlaylistManager.action.LOAD, and
        // broadcasts use .broadcast. in place of .action.
        this.prefix = "com.callerio.twicelyricswallpaper." + section + ".PlaylistManager.";
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // The managers hold their playlist statically, so it is cleared before each test.
        setPlaylist(null);
        service = newService();
    }

    @After
    public void tearDown() {
        // Unregistered so that a receiver from an earlier test stops collecting broadcasts.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    private IntentService newService() {
        if (section.equals("Audio473886")) {
            return Robolectric.buildIntentService(Audio473886_PlaylistManager.class).create().get();
        } else if (section.equals("Audio473894")) {
            return Robolectric.buildIntentService(Audio473894_PlaylistManager.class).create().get();
        }
        return Robolectric.buildIntentService(Audio473898_PlaylistManager.class).create().get();
    }

    private void setPlaylist(Playlist playlist) {
        if (section.equals("Audio473886")) {
            Audio473886_PlaylistManager.setLoadedPlaylist(playlist);
        } else if (section.equals("Audio473894")) {
            Audio473894_PlaylistManager.setLoadedPlaylist(playlist);
        } else {
            // This manager calls its accessor current rather than loaded; in these tests it plays
            // the same role.
            Audio473898_PlaylistManager.setCurrentPlaylist(playlist);
        }
    }

    private Playlist loadedPlaylist() {
        if (section.equals("Audio473886")) {
            return Audio473886_PlaylistManager.getLoadedPlaylist();
        } else if (section.equals("Audio473894")) {
            return Audio473894_PlaylistManager.getLoadedPlaylist();
        }
        return Audio473898_PlaylistManager.getCurrentPlaylist();
    }

    private PlaylistStatus status() {
        // Each branch first asserts that no work is in progress, so reading a status in the middle
        // of an operation fails the test.
        if (section.equals("Audio473886")) {
            assertFalse(Audio473886_PlaylistManager.isLoadingOrExpanding(context));
            return Audio473886_PlaylistManager.readStatus(context);
        } else if (section.equals("Audio473894")) {
            assertFalse(Audio473894_PlaylistManager.isLoading(context));
            return Audio473894_PlaylistManager.getStatus(context);
        }
        assertFalse(Audio473898_PlaylistManager.isSavingOrExpanding(context));
        return Audio473898_PlaylistManager.readStatus(context);
    }

    private int array(String name) {
        // Resource arrays are named <section>_track_<name>; getIdentifier returns 0 when an array
        // does not exist.
        return context.getResources().getIdentifier(section + "_track_" + name, "array",
                context.getPackageName());
    }

    /** The empty playlist that a screen hands its manager before it expands: key and modes. */
    private Playlist emptyPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        // The key becomes the playlist id that later broadcasts and AudioService use.
        expander.key = section + "/playlist_1";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expander.ownerName = section;
        return expander.build();
    }

    private Intent intent(String action) {
        return new Intent(prefix + "action." + action).putExtra(EXTRA + "FILENAME", FILE);
    }

    private Intent expandIntent() {
        // The four arrays give, for each track, its file or folder, title, description and type.
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", array("files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"));
    }

    private void run(IntentService on, Intent intent) {
        received.clear();
        // onHandleIntent is protected, so it is called reflectively on the test thread; received
        // is cleared first so assertions see only this intent's broadcasts, and the idle delivers
        // the local broadcasts posted to the main looper.
        ReflectionHelpers.callInstanceMethod(on, "onHandleIntent",
                ReflectionHelpers.ClassParameter.from(Intent.class, intent));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Checks the last broadcast and the stored status, and returns the broadcast. */
    private Intent assertResult(String broadcast, PlaylistStatus status) {
        Intent last = received.get(received.size() - 1);
        assertEquals(prefix + "broadcast." + broadcast, last.getAction());
        assertEquals(status, status());
        return last;
    }

    private void assertFailure(Intent intent, String broadcast, PlaylistStatus status) {
        run(service, intent);
        // Failures also carry the status name in their STATUS extra.
        assertEquals(status.name(), assertResult(broadcast, status).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandSavesAndLoadsTheTracksOfTheArrays() {
        // The arrays must be expandable, or the expansion below would have nothing to check.
        assertTrue(Playlist.isExpandable(context, array("types"), array("files")));
        setPlaylist(emptyPlaylist());

        // Saving after expanding gives two broadcasts: EXPANDED first, carrying the key as the
        // playlist id, then SAVED last.
        run(service, expandIntent().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        assertEquals(section + "/playlist_1", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertResult("PLAYLIST_SAVED", PlaylistStatus.SAVED);

        // The playlist is cleared, so only the load from playlist.json can bring it back.
        setPlaylist(null);
        run(service, intent("LOAD"));
        Intent loaded = assertResult("PLAYLIST_LOADED", PlaylistStatus.FRESH);
        Playlist playlist = loadedPlaylist();
        assertEquals(playlist.id, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        // The loaded playlist is handed to AudioService as the very same object, under its id.
        assertSame(playlist, AudioService.getLoadedPlaylist(playlist.id));
        // The folder, modes and owner set on the empty playlist survive the save and the load.
        assertEquals(section, playlist.folder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        assertEquals(section, playlist.ownerName);
        String[] titles = context.getResources().getStringArray(array("titles"));
        List<String> urls = new ArrayList<String>();
        for (int i = 0; i < playlist.size(); i++) {
            urls.add(playlist.getItem(i).url);
        }
        // The folder more/ becomes one track for each of its files, titled by its name.
        boolean three = section.equals("Audio473894");
        assertEquals(three ? Arrays.asList("track_1.wav", "more/track_2.wav", "more/track_3.wav")
                : Arrays.asList("track_1.wav", "more/track_2.wav"), urls);
        assertEquals(titles[0], playlist.getItem(0).title);
        // A track taken from the folder is titled by its file name without the extension.
        assertEquals(three ? "track_3" : "track_2", playlist.getItem(playlist.size() - 1).title);

        // Expanding again hands the service the expanded playlist under the same id.
        run(service, expandIntent());
        assertResult("PLAYLIST_EXPANDED", PlaylistStatus.EXPANDED);
        // AudioService now holds the object the manager expanded, which replaces the one loaded
        // earlier.
        assertSame(loadedPlaylist(), AudioService.getLoadedPlaylist(playlist.id));
    }

    @Test
    public void loadRejectsMissingStaleFutureAndBrokenFiles() throws Exception {
        // No file has been saved yet, so the load reports NOT_FOUND.
        assertFailure(intent("LOAD"), "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);

        setPlaylist(emptyPlaylist());
        run(service, intent("SAVE"));
        assertResult("PLAYLIST_SAVED", PlaylistStatus.SAVED);
        File file = context.getFileStreamPath(FILE);
        long now = System.currentTimeMillis();
        // A file 25 hours old is past the default maximum age, so the load is refused as STALE.
        file.setLastModified(now - 25L * 60 * 60 * 1000);
        assertFailure(intent("LOAD"), "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
        // A max age of 0 loads a file of any age.
        run(service, intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        assertResult("PLAYLIST_LOADED", PlaylistStatus.FRESH);
        // A modification time one hour in the future also counts as STALE.
        file.setLastModified(now + 60L * 60 * 1000);
        assertFailure(intent("LOAD"), "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);

        FileOutputStream out = new FileOutputStream(file);
        // A truncated JSON object fails to parse, giving ERROR_LOADING with a NOT_LOADED
        // broadcast.
        out.write("{\"id\":".getBytes("UTF-8"));
        out.close();
        assertFailure(intent("LOAD"), "PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);
        // An empty filename ends in the general ERROR broadcast instead of NOT_LOADED, with the
        // same status.
        assertFailure(intent("LOAD").putExtra(EXTRA + "FILENAME", ""), "ERROR",
                PlaylistStatus.ERROR_LOADING);
    }

    @Test
    public void expandAndSaveNeedAPlaylist() {
        // With no playlist set, expand and save both fail with an ERROR broadcast, each with its
        // own status.
        assertFailure(expandIntent(), "ERROR", PlaylistStatus.ERROR_EXPANDING);
        assertFailure(intent("SAVE"), "ERROR", PlaylistStatus.ERROR_SAVING);
    }

    @Test
    public void cancelStopsTheLoadAndTheExpansionUnderWay() {
        setPlaylist(emptyPlaylist());
        run(service, expandIntent());
        assertResult("PLAYLIST_EXPANDED", PlaylistStatus.EXPANDED);

        // Cancel reaches the service at once, and its expander; the intents queued behind it fail.
        service.onStartCommand(intent("CANCEL"), 0, 1);
        // Both later intents fail: the load as CANCELLED_LOADING, then the expansion as
        // CANCELLED_EXPANDING.
        assertFailure(intent("LOAD"), "ERROR", PlaylistStatus.CANCELLED_LOADING);
        assertFailure(expandIntent(), "ERROR", PlaylistStatus.CANCELLED_EXPANDING);

        // A cancel before any expander exists ends the expansion with one error too.
        IntentService fresh = newService();
        fresh.onStartCommand(intent("CANCEL"), 0, 1);
        run(fresh, expandIntent());
        // run cleared received, so exactly one broadcast came from this expansion: the ERROR
        // checked next.
        assertEquals(1, received.size());
        assertResult("ERROR", PlaylistStatus.CANCELLED_EXPANDING);
    }
}
