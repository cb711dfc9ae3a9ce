package com.mivorio.dev609878.app582424;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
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
 * Audio screens 56, 57, 58 and 59 with the real AudioService behind them: each lists its tracks,
 * plays, pauses, moves on, and shows the track info of an asset track (its tags) and of a live
 * stream (its status page).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioScreensGroupFTest {
    private static final Class<?>[] SCREENS = {
            Audio623156.class, Audio623157.class, Audio623158.class, Audio623159.class};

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
        ShadowPausedAsyncTask.reset();
        DataSource.reset();
    }

    @SuppressWarnings("unchecked")
    private Activity open(Class<?> screen) {
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
        Activity activity = Robolectric.buildActivity((Class<Activity>)screen).setup().get();
        pump();
        return activity;
    }

    /** Hands the intents started for AudioService to it and runs the main looper until all is done. */
    private void pump() {
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).peekNextStartedService();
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

    private static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView)dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void eachScreenListsPlaysAndShowsTheTagsOfAnAssetTrack() {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        for (Class<?> screen : SCREENS) {
            String name = screen.getSimpleName();
            Activity activity = open(screen);
            RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
            assertEquals(name, 3, list.getAdapter().getItemCount());

            activity.findViewById(R.id.play).performClick();
            pump();
            assertTrue(name, service.isPlaying());
            assertEquals(name, "Track 1", service.getCurrentItem().title);
            activity.findViewById(R.id.pause).performClick();
            pump();
            assertTrue(name, service.isPaused());
            activity.findViewById(R.id.next).performClick();
            pump();
            assertEquals(name, "Track 2", service.getCurrentItem().title);

            trackInfo(activity, 1);
            assertTrue(name, dialogText(R.id.title_text).startsWith("Track 2"));
            assertEquals(name, "The Band", dialogText(R.id.artist_text));
            assertEquals(name, "1999", dialogText(R.id.year_text));
            assertEquals(name, "Second track", dialogText(R.id.description_text));
        }
    }

    @Test
    public void eachScreenShowsTheStatusOfALiveStream() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>3,1,10,100,2,128,Some Song</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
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
                trackInfo(activity, 2);
                assertEquals(name, "Live stream" + nl + nl + "Some Song", dialogText(R.id.title_text));
                String status = dialogText(R.id.shoutcast_text);
                assertTrue(name + ": " + status, status.startsWith(activity.getString(R.string.metadata_status_online)));
                assertTrue(name + ": " + status, status.contains(activity.getString(R.string.metadata_bitrate, 128)));
            }
        } finally {
            server.stop(0);
        }
    }
}
