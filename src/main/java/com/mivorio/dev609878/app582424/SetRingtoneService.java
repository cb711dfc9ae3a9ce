/*
 * Handles one request per intent, one at a time, on the IntentService worker thread.
 * onHandleIntent reads the track, folder and tone type from the extras. addToMediaStore then opens
 * the track with open, writes it with copy into the folder chosen by getToneFolder and registers
 * it. The resulting entry becomes the system default for that type. Every outcome, success or
 * failure, ends in a single local broadcast that carries the tone type and the track back.
 */
package com.mivorio.dev609878.app582424;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a track as the phone's ringtone, notification sound or alarm sound: copies the track (an
 * asset of the playlist's folder, or a file at a web address) to the shared Ringtones,
 * Notifications or Alarms folder, adds it to the MediaStore and makes it the default of that
 * kind. Broadcasts RINGTONE_SET when done, ERROR (extra ERROR_MESSAGE) when not.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev609878.app582424.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra means ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            // A live stream has no end to copy, so it is refused up front and goes through the
            // same error path as a failed copy.
            if (item == null || item.type.isLiveStream())
                throw new IOException("Not a file: " + (item != null ? item.uri : null));
            Uri ringtone = addToMediaStore(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtone);
            result = new Intent(BROADCAST_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            result = new Intent(BROADCAST_ERROR);
            // String.valueOf turns a null message into the text "null", so the extra is always
            // present.
            result.putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
        }
        result.putExtra(EXTRA_RINGTONE_TYPE, type);
        // The item is sent back on both paths, so receivers can tell which track the result is
        // for.
        result.putExtra(EXTRA_AUDIO_ITEM, item);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Maps a tone type to a public folder name. The same name serves as the directory before
     * Android 10 and as RELATIVE_PATH from Android 10 on; any type other than notification or
     * alarm goes to Ringtones.
     */
    private static String getToneFolder(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /** The track's bytes: its asset in the playlist's folder, or the file at its web address. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset())
            return getAssets().open((folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri);
        // Any uri that is not an asset is opened as a URL. It uses the status-page timeout for the
        // connect and for each read.
        HttpURLConnection connection = (HttpURLConnection)new URL(item.uri).openConnection();
        connection.setConnectTimeout(ShoutcastInfoTask.TIMEOUT_MILLIS);
        connection.setReadTimeout(ShoutcastInfoTask.TIMEOUT_MILLIS);
        return connection.getInputStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // try-with-resources closes both streams even when a read or write fails, so callers hand
        // over ownership of both.
        try (InputStream source = in; OutputStream target = out) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = source.read(buffer)) != -1)
                target.write(buffer, 0, count);
        }
    }

    /**
     * Copies the track into the tone folder as a MediaStore entry marked as a tone of that kind
     * and returns the entry. Before Android 10 the file is written to the folder and its path
     * registered (one entry per path); from Android 10 on the MediaStore makes the file.
     */
    private Uri addToMediaStore(AudioItem item, String folder, int type) throws IOException {
        // The file name is the uri's last path segment, so ".../tones/bell.mp3" gives "bell.mp3";
        // its extension picks the MIME type.
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null || name.length() == 0)
            throw new IOException("No file name in " + item.uri);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, (item.title != null && item.title.length() > 0) ? item.title : name);
        // When the extension maps to no MIME type, audio/mpeg is used.
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // Only the flag for the requested type is true, and IS_MUSIC false keeps the tone out of
        // music listings.
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri ringtone = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // RELATIVE_PATH places the entry under the tone folder. The MediaStore creates the
            // file, and insert gives null when it refuses.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, getToneFolder(type));
            ringtone = resolver.insert(table, values);
            if (ringtone == null)
                throw new IOException("MediaStore refused " + name);
            try {
                copy(open(item, folder), resolver.openOutputStream(ringtone));
            } catch (IOException | RuntimeException e) {
                // A failed copy deletes the new entry so no empty tone is left registered, and the
                // same exception is rethrown.
                resolver.delete(ringtone, null, null);
                throw e;
            }
            return ringtone;
        }
        // Before Android 10, the file is written straight into the public folder, which is created
        // when missing. A file of the same name there is overwritten.
        File dir = Environment.getExternalStoragePublicDirectory(getToneFolder(type));
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("Cannot create " + dir);
        File file = new File(dir, name);
        copy(open(item, folder), new FileOutputStream(file));
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        // Looks for an entry already registered for this path. One that is found is updated in
        // place, so repeating the request makes no duplicate.
        try (Cursor cursor = resolver.query(table, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                ringtone = ContentUris.withAppendedId(table, cursor.getLong(0));
                resolver.update(ringtone, values, null, null);
            }
        }
        // When no entry exists, a new one is inserted; a null from insert means the MediaStore
        // refused it.
        if (ringtone == null)
            ringtone = resolver.insert(table, values);
        if (ringtone == null)
            throw new IOException("MediaStore refused " + file);
        return ringtone;
    }
}
