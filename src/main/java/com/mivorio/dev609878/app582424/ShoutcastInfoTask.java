/*
 * Runs the lookup off the main thread through TrackInfoTask. doInBackground hands the stream URL
 * to load, which builds the status-page address on the stream's host and port, fetches the page,
 * parses it and packs the outcome into a Result. onPostExecute then turns that Result into the
 * listener calls on the main thread. A null or missing URL counts as a connection error with empty
 * text.
 */
package com.mivorio.dev609878.app582424;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page (7.html) of the SHOUTcast server behind a live stream's URL and reads
 * it into a {@link ShoutcastInfo}. A failure is reported to onError first, with one of the ERROR_
 * codes; onLoaded then always follows, with ShoutcastInfo.empty() when nothing could be read.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastInfoTask.Result> {
    /**
     * The server answered with an error status. The text of this code and of ERROR_BAD_PAGE is the
     * stream's URL, which the screens keep as their last bad status page so as not to ask again.
     */
    public static final int ERROR_HTTP = -1;
    /** The server could not be reached or read; the text is the reason. */
    public static final int ERROR_CONNECTION = -2;
    /** The server sent a page that is not a status page; the text is the stream's URL. */
    public static final int ERROR_BAD_PAGE = -3;

    /**
     * Also used by SetRingtoneService for its downloads, for both the connect and each read.
     */
    static final int TIMEOUT_MILLIS = 10000;

    /** Hears how a status page lookup ended, on the main thread. */
    public interface LoadListener {
        void onLoaded(ShoutcastInfo info);

        void onError(String text, int errorCode);
    }

    /** The outcome of one lookup: the info, or an error code with its text. */
    static final class Result {
        final ShoutcastInfo info;
        final String text;
        final int errorCode;

        Result(ShoutcastInfo info, String text, int errorCode) {
            this.info = info;
            this.text = text;
            this.errorCode = errorCode;
        }
    }

    private final LoadListener listener;

    public ShoutcastInfoTask(LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected Result doInBackground(String... params) {
        if (params == null || params.length == 0 || params[0] == null)
            return new Result(null, "", ERROR_CONNECTION);
        return load(params[0]);
    }

    @Override
    protected void onPostExecute(Result result) {
        if (listener == null)
            return;
        // On failure, onError runs before onLoaded, so listeners get the error first and then the
        // empty info.
        if (result.info == null)
            listener.onError(result.text, result.errorCode);
        // empty() gives the one shared instance, so a listener can test for "no info" by identity.
        listener.onLoaded(result.info != null ? result.info : ShoutcastInfo.empty());
    }

    /** The address of the status page of the server that serves streamUrl. */
    static URL getStatusPageUrl(String streamUrl) throws IOException {
        URL url = new URL(streamUrl);
        return new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html");
    }

    static Result load(String streamUrl) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)getStatusPageUrl(streamUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast servers send the stream itself, not the page, to players; a browser
            // agent gets the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int code = connection.getResponseCode();
            // Any status other than 200, redirects included, counts as an HTTP error.
            if (code != HttpURLConnection.HTTP_OK)
                return new Result(null, streamUrl, ERROR_HTTP);
            String page = readText(connection.getInputStream());
            ShoutcastInfo info = ShoutcastInfo.parse(page);
            if (info == null)
                return new Result(null, streamUrl, ERROR_BAD_PAGE);
            // On success, the text is the raw page.
            return new Result(info, page, 0);
        } catch (IOException e) {
            // A malformed stream URL is an IOException too, so it lands here with its message.
            return new Result(null, String.valueOf(e.getMessage()), ERROR_CONNECTION);
        } finally {
            // disconnect runs on every path, including the early returns.
            if (connection != null)
                connection.disconnect();
        }
    }

    private static String readText(InputStream in) throws IOException {
        if (in == null)
            return "";
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
            // The body is decoded as UTF-8 whatever charset the server names.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
