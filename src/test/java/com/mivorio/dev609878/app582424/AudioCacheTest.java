/*
 * Drives the audio cache service end to end under Robolectric against a loopback HTTP server. Each
 * test starts AudioCacheService and then runs, by hand, the loader, downloader, saver or updater
 * jobs the service queues, before checking item state, files on disk and local broadcasts. Started
 * services never run on their own here: nextStarted pulls each queued intent, the test calls
 * onHandleIntent itself, and idle() drains the main looper so work posted there arrives. setUp
 * builds the server and a receiver that records every cache and downloader broadcast in received.
 * tearDown frees any held response, stops the server and drops both cache names the tests
 * register.
 */
package com.mivorio.dev609878.app582424;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The download cache service with FileDownloader, AudioCacheSaver and AudioCacheLoader, against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of every extra key the cache components put in their intents; the tests append
     * PROGRESS_BYTES, FROM_URI, STATUS, FILE, ERROR_MESSAGE and ONLY_IF_CHANGED to it.
     */
    static final String EXTRA = "com.mivorio.dev609878.app582424.extra.";
    /**
     * Body served for /track.mp3. setUp fills it with (byte) i, so each byte depends on its
     * position and a byte-for-byte compare catches shifted or truncated writes; for example, index
     * 300 holds 44.
     */
    static final byte[] TRACK = new byte[100_000];

    Application app;
    HttpServer server;
    String base;
    /**
     * Holds the /long.mp3 handler part way through its body until the cancel test counts it down.
     * tearDown counts it down too, and await's 10 second limit bounds the wait in any case.
     */
    final CountDownLatch release = new CountDownLatch(1);
    /**
     * Every matching local broadcast in arrival order; lastReceived scans from the end, so a
     * repeated action resolves to its newest copy.
     */
    final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Set before any service is created, so the services see mounted external storage from the
        // start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (int i = 0; i < TRACK.length; i++) TRACK[i] = (byte) i;
        // Port 0 lets the system choose a free port, which is read back into base after start; a
        // backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The declared length equals the array length, so the client gets a complete
            // fixed-length body of 100000 bytes.
            ex.sendResponseHeaders(200, TRACK.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(TRACK); }
        });
        // A length of -1 sends no body, so the client gets a bare 404; the error test expects that
        // code inside ERROR_MESSAGE.
        server.createContext("/missing.mp3", ex -> { ex.sendResponseHeaders(404, -1); ex.close(); });
        server.createContext("/long.mp3", ex -> {
            // Declares 3 << 20 = 3145728 bytes but first sends only (2 << 20) + 1000 = 2098152,
            // flushes, then blocks on release. The downloader's .part file therefore stalls just
            // past the 2 MiB mark the cancel test waits for. The last (1 << 20) - 1000 = 1047576
            // bytes make the total exactly 3145728 once the handler is released.
            ex.sendResponseHeaders(200, 3 << 20);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(new byte[(2 << 20) + 1000]);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[(1 << 20) - 1000]);
            } catch (Exception ignored) { }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Matches the five AudioCache broadcast actions plus the downloader's progress and cancel
        // actions. CATEGORY_DEFAULT is added because a filter only matches intents whose
        // categories it all contains, so broadcasts sent with that category still arrive.
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"STATUS_CHANGE", "DOWNLOADED", "DELETED", "ERROR", "LOADED"})
            filter.addAction("com.mivorio.dev609878.app582424.AudioCache.broadcast." + a);
        filter.addAction(FileDownloader.BROADCAST_PROGRESS);
        filter.addAction(FileDownloader.BROADCAST_CANCELLED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the application's LocalBroadcastManager, the one instance the services also reach
        // through their context. It delivers through the main looper, so received fills only after
        // idle().
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { received.add(i); }
        }, filter);
    }

    @After
    public void tearDown() {
        // Lets a /long.mp3 handler that is still waiting finish before the server is stopped.
        release.countDown();
        server.stop(0);
        // Passing null drops the map registered under each name, as the restart step in the first
        // test does, so the next switchCache to that name reads from disk.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("b.dat", null);
    }

    /**
     * Runs everything queued on the main looper, so posted work such as local broadcasts lands
     * before the next assertion.
     */
    void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** The next started service of the given class (others started before it are skipped). */
    Intent nextStarted(Class<?> type) {
        // Each call to getNextStartedService removes an intent from the queue, so intents passed
        // over are lost; a test that needs an earlier one must ask for it first.
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null)
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) return i;
        throw new AssertionError("not started: " + type.getSimpleName());
    }

    /**
     * Matching by suffix covers both the AudioCache actions and FileDownloader's constants. It
     * returns null while nothing matching has arrived, which the delete polling loop relies on.
     */
    Intent lastReceived(String suffix) {
        for (int k = received.size() - 1; k >= 0; k--)
            if (received.get(k).getAction().endsWith(suffix)) return received.get(k);
        return null;
    }

    /**
     * switchCache queues an AudioCacheLoader job, and running it here means the map is loaded
     * before the test acts; nextStarted fails the test if no loader was queued.
     */
    AudioCacheService startService() {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.switchCache("audio_cache.dat");
        Intent load = nextStarted(AudioCacheLoader.class);
        Robolectric.buildIntentService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
        idle();
        return service;
    }

    /**
     * Runs one download job on the calling thread, then idles so its broadcasts and state changes
     * reach the service.
     */
    void runDownloader(Intent download) {
        Robolectric.buildIntentService(FileDownloader.class, download).create().get().onHandleIntent(download);
        idle();
    }

    /**
     * Covers a download with a PendingIntent through to disk, the save on destroy, a reload as a
     * new process would do it, and deletion.
     */
    @Test
    public void downloadSurvivesRestartAndDeleteRemovesIt() throws Exception {
        AudioCacheService service = startService();
        String url = base + "/track.mp3";
        Intent play = new Intent(Intent.ACTION_VIEW).setClassName(app, "com.mivorio.dev609878.app582424.Audio623104");
        // The PendingIntent targets the reference screen; once the download finishes the test
        // expects it to have been sent, which shows up as that activity being started.
        assertTrue(service.startDownload(url, false, true, PendingIntent.getActivity(app, 1, play, PendingIntent.FLAG_IMMUTABLE)));
        assertEquals(CacheItem.CacheState.QUEUED, service.getItem(url).state);
        runDownloader(nextStarted(FileDownloader.class));

        CacheItem item = service.getItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.marked);
        File file = new File(service.getFilePath(url));
        // The URL and the item's own fileName resolve to the same path, so either one finds the
        // file.
        assertEquals(file.getPath(), service.getFilePath(item.fileName));
        assertTrue(java.util.Arrays.equals(TRACK, Files.readAllBytes(file.toPath())));
        // The last PROGRESS broadcast must report all 100000 bytes, not an earlier partial count.
        assertEquals((long) TRACK.length, lastReceived("PROGRESS").getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(url, lastReceived("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals("DOWNLOADED", lastReceived("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
        assertEquals(play.getComponent(), shadowOf(app).getNextStartedActivity().getComponent());

        // the service saves its map when it goes; a new process loads it again
        service.onDestroy();
        Intent save = nextStarted(AudioCacheSaver.class);
        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());
        // Dropping the registered map makes the restarted service read audio_cache.dat back from
        // disk, as a new process would.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService restarted = startService();
        assertNotNull(lastReceived("LOADED"));
        assertTrue(restarted.isCached(url));
        assertEquals(file.getPath(), restarted.getFilePath(url));

        assertTrue(restarted.deleteCachedFile(url));
        // Deletion is reported by a DELETED broadcast, so the test polls up to 200 times at 10 ms,
        // idling each time so the broadcast can be delivered.
        for (int n = 0; n < 200 && lastReceived("DELETED") == null; n++) { Thread.sleep(10); idle(); }
        assertFalse(file.exists());
        assertFalse(restarted.isCached(url));
        // The entry stays in the map after its file is deleted, reset to READY rather than
        // removed.
        assertEquals(CacheItem.CacheState.READY, restarted.getItem(url).state);
    }

    /**
     * A 404 must leave the item in ERROR, carry the URL and the status code in the ERROR
     * broadcast, and leave no file at the final path.
     */
    @Test
    public void failedDownloadReportsTheError() {
        AudioCacheService service = startService();
        String url = base + "/missing.mp3";
        assertTrue(service.download(url));
        runDownloader(nextStarted(FileDownloader.class));
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).state);
        Intent error = lastReceived("ERROR");
        assertEquals(url, error.getStringExtra(EXTRA + "FILE"));
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertFalse(new File(service.getFilePath(url)).exists());
    }

    /**
     * The downloader runs on its own thread so the test can cancel it in the middle of the body,
     * while the server holds the rest back.
     */
    @Test
    public void cancelStopsARunningDownload() throws Exception {
        AudioCacheService service = startService();
        String url = base + "/long.mp3";
        service.download(url);
        Intent download = nextStarted(FileDownloader.class);
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(download));
        worker.start();
        File part = new File(service.getFilePath(url) + ".part");
        // Polls up to 500 times at 10 ms (5 s) until the .part file holds 2 << 20 = 2097152 bytes;
        // the server stalls at 2098152, so the download is then held in the middle.
        for (int n = 0; n < 500 && part.length() < (2 << 20); n++) Thread.sleep(10);
        // The extra 100 ms and the idle let the progress notification be posted before its channel
        // is read.
        Thread.sleep(100);
        idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("audio_cache", shadowOf(nm).getNotification(R.id.audio_download_notification).getChannelId());

        service.cancelDownload(url);
        // cancelDownload queues another start of FileDownloader. Handing that intent to the
        // running instance's onStartCommand, as the system would, with startId 2 after the first
        // start, lets the blocked worker learn of the cancel.
        downloader.onStartCommand(nextStarted(FileDownloader.class), 0, 2);
        // Releasing the server lets the worker's blocked read return so it can act on the cancel;
        // join caps the wait at 10 s.
        release.countDown();
        worker.join(10000);
        idle();
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(url).state);
        // After the cancel, neither the partial file nor a file at the final path may remain.
        assertFalse(part.exists());
        assertFalse(new File(service.getFilePath(url)).exists());
    }

    /**
     * A bare ACTION_CANCEL, with no URL extra, must still produce a cancelled broadcast.
     */
    @Test
    public void aCancelWithNoExtrasIsReported() {
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL), 0, 1);
        idle();
        assertNotNull(lastReceived(".CANCELLED"));
    }

    /**
     * A status set before the first switchCache must survive the load that the switch triggers.
     */
    @Test
    public void entriesHeldBeforeTheFirstSwitchAreKept() {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        String url = base + "/track.mp3";
        service.setStatus(url, CacheItem.CacheState.PAUSED);
        service.switchCache("audio_cache.dat");
        Intent load = nextStarted(AudioCacheLoader.class);
        Robolectric.buildIntentService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
        idle();
        assertEquals(CacheItem.CacheState.PAUSED, service.getItem(url).state);
    }

    /**
     * A change made after the saver took its copy, but before the service handles the save's
     * completion, must still be written by the ONLY_IF_CHANGED save that follows.
     */
    @Test
    public void aChangeMadeWhileSavingIsSavedNextTime() throws Exception {
        AudioCacheService service = startService();
        String url = base + "/track.mp3";
        service.setStatus(url, CacheItem.CacheState.PAUSED);
        Intent saveCache = new Intent("com.mivorio.dev609878.app582424.AudioCache.action.SAVE_CACHE");
        service.onStartCommand(saveCache, 0, 1);
        Intent save = nextStarted(AudioCacheSaver.class);
        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        Thread.sleep(5);
        service.setStatus(url, CacheItem.CacheState.PLAYING); // after the saver's copy, before its SAVED
        // Only now is the first save's completion delivered, so the service handles it after the
        // PLAYING change.
        idle();
        service.onStartCommand(saveCache.putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 2);
        save = nextStarted(AudioCacheSaver.class);
        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        // Reads the file with a fresh AudioCacheMap, apart from the service's own map.
        AudioCacheMap saved = new AudioCacheMap();
        saved.load(app, "audio_cache.dat", null);
        assertEquals(CacheItem.CacheState.PLAYING, saved.getStatus(url));
    }

    /**
     * The download is queued while audio_cache.dat is active and finishes after the switch to
     * b.dat. It must be recorded in audio_cache.dat through AudioCacheUpdater, and the active map
     * must stay without it.
     */
    @Test
    public void downloadForASwitchedAwayCacheFileIsRecordedInThatFile() throws Exception {
        AudioCacheService service = startService();
        String url = base + "/track.mp3";
        service.download(url);
        Intent download = nextStarted(FileDownloader.class);
        service.switchCache("b.dat");
        runDownloader(download);
        // With the service on another file, the finished download leads to an AudioCacheUpdater
        // job, which the test runs too.
        Intent update = nextStarted(AudioCacheUpdater.class);
        Robolectric.buildIntentService(AudioCacheUpdater.class, update).create().get().onHandleIntent(update);
        idle();
        assertEquals(url, lastReceived("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        AudioCacheMap recorded = new AudioCacheMap();
        recorded.load(app, "audio_cache.dat", null);
        assertTrue(recorded.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, recorded.getStatus(url));
        assertFalse(service.isCached(url));
    }
}
