package com.mivorio.dev609878.app582424;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;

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
 * the server on this machine (127.0.0.1:8000) of the playlists' remote entries.
 */
final class ScreenServices {
    private static final List<AudioCacheService> started = new ArrayList<>();

    private ScreenServices() {
    }

    /** A new cache service whose binder the screens get when they bind AudioCacheService. */
    static AudioCacheService bindCache(Application app) {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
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
        return type.equals(AudioCacheLoader.class.getName())
                || (type.equals(AudioCacheService.class.getName()) && intent.getAction() == null);
    }

    /** Runs an intent service's work for the intent, as its worker thread would. */
    static void handle(Class<? extends IntentService> type, Intent intent) throws Exception {
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(Robolectric.buildIntentService(type, intent).create().get(), intent);
    }

    /** Serves the app's assets/audio files at http://127.0.0.1:8000/audio/ (404 for others). */
    static HttpServer serveAudio(Application app) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        server.createContext("/audio/", exchange -> {
            byte[] body;
            try (InputStream in = app.getAssets().open(exchange.getRequestURI().getPath().substring(1))) {
                body = in.readAllBytes();
            } catch (IOException e) {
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
}
