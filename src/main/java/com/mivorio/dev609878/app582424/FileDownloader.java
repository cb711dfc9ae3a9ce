/*
 * Downloads one URI per queued intent to a file, keeping Wi-Fi awake during the transfer, and
 * reports each stage as a local broadcast (downloading, progress, downloaded, cancelled, error)
 * that carries the request intent's extras. onHandleIntent reads the request from extras and calls
 * downloadFile, which resolves the destination and hands the transfer to HttpDownloader with a new
 * ProgressListener. Cancel intents are handled in onStartCommand on the main thread. It sets the
 * volatile cancelled flag and the listener's flag, and the worker checks them in onProgress and
 * after downloadFile returns. sourceUri and timestamp describe the running request so that a
 * cancel can be matched against it.
 */
package com.mivorio.dev609878.app582424;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Written on the main thread by onStartCommand and onDestroy and read on the worker thread,
     * hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * URI and start timestamp of the request being handled, compared by onStartCommand to decide
     * whether a cancel applies.
     */
    private volatile String sourceUri;
    private volatile long timestamp;
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download so that a cancel reaches the transfer currently running.
     */
    ProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the file written, or the existing file when it is kept. Returns null on a null
     * argument or an IOException. Throws IllegalArgumentException if a directory target yields no
     * file name.
     */
    private File downloadFile(final String fromUri, String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final boolean overwrite,
                              final Intent originalIntent) {
        if (fromUri == null || toPath == null)
            return null;

        File destinationFile = new File(toPath);
        if (destinationFile.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            destinationFile = new File(destinationFile, fileName);
        }
        // With overwrite false and the file present, nothing is downloaded and the existing file
        // is returned, so the caller reports it as downloaded.
        if (overwrite || !destinationFile.exists()) {
            final WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Not reference counted, so the single release in finally frees the lock
                    // however it was acquired.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                String filePath = destinationFile.getAbsolutePath();
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_DOWNLOADING);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    broadcast.putExtras(originalIntent.getExtras());
                }
                broadcast.putExtra(EXTRA_FROM_URI, fromUri);
                broadcast.putExtra(EXTRA_TO_PATH, filePath);
                // Sent before the transfer starts, with the absolute path resolved above.
                broadcastManager.sendBroadcast(broadcast);
                progressListener = new ProgressListener(fromUri, new Intent(originalIntent));
                HttpDownloader.download(fromUri, destinationFile, acceptHeader, unacceptableMimeTypes, progressListener);
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), originalIntent);
                destinationFile = null;
            } finally {
                // Released in finally so the lock is not kept after a failed or cancelled
                // transfer.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return destinationFile;
    }

    private void broadcastError(String fromUri, String message, Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcast.putExtras(originalIntent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Extras are copied only when the intent has them.
        if (originalIntent != null && originalIntent.getExtras() != null) {
            broadcast.putExtras(originalIntent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the running transfer so that it stops at its next progress callback when the
        // service is torn down.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // cancellation is handled in onStartCommand
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        // Stored in fields for onStartCommand. A missing timestamp is 0, which matches any cancel.
        sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (sourceUri == null || toPath == null) {
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked after the transfer returns so that a cancelled request reports CANCELLED instead
        // of DOWNLOADED.
        if (cancelled) {
            broadcastCancelled(sourceUri, intent);
            return;
        }

        // Null here means the transfer failed and its error was already broadcast.
        if (file != null) {
            String fromUri = sourceUri;
            String filePath = file.getAbsolutePath();
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_DOWNLOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcast.putExtras(intent.getExtras());
            }
            broadcast.putExtra(EXTRA_FROM_URI, fromUri);
            broadcast.putExtra(EXTRA_TO_PATH, filePath);
            broadcastManager.sendBroadcast(broadcast);
        }

    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is busy. The intent is still passed to super, and onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // a cancel request older than the running download is ignored
                boolean match = cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp;
                // A cancel without a URI always applies. With a URI it must equal the running one
                // and pass the timestamp test, e.g. for a download started at 1000, a cancel at
                // 900 is ignored while one at 1000 or 0 stops it. An empty URI never matches.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUri) && match)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(sourceUri, intent);
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Per-download callback that turns HttpDownloader progress into PROGRESS broadcasts and
     * reports cancellation back through its return value.
     */
    final class ProgressListener implements HttpDownloader.DownloadListener {

        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;
        boolean cancelled;

        ProgressListener(String fromUri, Intent originalIntent) {
            super();
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // 5% of the total, but at least 2 MiB: 100,000,000 bytes gives 5,000,000, while
            // 10,000,000 bytes or an unset total of 0 gives 2,097,152.
            return Math.max(((int) (0.05 * totalBytes)), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long loadedBytes) {
            if (cancelled) {
                return true;
            }
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PROGRESS);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                broadcast.putExtras(originalIntent.getExtras());
            }
            broadcast.putExtra(EXTRA_FROM_URI, fromUri);
            broadcast.putExtra(EXTRA_PROGRESS_BYTES, loadedBytes);
            broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
            broadcastManager.sendBroadcast(broadcast);
            // Read again after sending, so a cancel that arrives during the broadcast is reported
            // on this callback.
            return cancelled;
        }
    }

    /**
     * Broadcast actions, each sent with CATEGORY_DEFAULT and the request's extras plus
     * EXTRA_FROM_URI.
     */
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev609878.app582424.FileDownloader.broadcast.DOWNLOADING";

    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev609878.app582424.FileDownloader.broadcast.DOWNLOADED";

    public static final String BROADCAST_CANCELLED = "com.mivorio.dev609878.app582424.FileDownloader.broadcast.CANCELLED";

    public static final String BROADCAST_ERROR = "com.mivorio.dev609878.app582424.FileDownloader.broadcast.ERROR";

    public static final String BROADCAST_PROGRESS = "com.mivorio.dev609878.app582424.FileDownloader.broadcast.PROGRESS";

    /**
     * Extra keys shared by request intents and broadcasts. EXTRA_TIMESTAMP also serves to match
     * cancels to downloads.
     */
    public static final String EXTRA_FROM_URI = "com.mivorio.dev609878.app582424.extra.FROM_URI";

    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev609878.app582424.extra.ERROR_MESSAGE";

    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev609878.app582424.extra.PROGRESS_BYTES";

    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev609878.app582424.extra.TOTAL_BYTES";

    public static final String EXTRA_TO_PATH = "com.mivorio.dev609878.app582424.extra.TO_PATH";

    public static final String EXTRA_OVERWRITE = "com.mivorio.dev609878.app582424.extra.OVERWRITE";

    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev609878.app582424.extra.ACCEPT_HEADER";

    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev609878.app582424.extra.UNACCEPTABLE_MIME_TYPES";

    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev609878.app582424.extra.TIMESTAMP";

    /**
     * Handled in onStartCommand and skipped by onHandleIntent.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev609878.app582424.FileDownloader.action.CANCEL";
}
