/*
 * Checks ShoutcastInfo.parse on status-page text and ShoutcastInfoTask.load against a local HTTP
 * server. Before each load, a test sets status and page; the handler sends page with that status
 * only for /7.html and with 404 for any other path, so a load only succeeds if it fetches /7.html
 * on the stream's host and port. The last test calls onPostExecute directly to check the order in
 * which the listener is called.
 */
package com.mivorio.dev609878.app582424;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/** The status page rules of a live stream: what 7.html reads as, and which error code each failure gives. */
@RunWith(RobolectricTestRunner.class)
public class ShoutcastInfoTest {
    private HttpServer server;
    private int status;
    private String page;

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port, which streamUrl() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/7.html") ? status : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String streamUrl() {
        // The trailing ";" is part of the stream URL, and the error results must hand it back
        // unchanged.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream;";
    }

    @Test
    public void statusPageFieldsAndSongTitleWithCommas() {
        ShoutcastInfo info = ShoutcastInfo.parse(
                "<HTML><meta http-equiv=\"Pragma\"><body>4,1,12,100,3,128,Band &amp; Co, Song, Part 2</body></html>");
        assertEquals(4, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(12, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(3, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Band & Co, Song, Part 2", info.getSongTitle());
        // An empty seventh field gives an empty title, not null.
        assertEquals("", ShoutcastInfo.parse("0,0,0,32,0,64,").getSongTitle());
    }

    @Test
    public void pagesThatAreNoStatusPage() {
        // Fewer than seven fields, or a field that is not a number, makes the text no status page,
        // and parse returns null; so does null input.
        assertNull(ShoutcastInfo.parse("<html><body>4,1,12,100</body></html>"));
        assertNull(ShoutcastInfo.parse("<html><body>four,1,12,100,3,128,Song</body></html>"));
        assertNull(ShoutcastInfo.parse(null));
    }

    @Test
    public void fetchesTheServersStatusPage() {
        status = 200;
        page = "<html><body>2,1,5,50,2,96,Now Playing</body></html>";
        ShoutcastInfoTask.Result result = ShoutcastInfoTask.load(streamUrl());
        assertEquals(0, result.errorCode);
        assertEquals(96, result.info.bitrate);
        assertEquals("Now Playing", result.info.getSongTitle());
    }

    @Test
    public void errorCodesHandBackTheStreamUrl() {
        status = 503;
        page = "busy";
        ShoutcastInfoTask.Result result = ShoutcastInfoTask.load(streamUrl());
        // A 503 gives ERROR_HTTP, with the stream URL as the text and no info.
        assertEquals(ShoutcastInfoTask.ERROR_HTTP, result.errorCode);
        assertEquals(streamUrl(), result.text);
        assertNull(result.info);

        status = 200;
        // A 200 whose body is not a status page gives ERROR_BAD_PAGE.
        page = "<html><body>SHOUTcast Administrator</body></html>";
        result = ShoutcastInfoTask.load(streamUrl());
        assertEquals(ShoutcastInfoTask.ERROR_BAD_PAGE, result.errorCode);
        assertEquals(streamUrl(), result.text);

        int port = server.getAddress().getPort();
        // After the server stops nothing listens on the port, so the connection fails and the task
        // gives ERROR_CONNECTION.
        server.stop(0);
        result = ShoutcastInfoTask.load("http://127.0.0.1:" + port + "/stream");
        assertEquals(ShoutcastInfoTask.ERROR_CONNECTION, result.errorCode);
    }

    @Test
    public void failureIsReportedThenEmptyInfoLoaded() {
        final StringBuilder calls = new StringBuilder();
        ShoutcastInfoTask task = new ShoutcastInfoTask(new ShoutcastInfoTask.LoadListener() {
            @Override
            public void onLoaded(ShoutcastInfo info) {
                assertSame(ShoutcastInfo.empty(), info);
                calls.append("loaded");
            }

            @Override
            public void onError(String text, int errorCode) {
                calls.append(errorCode).append(':').append(text).append(' ');
            }
        });
        // onPostExecute is called directly on the test thread; a failed result must report onError
        // first and then hand onLoaded the shared empty() instance, and ERROR_BAD_PAGE is -3 here.
        task.onPostExecute(new ShoutcastInfoTask.Result(null, "<p>bad</p>", ShoutcastInfoTask.ERROR_BAD_PAGE));
        assertEquals("-3:<p>bad</p> loaded", calls.toString());
    }
}
