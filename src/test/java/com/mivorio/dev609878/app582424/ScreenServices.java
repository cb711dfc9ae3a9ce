package com.mivorio.dev609878.app582424;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test support for the audio screens (not a test): the host's part besides AudioService, that is
 * the download cache service's binder, the work of the cache's and playlists' intent services, and
 * the server on this machine (127.0.0.1:8000) of the playlists' remote entries, and an audio screen
 * opened with the real services behind it.
 */
final class ScreenServices {
    /**
     * Static, so it outlives a single test until resetCache clears it.
     */
    private static final List<AudioCacheService> started = new ArrayList<>();

    private ScreenServices() {
    }

    /** A new cache service whose binder the screens get when they bind AudioCacheService. */
    static AudioCacheService bindCache(Application app) {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // From then on, Robolectric answers bindService calls for this intent with this binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        started.add(cache);
        return cache;
    }

    /**
     * Ends the cache services (their receivers would hear the next test's broadcasts) and forgets
     * the shared cache map, so the next test starts from an empty cache.
     */
    static void resetCache() {
        for (AudioCacheService cache : started)
            cache.onDestroy();
        started.clear();
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    /** Binding the cache service and loading its files: the steps every screen's start takes. */
    static boolean isCacheStartUp(Intent intent) {
        String type = intent.getComponent().getClassName();
        // A cache service intent with no action is the start-up bind; one with an action is other
        // work and does not count as start-up.
        return type.equals(AudioCacheLoader.class.getName())
                || (type.equals(AudioCacheService.class.getName()) && intent.getAction() == null);
    }

    /** Runs an intent service's work for the intent, as its worker thread would. */
    static void handle(Class<? extends IntentService> type, Intent intent) throws Exception {
        handle(Robolectric.buildIntentService(type, intent).create().get(), intent);
    }

    /** Runs the service's work for the intent on this instance, as its worker thread would. */
    static void handle(IntentService service, Intent intent) throws Exception {
        // onHandleIntent is protected, so it is reached through reflection; invoking the
        // IntentService method still dispatches to the subclass override.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
    }

    /** Serves the app's assets/audio files at http://127.0.0.1:8000/audio/ (404 for others). */
    static HttpServer serveAudio(Application app) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        server.createContext("/audio/", exchange -> {
            byte[] body;
            // The request path starts with "/audio/", and dropping the leading slash gives the
            // asset path, for example "audio/track1.wav".
            try (InputStream in = app.getAssets().open(exchange.getRequestURI().getPath().substring(1))) {
                body = in.readAllBytes();
            } catch (IOException e) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /**
     * An audio screen opened from its class with a new AudioService and cache service bound to it.
     * pump() does the host's part: it hands AudioService its intents, runs the playlist manager and
     * the cache's updater and saver, passes over the cache's start-up and stops at any other intent.
     */
    static final class Screen {
        final Activity activity;
        final AudioService service = Robolectric.buildService(AudioService.class).create().get();
        private final Application app;
        private final ActivityController<Activity> controller;

        @SuppressWarnings("unchecked")
        Screen(Application app, Class<?> type) {
            this.app = app;
            // Both services are bound before the activity is built, because setup() runs the
            // lifecycle in which the screen binds them.
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, AudioService.class), service.onBind(null));
            bindCache(app);
            controller = Robolectric.buildActivity((Class<Activity>)type).setup();
            activity = controller.get();
            // The first pump handles the intents the screen started during setup.
            pump();
        }

        void pump() {
            // At most 50 rounds, so services that keep starting one another cannot loop forever.
            for (int round = 0; round < 50; round++) {
                shadowOf(Looper.getMainLooper()).idle();
                // The intent is only peeked at first, so an intent this loop does not handle stays
                // queued for the test to inspect.
                Intent intent = shadowOf(app).peekNextStartedService();
                if (intent == null)
                    break;
                String type = intent.getComponent().getClassName();
                if (type.equals(AudioService.class.getName()))
                    service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
                else if (isCacheStartUp(intent))
                    shadowOf(app).getNextStartedService();
                else if (type.equals(AudioCacheUpdater.class.getName()) || type.equals(AudioCacheSaver.class.getName())
                        || type.endsWith("_PlaylistManager"))
                    run(shadowOf(app).getNextStartedService());
                else
                    break;
            }
        }

        /** Runs the work of the intent service the intent names. */
        private void run(Intent intent) {
            try {
                handle(Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class), intent);
            } catch (Exception e) {
                // Rethrown as AssertionError, so pump() and its callers need not declare checked
                // exceptions.
                throw new AssertionError(e);
            }
        }

        void click(int id) {
            activity.findViewById(id).performClick();
            pump();
        }

        /** Selects the context-menu entry of group for track, as the menu hands it over. */
        void contextItem(int group, int track) {
            // The track is passed as the item id and the group as the group id, which is how the
            // screen reads the selection.
            RoboMenuItem item = new RoboMenuItem(track);
            item.setGroupId(group);
            activity.onContextItemSelected(item);
            pump();
        }

        RecyclerView list() {
            return (RecyclerView)activity.findViewById(R.id.recycler);
        }

        /** The row of track, laid out at once (not at the next frame). */
        View row(int track) {
            RecyclerView list = list();
            list.scrollToPosition(track);
            // Measuring at a fixed 480x800 and laying out at once creates the row's view holder
            // now; without it findViewHolderForAdapterPosition would find none.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
            return list.findViewHolderForAdapterPosition(track).itemView;
        }

        static TextView dialogView(int id) {
            // Reads from the most recently shown dialog.
            Dialog dialog = ShadowDialog.getLatestDialog();
            return (TextView)dialog.findViewById(id);
        }

        static String dialogText(int id) {
            return dialogView(id).getText().toString();
        }

        /** Closes the screen, so its receivers hear no later broadcast. */
        void close() {
            controller.pause().stop().destroy();
        }
    }
}
