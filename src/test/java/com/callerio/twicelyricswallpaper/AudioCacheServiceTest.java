/*
 * Exercises AudioCacheService directly, sending it start intents and calling its binder methods,
 * then running each intent service it starts with run(Class) the way the system would. Downloads,
 * cache saves, loads and updates therefore happen one by one on the test thread. Results are read
 * back from the service, from the files it writes and from the local broadcasts gathered in
 * broadcasts. The loopback server offers an audio file, the same bytes marked as HTML, and a slow
 * audio file that stops halfway until the test lets it go on. setUp clears the static cache
 * entries for the file names used here, so no test sees state left by another.
 */
package com.callerio.twicelyricswallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * AudioCacheService through its intents and binder; the services it starts are run as the system
 * would, and a local HTTP server stands in for the remote host.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the service's action, broadcast and extra names; X is the prefix of extra keys.
     */
    private static final String P = "com.example.twicelyricswallpaper.";
    private static final String X = P + "extra.";
    /**
     * Body of every audio response; the slow handler sends it as two halves of 10000 bytes.
     */
    private static final byte[] AUDIO = new byte[20000];

    /**
     * Counted down once the slow handler has flushed its first half, so the test knows the
     * download is mid-transfer.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    /**
     * Holds the slow handler before its second half; tearDown releases it, so a held handler does
     * not wait out its 10 second timeout.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * Every local broadcast received, in order; broadcast() searches it, and tests clear it before
     * looking for a second broadcast of the same action.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Application app;
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        for (String name : new String[] {"a.dat", "b.dat", "audio_cache.dat"}) {
            // Static cache state lives for the whole process, so each name used here is reset to
            // null before the test.
            AudioCacheService.putCache(name, null);
        }
        // Port 0 lets the system pick a free port on the loopback address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/song.mp3", ex -> answer(ex, "audio/mpeg"));
        // The same bytes with an HTML content type, which the download must refuse.
        server.createContext("/page.mp3", ex -> answer(ex, "text/html"));
        server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The full length is announced up front, so a client that stops after the first half
            // sees an incomplete transfer, not an ended one.
            ex.sendResponseHeaders(200, AUDIO.length);
            OutputStream out = ex.getResponseBody();
            out.write(AUDIO, 0, 10000);
            out.flush();
            slowStarted.countDown();
            try {
                slowRelease.await(10, TimeUnit.SECONDS);
                out.write(AUDIO, 10000, 10000);
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
            ex.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED",
                "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // An intent matches only if all its categories are in the filter, so adding the default
        // category lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Only created, not started; each test drives the service through intents and binder
        // calls.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // As the audio screen binds it.
        service = (AudioCacheService) ((ServiceBinder<?>) controller.get().onBind(new Intent())).ref.get();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager is a process-wide singleton that outlives the test.
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Releases a slow handler that is still waiting, so its thread can finish.
        slowRelease.countDown();
        server.stop(0);
    }

    private static void answer(HttpExchange exchange, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, AUDIO.length);
        exchange.getResponseBody().write(AUDIO);
        exchange.close();
    }

    private String url(String path) {
        // getHostString gives the loopback address the server bound, so the URLs match what it
        // serves.
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void start(String action, String extra, String value) {
        // Delivers an action with its single extra straight to the bound instance's
        // onStartCommand.
        service.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(X + extra, value), 0, 1);
    }

    private Intent nextStarted(Class<?> type) {
        // Consumes the next started service and fails if it is of another class, which also checks
        // the order in which services were started.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Runs the next service the cache service started, as the system would. */
    private void run(Class<?> type) {
        Intent intent = nextStarted(type);
        if (type == FileDownloader.class) {
            Robolectric.buildIntentService(FileDownloader.class, intent).create().handleIntent();
        } else if (type == AudioCacheLoader.class) {
            Robolectric.buildIntentService(AudioCacheLoader.class, intent).create().handleIntent();
        } else if (type == AudioCacheSaver.class) {
            Robolectric.buildIntentService(AudioCacheSaver.class, intent).create().handleIntent();
        } else {
            // Any other class is run as the AudioCacheUpdater.
            Robolectric.buildIntentService(AudioCacheUpdater.class, intent).create().handleIntent();
        }
        // Idle so that broadcasts and callbacks posted by the handler reach the receiver and the
        // service.
        idle();
    }

    private Intent broadcast(String action) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "AudioCache.broadcast." + action)) {
                return intent;
            }
        }
        throw new AssertionError("no " + action + " broadcast in " + broadcasts);
    }

    private String download(String path) {
        String uri = url(path);
        // downloadFile returns true when it has queued the download, and the downloader is then
        // run at once.
        assertTrue(service.downloadFile(uri));
        run(FileDownloader.class);
        return uri;
    }

    @Test
    public void downloadCachesTheFileAndPlaysIt() throws Exception {
        String uri = url("/song.mp3");
        // The autoplay PendingIntent is fired when the download finishes; here it starts the
        // service with the action PLAY.
        PendingIntent play = PendingIntent.getService(app, 1, new Intent("PLAY", null, app, AudioCacheService.class), PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(X + "FROM_URI", uri)
                .putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play), 0, 1);
        // The item stays QUEUED until the downloader runs, with the download notification in the
        // foreground meanwhile.
        assertEquals(CacheItem.Status.QUEUED, service.getCacheItem(uri).status);
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        run(FileDownloader.class);

        File file = new File(service.getCachePath(uri));
        // Cached files go into an audio folder under the external cache directory.
        assertEquals(new File(app.getExternalCacheDir(), "audio"), file.getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(uri).status);
        assertEquals(file.getPath(), broadcast("DOWNLOADED").getStringExtra(X + "TO_PATH"));
        assertEquals("PLAY", shadowOf(app).getNextStartedService().getAction());
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second request for a cached URL starts no downloader; it answers with ALREADY_IN_CACHE
        // and leaves the item READY, not DOWNLOADED.
        assertTrue(service.downloadFile(uri));
        idle();
        assertEquals(file.getPath(), broadcast("ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        assertEquals(CacheItem.Status.READY, service.getCacheItem(uri).status);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedTypeFailedRequestOrNoNetworkGiveNoFile() {
        // /page.mp3 is refused for its HTML type, and /missing.mp3 gets the server's 404 because
        // no context matches it; both end in ERROR with no file on disk.
        for (String path : new String[] {"/page.mp3", "/missing.mp3"}) {
            String uri = download(path);
            assertEquals(path, CacheItem.Status.ERROR, service.getCacheItem(uri).status);
            assertFalse(service.isCached(uri));
            assertFalse(new File(service.getCachePath(uri)).exists());
            Intent error = broadcast("ERROR");
            assertEquals(uri, error.getStringExtra(X + "FILE"));
            assertTrue(error.getStringExtra(X + "ERROR_MESSAGE").startsWith("Unable to download " + uri));
            // Cleared so that the next pass finds its own ERROR broadcast.
            broadcasts.clear();
        }
        assertTrue(shadowOf(service).isForegroundStopped());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network downloadFile returns false and starts nothing.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(service.downloadFile(url("/song.mp3")));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void cancellingAQueuedOrRunningDownload() throws Exception {
        // One downloader instance handles both requests, so a cancel it receives applies to the
        // download it runs.
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        String queued = url("/song.mp3");
        service.downloadFile(queued);
        Intent request = nextStarted(FileDownloader.class);
        service.cancelDownload(queued);
        // cancelDownload started the downloader again; its cancel intent goes through
        // onStartCommand before the queued request is handled, so that request ends as CANCELLED.
        downloader.onStartCommand(nextStarted(FileDownloader.class), 0, 1);
        downloader.onHandleIntent(request);
        idle();
        assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(queued).status);
        assertTrue(shadowOf(service).isForegroundStopped());

        String running = url("/slow.mp3");
        service.downloadFile(running);
        final Intent slowRequest = nextStarted(FileDownloader.class);
        // The slow download runs on its own thread because it blocks until slowRelease is counted
        // down.
        Thread thread = new Thread(() -> downloader.onHandleIntent(slowRequest));
        thread.start();
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        assertFalse(shadowOf(service).isForegroundStopped());
        // The cancel arrives while half the body has been read and the foreground notification is
        // still up; releasing the second half then lets the handler thread return.
        service.cancelDownload(running);
        downloader.onStartCommand(nextStarted(FileDownloader.class), 0, 2);
        slowRelease.countDown();
        thread.join(10000);
        idle();
        String path = service.getCachePath(running);
        assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(running).status);
        assertFalse(new File(path).exists());
        // Neither the final file nor its .part file is left behind.
        assertFalse(new File(path + ".part").exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadOfAnotherCacheFileIsRecordedThere() throws IOException {
        service.switchFile("a.dat");
        run(AudioCacheLoader.class);
        String uri = url("/song.mp3");
        service.downloadFile(uri);
        Intent request = nextStarted(FileDownloader.class);
        // Switching while the download is still pending saves a.dat and then loads b.dat.
        service.switchFile("b.dat");
        run(AudioCacheSaver.class);
        run(AudioCacheLoader.class);
        // The download finishes after the switch; its updater records the result in a.dat, the
        // file active when it was requested, so the map now in use for b.dat does not show it.
        Robolectric.buildIntentService(FileDownloader.class, request).create().handleIntent();
        run(AudioCacheUpdater.class);

        assertFalse(service.isCached(uri));
        assertTrue(AudioCacheMap.read(app.getFileStreamPath("a.dat")).isCached(uri));
        assertEquals(uri, broadcast("DOWNLOADED").getStringExtra(X + "FROM_URI"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void theFirstFileIsLoadedOverWhatWasDownloadedBeforeIt() throws IOException {
        // A saved a.dat holds one cached entry from before.
        String old = "http://old.example/x.mp3";
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.setFileName(old, "x.mp3");
        saved.setCached(old, true);
        saved.write(app.getFileStreamPath("a.dat"));
        String uri = download("/song.mp3");
        // The first switch loads a.dat, yet the download made before it survives alongside the
        // saved entry.
        service.switchFile("a.dat");
        run(AudioCacheLoader.class);
        assertTrue(service.isCached(uri));
        assertTrue(service.isCached(old));
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheItem() {
        String uri = download("/song.mp3");
        String path = service.getCachePath(uri);
        // DELETE is handled inside the service, so only the main looper needs idling, and the item
        // goes back to READY.
        start("DELETE", "FROM_URI", uri);
        idle();
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
        assertEquals(CacheItem.Status.READY, service.getCacheItem(uri).status);
        assertEquals(path, broadcast("DELETED").getStringExtra(X + "TO_PATH"));
    }

    @Test
    public void saveCacheSwitchFileAndLoadCacheBringTheMapBack() {
        service.switchFile("a.dat");
        run(AudioCacheLoader.class);
        String uri = download("/song.mp3");
        // A finished download starts a saver for the active file.
        run(AudioCacheSaver.class);
        // An empty FILENAME means the active file, here a.dat, as the SAVED broadcast shows.
        start("SAVE_CACHE", "FILENAME", "");
        run(AudioCacheSaver.class);
        assertEquals("a.dat", broadcast("SAVED").getStringExtra(X + "FILENAME"));
        assertTrue(app.getFileStreamPath("a.dat").exists());

        service.switchFile("b.dat");
        run(AudioCacheSaver.class);
        run(AudioCacheLoader.class);
        assertFalse(service.isCached(uri));

        // Dropping the static map for a.dat makes the next switch read it back from the file
        // written above.
        AudioCacheService.putCache("a.dat", null);
        service.switchFile("a.dat");
        run(AudioCacheSaver.class);
        run(AudioCacheLoader.class);
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(uri).status);
        broadcasts.clear();
        // LOAD_CACHE with an empty name reloads the active file and keeps the entry.
        start("LOAD_CACHE", "FILENAME", "");
        run(AudioCacheLoader.class);
        assertEquals("a.dat", broadcast("LOADED").getStringExtra(X + "FILENAME"));
        assertTrue(service.isCached(uri));
    }

    @Test
    public void loadAndMergeFoldsInAnOldFileOnce() throws IOException {
        String old = "http://old.example/x.mp3";
        AudioCacheMap oldMap = new AudioCacheMap(null);
        oldMap.setFileName(old, "x.mp3");
        oldMap.setCached(old, true);
        oldMap.setStatus(old, CacheItem.Status.DOWNLOADED);
        oldMap.write(app.getFileStreamPath("old.dat"));
        service.switchFile("audio_cache.dat");
        run(AudioCacheLoader.class);

        // A cached entry is kept over one that is only queued here.
        service.setItemStatus(old, CacheItem.Status.QUEUED);
        // Merging folds old.dat into the active map and keeps the cached DOWNLOADED entry; then
        // old.dat is deleted and notfound_old.dat is set in preferences.
        service.loadAndMerge("old.dat");
        run(AudioCacheLoader.class);
        assertTrue(service.isCached(old));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(old).status);
        assertEquals("old.dat", broadcast("LOADED").getStringExtra(X + "FILENAME"));
        assertFalse(app.getFileStreamPath("old.dat").exists());
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_old.dat", false));
        // With the file gone and the flag set, a second merge starts no loader.
        service.loadAndMerge("old.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }
}
