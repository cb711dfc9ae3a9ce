/*
 * Opens each audio screen through ScreenServices.Screen and checks the behaviour every screen has
 * to share. setUp gives every fake media file a 65000 ms length, runs AsyncTask work inline, and
 * maps every file descriptor source to the key "asset", so one metadata entry serves all asset
 * tracks. It also adds a /7.html handler to the server from ScreenServices.serveAudio. statusPage
 * and statusRequests let each test shape and count the live stream's status replies. tearDown
 * stops the server and resets the cache and the static overrides that setUp changed.
 */
package com.mivorio.dev609878.app582424;

import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.mivorio.dev609878.app582424.ScreenServices.Screen.dialogText;
import static com.mivorio.dev609878.app582424.ScreenServices.Screen.dialogView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The 33 audio screens, each opened from its class with the real AudioService and cache service
 * behind it and its playlist's remote entries served on this machine: the walk every screen takes
 * (list, play, pause, next, track info of an asset track and of a live stream), the download items
 * of its context menu, and the rules of its track info. Audio623104Test goes through the reference
 * screen's other jobs.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioScreensTest {
    /**
     * Each test opens and closes one Screen per class in turn; the asset test keeps its own list
     * of 29 of these.
     */
    private static final List<Class<?>> SCREENS = Arrays.asList(
            Audio623104.class, Audio623109.class, Audio623111.class, Audio623114.class, Audio623116.class,
            Audio623117.class, Audio623118.class, Audio623120.class, Audio623121.class, Audio623122.class,
            Audio623125.class, Audio623131.class, Audio623132.class, Audio623135.class, Audio623137.class,
            Audio623138.class, Audio623142.class, Audio623143.class, Audio623151.class, Audio623154.class,
            Audio623155.class, Audio623156.class, Audio623157.class, Audio623158.class, Audio623159.class,
            Audio623161.class, Audio623163.class, Audio623164.class, Audio623165.class, Audio623166.class,
            Audio623168.class, Audio623170.class, Audio623172.class);
    /**
     * URL the remote row (row 3) is expected to carry in the download intent's FROM_URI extra, on
     * the same host and port as the status page.
     */
    private static final String TRACK3 = "http://127.0.0.1:8000/audio/track3.wav";

    private Application app;
    private HttpServer server;
    /** The body of the live stream's status page (at 127.0.0.1:8000/7.html); null answers an error. */
    private String statusPage = "<html><body>3,1,10,100,2,128,Some Song</body></html>";
    /**
     * Incremented by the handler on the server's thread and reset per screen, so the failed-page
     * test can require exactly one request.
     */
    private int statusRequests;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Every data source reports 65000 ms and no preparation delay, so playback starts without
        // a real file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        // AsyncTask work runs on the calling thread, so a screen's background lookups finish
        // within the call that starts them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every file descriptor source becomes the data source "asset", the key under which the
        // first test registers its artist metadata.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        server = ScreenServices.serveAudio(app);
        server.createContext("/7.html", exchange -> {
            statusRequests++;
            // With statusPage null the handler answers 500 with no body (length -1).
            byte[] body = statusPage == null ? null : statusPage.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(body == null ? 500 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null)
                    out.write(body);
            }
        });
    }

    @After
    public void tearDown() {
        server.stop(0);
        ScreenServices.resetCache();
        // These static overrides outlast a test, so they are reset to give later tests the
        // defaults.
        ShadowPausedAsyncTask.reset();
        DataSource.reset();
    }

    /**
     * For each screen: the list has as many rows as its <name>_track_titles array; play, pause and
     * next move through Tracks 1 and 2; and track info shows title, description and the artist
     * from the metadata.
     */
    @Test
    public void everyScreenListsPlaysAndShowsTrackInfo() {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        String nl = System.getProperty("line.separator");
        for (Class<?> screen : SCREENS) {
            String name = screen.getSimpleName();
            ScreenServices.Screen s = new ScreenServices.Screen(app, screen);
            // Each screen has its own titles array, found by name; getIdentifier returns 0 when it
            // is missing, and getStringArray then throws.
            int titles = app.getResources().getIdentifier(name + "_track_titles", "array", app.getPackageName());
            assertEquals(name, app.getResources().getStringArray(titles).length, s.list().getAdapter().getItemCount());

            s.click(R.id.play);
            assertTrue(name, s.service.isPlaying());
            assertEquals(name, "Track 1", s.service.getCurrentItem().title);
            s.click(R.id.pause);
            assertTrue(name, s.service.isPaused());
            s.click(R.id.next);
            assertEquals(name, "Track 2", s.service.getCurrentItem().title);

            // Opens track info for row 1, the second entry, as the Track 2 checks show; only the
            // start of its title is checked.
            s.contextItem(6, 1);
            assertTrue(name, dialogText(R.id.title_text).startsWith("Track 2"));
            assertEquals(name, "Second track", dialogText(R.id.description_text));
            assertEquals(name, "The Band", dialogText(R.id.artist_text));

            s.close();

            // a fresh screen, as its track-info dialog is filled when first shown
            s = new ScreenServices.Screen(app, screen);
            // Row 2 is the live stream: its title gains two line separators and "Some Song", and
            // its status line reads online at bitrate 128, both taken from the status page body.
            s.contextItem(6, 2);
            assertEquals(name, "Live stream" + nl + nl + "Some Song", dialogText(R.id.title_text));
            String status = dialogText(R.id.shoutcast_text);
            assertTrue(name + ": " + status, status.startsWith(app.getString(R.string.metadata_status_online)));
            assertTrue(name + ": " + status, status.contains(app.getString(R.string.metadata_bitrate, 128)));
            s.close();
        }
    }

    /** The entries of the screen's context menu for track, as "group title". */
    private static List<String> contextMenu(ScreenServices.Screen s, int track, List<MenuItem> items) {
        // Builds the row's context menu straight into a ContextMenuBuilder and fills both lists in
        // the same order, so a string's index finds its MenuItem.
        ContextMenuBuilder menu = new ContextMenuBuilder(s.activity);
        s.row(track).createContextMenu(menu);
        List<String> entries = new ArrayList<>();
        for (int k = 0; k < menu.size(); k++) {
            items.add(menu.getItem(k));
            entries.add(menu.getItem(k).getGroupId() + " " + menu.getItem(k).getTitle());
        }
        return entries;
    }

    /**
     * The asset row 0 must offer none of the four download entries and the remote row 3 all of
     * them. The plain download must start FileDownloader for TRACK3, and after the job runs the
     * row must show the downloaded status.
     */
    @Test
    public void everyScreenDownloadsItsRemoteTrackFromTheContextMenu() throws Exception {
        // Set before any download is queued, as in AudioCacheTest.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        List<String> downloadItems = Arrays.asList(
                "11 " + app.getString(R.string.audio_context_menu_download_and_play),
                "12 " + app.getString(R.string.audio_context_menu_download),
                "13 " + app.getString(R.string.audio_context_menu_cancel_download),
                "19 " + app.getString(R.string.audio_context_menu_delete_download));
        for (Class<?> screen : SCREENS) {
            String name = screen.getSimpleName();
            ScreenServices.Screen s = new ScreenServices.Screen(app, screen);
            List<String> assetMenu = contextMenu(s, 0, new ArrayList<>());
            assertTrue(name + ": " + assetMenu, assetMenu.stream().noneMatch(downloadItems::contains));
            List<MenuItem> items = new ArrayList<>();
            List<String> remoteMenu = contextMenu(s, 3, items);
            assertTrue(name + ": " + remoteMenu, remoteMenu.containsAll(downloadItems));

            // Selects the plain download entry, downloadItems.get(1); indexOf works because
            // contextMenu filled remoteMenu and items in step.
            s.activity.onContextItemSelected(items.get(remoteMenu.indexOf(downloadItems.get(1))));
            s.pump();
            // The first service still queued must be the download; anything started earlier would
            // make this assertion fail.
            Intent download = shadowOf(app).getNextStartedService();
            assertEquals(name, FileDownloader.class.getName(), download.getComponent().getClassName());
            assertEquals(name, TRACK3, download.getStringExtra("com.mivorio.dev609878.app582424.extra.FROM_URI"));
            ScreenServices.handle(FileDownloader.class, download);
            s.pump();
            assertEquals(name, app.getString(R.string.status_downloaded),
                    ((TextView)s.row(3).findViewById(R.id.row_status)).getText().toString());
            s.close();
            // Clears the finished download so the next screen's row 3 starts out not downloaded.
            ScreenServices.resetCache();
        }
    }

    /** A live stream whose status page failed is not asked again: the screen shows its own text. */
    @Test
    public void aStatusPageThatFailedIsNotAskedForAgain() {
        statusPage = null;
        for (Class<?> screen : SCREENS) {
            String name = screen.getSimpleName();
            ScreenServices.Screen s = new ScreenServices.Screen(app, screen);
            // Reset after the Screen opens, so only requests from the two track-info openings
            // count; a count of 1 means the second opening did not ask again.
            statusRequests = 0;
            s.contextItem(6, 2);
            s.contextItem(6, 2);
            // With no status to add, the title is the entry's own text with nothing appended.
            assertEquals(name, "Live stream", dialogText(R.id.title_text));
            assertEquals(name, 1, statusRequests);
            s.close();
        }
    }

    /** Where an asset track cannot be opened, 29 of the screens show the track's own text (the others a toast). */
    @Test
    public void anAssetThatCannotBeOpenedShowsTheTracksOwnText() {
        for (Class<?> screen : Arrays.asList(Audio623104.class, Audio623111.class, Audio623114.class, Audio623117.class,
                Audio623118.class, Audio623120.class, Audio623122.class, Audio623125.class, Audio623131.class,
                Audio623132.class, Audio623135.class, Audio623137.class, Audio623138.class, Audio623142.class,
                Audio623143.class, Audio623151.class, Audio623154.class, Audio623155.class, Audio623156.class,
                Audio623157.class, Audio623159.class, Audio623161.class, Audio623163.class, Audio623164.class,
                Audio623165.class, Audio623166.class, Audio623168.class, Audio623170.class, Audio623172.class)) {
            String name = screen.getSimpleName();
            ScreenServices.Screen s = new ScreenServices.Screen(app, screen);
            ((PlaylistAdapter)s.list().getAdapter()).getItem(1).uri = "audio/missing.wav";
            // With row 1's uri pointed at a missing asset, track info falls back to the entry's
            // title and description and hides the artist line.
            s.contextItem(6, 1);
            assertEquals(name, "Track 2", dialogText(R.id.title_text));
            assertEquals(name, "Second track", dialogText(R.id.description_text));
            assertEquals(name, View.GONE, dialogView(R.id.artist_text).getVisibility());
            s.close();
        }
    }

    /** The progress dialog of track info with no track to look up (as after a restore) goes with a toast. */
    @Test
    public void trackInfoWithNoTrackSaysSo() {
        for (Class<?> screen : SCREENS) {
            ScreenServices.Screen s = new ScreenServices.Screen(app, screen);
            ShadowToast.reset();
            // ShadowToast was reset just before, so a count of 1 means this dialog alone produced
            // exactly one toast.
            s.activity.showDialog(3);
            s.pump();
            assertEquals(screen.getSimpleName(), 1, ShadowToast.shownToastCount());
            s.close();
        }
    }
}
