package com.mivorio.dev609878.app582424;

import android.app.Application;
import android.app.Dialog;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The reference audio screen with the real AudioService behind it: its list, the controls, track
 * info of an asset and of a live stream, set as ringtone and share.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio623104Test {
    private Application app;
    private AudioService service;
    private Audio623104 activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
        activity = Robolectric.buildActivity(Audio623104.class).setup().get();
        pump();
    }

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.reset();
        DataSource.reset();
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

    private void click(int id) {
        activity.findViewById(id).performClick();
        pump();
    }

    private String text(int id) {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }

    private void contextItem(int group, int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        pump();
    }

    private String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView)dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void listsItsTracks() {
        RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals("Track 1", ((TextView)list.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void playStartsTheFirstTrackAndTheControlsShowItsTime() {
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Track 1", service.getCurrentItem().title);
        assertEquals("Track 1", text(R.id.track_title));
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
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        pump();
        assertEquals(30000, service.getCurrentPosition());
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
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(66));
        assertEquals("Track 1", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        click(R.id.indicator_repeat);          // ALL_TRACKS
        click(R.id.indicator_repeat);          // OFF: the next track, and after the last one playback stops
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(66));
        assertEquals("Track 2", service.getCurrentItem().title);
        click(R.id.next);
        assertEquals("Live stream", service.getCurrentItem().title);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(66));
        assertTrue(service.isStopped());
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetTrack() {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Album");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        contextItem(6, 1);
        assertEquals("Track 2", dialogText(R.id.title_text));
        assertEquals("The Band", dialogText(R.id.artist_text));
        assertEquals("First Album", dialogText(R.id.album_text));
        assertEquals("1999", dialogText(R.id.year_text));
        assertEquals("Second track", dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoShowsTheStatusOfALiveStream() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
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
            server.stop(0);
        }
        String nl = System.getProperty("line.separator");
        assertEquals("Live stream" + nl + nl + "Some Song", dialogText(R.id.title_text));
        String status = dialogText(R.id.shoutcast_text);
        assertTrue(status, status.startsWith(activity.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(activity.getString(R.string.metadata_current_listeners, 3, 2)));
        assertTrue(status, status.contains(activity.getString(R.string.metadata_peak_listeners, 10)));
        assertTrue(status, status.contains(activity.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void setsATrackAsRingtone() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final List<String> results = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET));

        contextItem(1, 0);
        Intent request = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), request.getComponent().getClassName());
        SetRingtoneService ringtoneService = Robolectric.buildIntentService(SetRingtoneService.class, request).create().get();
        ringtoneService.onHandleIntent(request);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, results.size());
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertNotNull(ringtone);
        try (InputStream in = app.getContentResolver().openInputStream(ringtone);
             InputStream asset = app.getAssets().open("audio/track1.wav")) {
            assertArrayEquals(asset.readAllBytes(), in.readAllBytes());
        }
    }

    @Test
    public void sharesATrack() {
        contextItem(4, 0);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.listening_to, "Track 1"), share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
