package com.mivorio.dev609878.app582424;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Audio screens 66, 68, 70 and 72 with the real AudioService behind them: each lists its tracks,
 * plays, moves on and shows the tags of an asset track through its own track-info listener; when
 * an asset track cannot be opened, its fallback shows the track's own title and description; a
 * live stream shows its status page, and a stream whose status page failed is not asked again.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioScreensGroupHTest {
    private static final Class<?>[] SCREENS = {
            Audio623166.class, Audio623168.class, Audio623170.class, Audio623172.class};

    private Application app;
    private AudioService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
    }

    @After
    public void tearDown() {
        ScreenServices.resetCache();
        ShadowPausedAsyncTask.reset();
        DataSource.reset();
    }

    @SuppressWarnings("unchecked")
    private Activity open(Class<?> screen) {
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
        ScreenServices.bindCache(app);
        Activity activity = Robolectric.buildActivity((Class<Activity>)screen).setup().get();
        pump();
        return activity;
    }

    /** Hands the intents started for AudioService to it and runs the main looper until all is done. */
    private void pump() {
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).peekNextStartedService();
            if (intent != null && ScreenServices.isCacheStartUp(intent)) {
                shadowOf(app).getNextStartedService();
                continue;
            }
            if (intent == null || !AudioService.class.getName().equals(intent.getComponent().getClassName()))
                break;
            service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        }
    }

    private void trackInfo(Activity activity, int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        pump();
    }

    private static TextView dialogView(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return (TextView)dialog.findViewById(id);
    }

    @Test
    public void eachScreenListsPlaysAndShowsTheTagsOfAnAssetTrack() {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        for (Class<?> screen : SCREENS) {
            String name = screen.getSimpleName();
            Activity activity = open(screen);
            RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
            assertEquals(name, 4, list.getAdapter().getItemCount());

            activity.findViewById(R.id.play).performClick();
            pump();
            assertTrue(name, service.isPlaying());
            assertEquals(name, "Track 1", service.getCurrentItem().title);
            activity.findViewById(R.id.next).performClick();
            pump();
            assertEquals(name, "Track 2", service.getCurrentItem().title);

            trackInfo(activity, 0);
            assertEquals(name, "Track 1", dialogView(R.id.title_text).getText().toString());
            assertEquals(name, "The Album", dialogView(R.id.album_text).getText().toString());
            assertEquals(name, "First track", dialogView(R.id.description_text).getText().toString());
        }
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsTheTracksOwnText() {
        for (Class<?> screen : SCREENS) {
            String name = screen.getSimpleName();
            Activity activity = open(screen);
            RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
            ((PlaylistAdapter)list.getAdapter()).getItem(1).uri = "audio/missing.wav";

            trackInfo(activity, 1);
            assertEquals(name, "Track 2", dialogView(R.id.title_text).getText().toString());
            assertEquals(name, "Second track", dialogView(R.id.description_text).getText().toString());
            assertEquals(name, View.GONE, dialogView(R.id.artist_text).getVisibility());
        }
    }

    @Test
    public void aLiveStreamShowsItsStatusAndAFailedStatusPageIsNotAskedForAgain() throws Exception {
        int[] requests = {0};
        boolean[] failing = {false};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            requests[0]++;
            byte[] body = "<html><body>3,1,10,100,2,128,Some Song</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(failing[0] ? 500 : 200, failing[0] ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (!failing[0])
                    out.write(body);
            }
        });
        server.start();
        String nl = System.getProperty("line.separator");
        try {
            for (Class<?> screen : SCREENS) {
                String name = screen.getSimpleName();
                Activity activity = open(screen);
                RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
                ((PlaylistAdapter)list.getAdapter()).getItem(2).uri =
                        "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
                failing[0] = false;
                trackInfo(activity, 2);
                assertEquals(name, "Live stream" + nl + nl + "Some Song", dialogView(R.id.title_text).getText().toString());

                // A fresh screen: its track info dialog is filled when it is first shown.
                activity = open(screen);
                list = (RecyclerView)activity.findViewById(R.id.recycler);
                ((PlaylistAdapter)list.getAdapter()).getItem(2).uri =
                        "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
                failing[0] = true;
                requests[0] = 0;
                trackInfo(activity, 2);
                trackInfo(activity, 2);
                assertEquals(name, "Live stream", dialogView(R.id.title_text).getText().toString());
                assertEquals(name, 1, requests[0]);
            }
        } finally {
            server.stop(0);
        }
    }
}
