/*
 * Drives the Audio623104 screen under Robolectric while the test holds the AudioService and the
 * AudioCacheService. pump plays the part of the system: it hands queued service intents to the
 * live service, runs the playlist manager's and the cache's intent services inline, and idles the
 * main looper. setUp makes every media source last 65 s, runs AsyncTasks inline and maps
 * file-descriptor sources to the key "asset". Time-based tests and tag lookups depend on these
 * settings. Context-menu tests choose the action by group id and the row by item id. tearDown
 * undoes the static overrides so that tests stay independent.
 */
package com.mivorio.dev609878.app582424;

import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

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
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The reference audio screen with the real AudioService and AudioCacheService behind it and its
 * playlist's remote entries served on this machine: its list (expanded by its playlist manager),
 * the controls, track info of an asset and of a live stream, set as ringtone, share, refresh, and
 * the download items of its context menu.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio623104Test {
    private Application app;
    /**
     * The instance the screen binds to, because setUp registers its binder for AudioService. Calls
     * on it see what the screen did.
     */
    private AudioService service;
    /**
     * The cache service the tests query. The restart test replaces it with a freshly bound one.
     */
    private AudioCacheService cacheService;
    /**
     * Serves the playlist's remote entries, and tests may add contexts to it. tearDown stops it.
     */
    private HttpServer server;
    private ActivityController<Audio623104> controller;
    private Audio623104 activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Every source reports 65000 ms. That duration makes the controls show "1:05", and it is
        // why tests idle 66 s to let a track end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        // AsyncTasks run on the calling thread as soon as they are executed, so a lookup is
        // finished when contextItem returns. The rotation test temporarily swaps in an executor
        // that never runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every file-descriptor source is turned into the key "asset", which is where the
        // asset-tag test registers its metadata.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        service = Robolectric.buildService(AudioService.class).create().get();
        // bindService for AudioService now returns this service's binder instead of starting a
        // second instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
        cacheService = ScreenServices.bindCache(app);
        server = ScreenServices.serveAudio(app);
        controller = Robolectric.buildActivity(Audio623104.class).setup();
        activity = controller.get();
        // Runs the work that setup queued. This includes the playlist manager's expansion, which
        // listsItsTracks counts on.
        pump();
    }

    @After
    public void tearDown() {
        // Stop(0) closes the server at once, without waiting for open exchanges.
        server.stop(0);
        // closed, so the screen's receivers hear no broadcast of the next test
        controller.pause().stop().destroy();
        // These static overrides would otherwise leak into the next test run in the same process.
        ScreenServices.resetCache();
        ShadowPausedAsyncTask.reset();
        DataSource.reset();
    }

    /**
     * Hands the intents started for AudioService to it, runs the work of the playlist manager and
     * of the cache's intent services, and runs the main looper until all is done. It stops at any
     * other intent (e.g. SetRingtoneService's).
     */
    private void pump() {
        // The 50-round cap ends the loop even if services keep starting one another. Normally the
        // loop breaks first, on an empty queue or on an intent it does not handle.
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Peeking leaves an unhandled intent queued. That is how setsATrackAsRingtone can
            // still take SetRingtoneService's intent afterwards.
            Intent intent = shadowOf(app).peekNextStartedService();
            if (intent == null)
                break;
            String type = intent.getComponent().getClassName();
            if (AudioService.class.getName().equals(type))
                service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
            else if (type.equals(AudioCacheService.class.getName()) && intent.getAction() == null)
                shadowOf(app).getNextStartedService();
            else if (!handle(intent, Audio623104_PlaylistManager.class, AudioCacheLoader.class,
                    AudioCacheSaver.class, AudioCacheUpdater.class, FileDownloader.class))
                break;
        }
    }

    @SafeVarargs
    private final boolean handle(Intent intent, Class<? extends IntentService>... types) {
        for (Class<? extends IntentService> type : types) {
            if (type.getName().equals(intent.getComponent().getClassName())) {
                try {
                    // The intent is taken off the queue before it runs, so it cannot be handled
                    // twice.
                    ScreenServices.handle(type, shadowOf(app).getNextStartedService());
                } catch (Exception e) {
                    // Checked exceptions become an AssertionError, failing the test with the cause
                    // attached.
                    throw new AssertionError(e);
                }
                return true;
            }
        }
        // Nothing matched, so the intent stays queued and pump stops.
        return false;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Pumping after the click lets the service react and the controls update before the test
        // asserts.
        pump();
    }

    private String text(int id) {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }

    /** The download state shown on the row of track, "" while hidden. */
    private String rowStatus(int track) {
        RecyclerView recycler = (RecyclerView)activity.findViewById(R.id.recycler);
        // brings the row into view and lays the list out at once, not at the next frame
        recycler.scrollToPosition(track);
        // EXACTLY specs with the recycler's own size keep its bounds unchanged while it lays out
        // again.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(recycler.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(recycler.getHeight(), View.MeasureSpec.EXACTLY));
        // Layout binds a view holder for the scrolled-to position. Without it,
        // findViewHolderForAdapterPosition could return null.
        recycler.layout(recycler.getLeft(), recycler.getTop(), recycler.getRight(), recycler.getBottom());
        TextView status = recycler.findViewHolderForAdapterPosition(track).itemView.findViewById(R.id.row_status);
        return status.getVisibility() == View.VISIBLE ? status.getText().toString() : "";
    }

    private void contextItem(int group, int track) {
        select(group, track);
        pump();
    }

    private void select(int group, int track) {
        // The item id carries the row index and the group id selects the menu action, matching how
        // the screen reads onContextItemSelected.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        // Nothing is pumped here. The cancel test relies on that to queue two requests before
        // either runs.
        activity.onContextItemSelected(item);
    }

    private String dialogText(int id) {
        // Reads from the most recently shown dialog, which is the one the last context action
        // opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView)dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void listsItsTracks() {
        // the playlist entry is replaced by the tracks of the M3U list its manager fetched
        RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
        // Four fixed entries plus the one track of the fetched M3U list, at index 4.
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Playlist track", ((PlaylistAdapter)list.getAdapter()).getItem(4).title);
        // An explicit measure and layout create the row views, so child 0 exists to read.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals("Track 1", ((TextView)list.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        // No track has been chosen yet, so the title shows the placeholder string.
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void playStartsTheFirstTrackAndTheControlsShowItsTime() {
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Track 1", service.getCurrentItem().title);
        assertEquals("Track 1", text(R.id.track_title));
        // 65000 ms from setUp's media info formats as "1:05".
        assertEquals("1:05", text(R.id.time_total));
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void controlsChangePlayback() {
        click(R.id.play);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

        click(R.id.next);
        assertTrue(service.isPlaying());
        assertEquals("Track 2", service.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Track 1", service.getCurrentItem().title);

        SeekBar seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
        // Calling the listener with fromUser true behaves like a drag to 30 s.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        pump();
        assertEquals(30000, service.getCurrentPosition());
        // 30000 ms formats as "0:30".
        assertEquals("0:30", text(R.id.time_current));

        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void aTrackThatEndsMovesOnByTheRepeatMode() {
        click(R.id.play);
        click(R.id.indicator_repeat);          // ONE_TRACK: the same track again
        // 66 s passes the 65 s duration, so the track ends and the repeat mode decides what comes
        // next.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(66));
        assertEquals("Track 1", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        click(R.id.indicator_repeat);          // ALL_TRACKS
        click(R.id.indicator_repeat);          // OFF: the next track, and after the last one playback stops
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(66));
        assertEquals("Track 2", service.getCurrentItem().title);
        // Three steps from Track 2, at index 1, reach the last entry, at index 4.
        click(R.id.next);
        click(R.id.next);
        click(R.id.next);
        assertEquals("Playlist track", service.getCurrentItem().title);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(66));
        // With repeat off, the end of the last track stops playback.
        assertTrue(service.isStopped());
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetTrack() {
        // The key "asset" is the one that setUp's transform gives every file-descriptor source, so
        // this asset track's retriever finds these tags.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Album");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // Group 6 opens the track-info dialog for row 1. Because the executor runs inline, the
        // tags are read before the dialog is checked.
        contextItem(6, 1);
        assertEquals("Track 2", dialogText(R.id.title_text));
        assertEquals("The Band", dialogText(R.id.artist_text));
        assertEquals("First Album", dialogText(R.id.album_text));
        assertEquals("1999", dialogText(R.id.year_text));
        // The description comes from the playlist entry, not from the file's tags.
        assertEquals("Second track", dialogText(R.id.description_text));
    }

    /** Track info whose lookup a rotation cut off comes back before the list is loaded again. */
    @Test
    public void trackInfoRestoredBeforeThePlaylistIsLoadedShowsTheTrack() {
        // This executor drops the task, so the lookup never delivers before the screen is
        // recreated.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });   // the lookup is still running
        contextItem(6, 1);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller.recreate();
        activity = controller.get();
        activity.showDialog(3);                // as the restore of the managed dialog prepares it
        pump();
        assertEquals("Track 2", dialogText(R.id.title_text));
    }

    @Test
    public void trackInfoShowsTheStatusOfALiveStream() throws Exception {
        // Port 0 lets the system pick a free port. The entry's URL below is built from that port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // The assertions read the 1st field as listeners, the 3rd as peak, the 5th as unique
            // listeners, the 6th as bitrate and the last as the song.
            byte[] body = "<html><body>3,1,10,100,2,128,Some Song</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
            ((PlaylistAdapter)list.getAdapter()).getItem(2).uri =
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
            contextItem(6, 2);
        } finally {
            // Stopping in finally frees the port even when the lookup throws. The lookup has
            // already finished inside contextItem.
            server.stop(0);
        }
        // The title text joins its parts with the platform line separator, so the expected text is
        // built the same way.
        String nl = System.getProperty("line.separator");
        assertEquals("Live stream" + nl + nl + "Some Song", dialogText(R.id.title_text));
        String status = dialogText(R.id.shoutcast_text);
        assertTrue(status, status.startsWith(activity.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains("Listeners: 3 (2 unique)"));
        assertTrue(status, status.contains(activity.getString(R.string.metadata_peak_listeners, 10)));
        assertTrue(status, status.contains(activity.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void setsATrackAsRingtone() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Group 1 on row 0 needs mounted storage and this permission before it starts
        // SetRingtoneService.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final List<String> results = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET));

        contextItem(1, 0);
        // pump stopped at this intent without taking it, so it is next in the queue.
        Intent request = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), request.getComponent().getClassName());
        SetRingtoneService ringtoneService = Robolectric.buildIntentService(SetRingtoneService.class, request).create().get();
        // The intent is handled directly here because pump does not run SetRingtoneService.
        ringtoneService.onHandleIntent(request);
        // Idling delivers the local broadcast to the receiver registered above.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, results.size());
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertNotNull(ringtone);
        try (InputStream in = app.getContentResolver().openInputStream(ringtone);
             InputStream asset = app.getAssets().open("audio/track1.wav")) {
            // The ringtone's content must be byte-for-byte the asset of row 0.
            assertArrayEquals(asset.readAllBytes(), in.readAllBytes());
        }
    }

    @Test
    public void sharesATrack() {
        // Group 4 on row 0 starts the share activity.
        contextItem(4, 0);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.listening_to, "Track 1"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * The URL of row 3, which the server started in setUp answers.
     */
    private static final String TRACK3 = "http://127.0.0.1:8000/audio/track3.wav";

    /** Records the cache's and the downloader's broadcasts. */
    private List<Intent> listenToTheCache() {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_PROGRESS);
        for (String action : new String[] {"DOWNLOADED", "DELETED", "ERROR"})
            filter.addAction("com.mivorio.dev609878.app582424.AudioCache.broadcast." + action);
        // Intents match a filter only if the filter holds all of their categories, so this lets
        // broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    private static Intent last(List<Intent> received, String suffix) {
        // Searches backwards so the newest matching broadcast wins, for example the final progress
        // report.
        for (int k = received.size() - 1; k >= 0; k--)
            if (received.get(k).getAction().endsWith(suffix))
                return received.get(k);
        return null;
    }

    @Test
    public void refreshExpandsAndSavesThePlaylistThroughItsManager() throws Exception {
        // This replaces the served list. The refresh then yields the four fixed entries plus these
        // two tracks, six in all.
        server.createContext("/audio/playlist.m3u", exchange -> {
            byte[] body = "#EXTM3U\n#EXTINF:3,New track\ntrack2.wav\n#EXTINF:3,Another track\ntrack1.wav\n"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        pump();

        PlaylistAdapter adapter = (PlaylistAdapter)((RecyclerView)activity.findViewById(R.id.recycler)).getAdapter();
        assertEquals(6, adapter.getItemCount());
        assertEquals("Another track", adapter.getItem(5).title);
        assertEquals(PlaylistStatus.SAVED, Audio623104_PlaylistManager.getStatus(activity));
        Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
        saved.load(app, "Audio623104_playlist.json");
        // Index 4 of the saved list is the first fetched track, so the expansion was written to
        // the file, not only to the adapter.
        assertEquals("New track", saved.readPlaylist(app).getItem(4).title);
    }

    @Test
    public void theContextMenuDownloadsAndPlaysARemoteTrackWhichOutlivesARestartUntilDeleted() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        List<Intent> received = listenToTheCache();
        // Nothing has been downloaded yet, so the status view is hidden.
        assertEquals("", rowStatus(3));
        // Group 11 on row 3 downloads the track and then plays it.
        contextItem(11, 3);                    // download and play
        CacheItem item = cacheService.getItem(TRACK3);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals("Downloaded", rowStatus(3));
        File file = new File(cacheService.getFilePath(TRACK3));
        try (InputStream asset = app.getAssets().open("audio/track3.wav")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(file.toPath()));
        }
        // The last progress broadcast must report the complete file size.
        assertEquals(file.length(), last(received, "PROGRESS").getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
        assertTrue(service.isPlaying());
        assertEquals("Track 3", service.getCurrentItem().title);
        assertFalse(service.isStreaming());    // the downloaded file plays

        // The screen closes and the cache service goes, saving its file; the screen opened again
        // binds a new one that loads it.
        controller.pause().stop().destroy();
        // Ending the old service saves the map, and pump then runs the saver intent it queued.
        cacheService.onDestroy();
        pump();
        // Clearing the static cache makes the new binding load the map from the saved file rather
        // than reuse memory.
        ScreenServices.resetCache();
        cacheService = ScreenServices.bindCache(app);
        controller = Robolectric.buildActivity(Audio623104.class).setup();
        activity = controller.get();
        pump();
        assertTrue(cacheService.isCached(TRACK3));
        assertEquals("Downloaded", rowStatus(3));

        // Group 19 on row 3 deletes the file and its entry.
        contextItem(19, 3);                    // delete
        assertFalse(file.exists());
        assertFalse(cacheService.isCached(TRACK3));
        assertEquals(TRACK3, last(received, "DELETED").getStringExtra("com.mivorio.dev609878.app582424.extra.FROM_URI"));
    }

    @Test
    public void theContextMenuCancelsADownloadAndAFailedDownloadReportsTheError() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        List<Intent> received = listenToTheCache();
        select(12, 3);                         // download
        // Without a pump between them, the cancel is queued before the downloader has run.
        select(13, 3);                         // cancel, before the downloader has run
        Intent cancel = null;
        // Drains every queued start and keeps the last cancel request.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            if ("com.mivorio.dev609878.app582424.FileDownloader.action.CANCEL".equals(intent.getAction()))
                cancel = intent;
        assertEquals(TRACK3, cancel.getStringExtra("com.mivorio.dev609878.app582424.extra.FROM_URI"));

        String missing = "http://127.0.0.1:8000/audio/missing.wav";
        ((PlaylistAdapter)((RecyclerView)activity.findViewById(R.id.recycler)).getAdapter()).getItem(3).uri = missing;
        // The server answers 404 for this path, which the error broadcast must mention.
        contextItem(12, 3);
        assertEquals(CacheItem.CacheState.ERROR, cacheService.getItem(missing).state);
        assertTrue(last(received, "ERROR").getStringExtra("com.mivorio.dev609878.app582424.extra.ERROR_MESSAGE").contains("404"));
        // A failed download leaves no partial file behind.
        assertFalse(new File(cacheService.getFilePath(missing)).exists());
    }
}
