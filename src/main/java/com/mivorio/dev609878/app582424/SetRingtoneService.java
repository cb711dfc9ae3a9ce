package com.mivorio.dev609878.app582424;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            if (item == null || item.type.isLiveStream())
                throw new IOException("Not a file: " + (item != null ? item.uri : null));
            Uri ringtone = addToMediaStore(copyToToneFolder(item, folder, type), item, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtone);
            result = new Intent(BROADCAST_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            result = new Intent(BROADCAST_ERROR);
            result.putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
        }
        result.putExtra(EXTRA_RINGTONE_TYPE, type);
        result.putExtra(EXTRA_AUDIO_ITEM, item);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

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

    private File copyToToneFolder(AudioItem item, String folder, int type) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(getToneFolder(type));
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("Cannot create " + dir);
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null || name.length() == 0)
            throw new IOException("No file name in " + item.uri);
        File file = new File(dir, name);
        InputStream in;
        HttpURLConnection connection = null;
        if (item.isAsset()) {
            String path = (folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri;
            in = getAssets().open(path);
        } else {
            connection = (HttpURLConnection)new URL(item.uri).openConnection();
            connection.setConnectTimeout(StreamInfoTask2.TIMEOUT_MILLIS);
            connection.setReadTimeout(StreamInfoTask2.TIMEOUT_MILLIS);
            in = connection.getInputStream();
        }
        try (InputStream source = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = source.read(buffer)) != -1)
                out.write(buffer, 0, count);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        return file;
    }

    private Uri addToMediaStore(File file, AudioItem item, int type) throws IOException {
        String path = file.getAbsolutePath();
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE,
                (item.title != null && item.title.length() > 0) ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        // One row per file: an earlier row for the same path is replaced.
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri ringtone = resolver.insert(table, values);
        if (ringtone == null)
            throw new IOException("MediaStore refused " + path);
        return ringtone;
    }
}
