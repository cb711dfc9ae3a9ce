/*
 * Owns a single MediaPlayer at a time and moves it through Stopped, Preparing, Playing and Paused
 * as start intents, bound screens and the player's callbacks ask. prepare always releases the old
 * player first, and every player callback ignores any player but the current one, so a late
 * callback from a released track changes nothing. Every state change goes through setState, which
 * broadcasts it and refreshes the notification; stop and fail also cancel the notification. A play
 * request for a playlist the service does not hold yet is parked in pendingPlaylistId and
 * pendingTrackIndex until onPlaylistLoaded delivers that playlist on the main thread.
 */
package com.mivorio.dev609878.app582424;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the tracks of the current playlist with a MediaPlayer, bound by the audio screens and
 * started with the intents its get*Action members name (the same intents its notification's
 * buttons send). It reports to the screens through local broadcasts: STATE_CHANGED (extra STATE,
 * a PlaybackState name), NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED (after a seek), TRACK_CHANGED
 * and ERROR (extra ERROR_MESSAGE).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.mivorio.dev609878.app582424.";
    public static final String ACTION_START = PREFIX + "audio.action.START";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

    static final String NOTIFICATION_CHANNEL = "audio_playback";
    static final int NOTIFICATION_ID = 623100;

    /** The running service, for the playlist managers' static calls. */
    private static WeakReference<AudioService> runningService = new WeakReference<>(null);
    /**
     * The static callbacks post to this handler, so they touch the pending fields and the player
     * on the main thread, where the lifecycle methods run too.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Where (in ms) the next track that gets ready starts; reset to 0 once used. */
    public int startPosition;
    /**
     * Set through setAutoResume and read only by setPlaylist.
     */
    private boolean autoResume;

    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /** A PLAY request for a playlist this service does not hold yet, waiting for its load. */
    private String pendingPlaylistId;
    /**
     * -1 while nothing is pending; play treats -1 as the playlist's current track.
     */
    private int pendingTrackIndex = -1;

    /**
     * A playlist manager read a playlist from its file. A play request that waits for that
     * playlist takes it and starts its track.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = runningService.get();
                if (service != null && playlist != null && playlist.id != null
                        && playlist.id.equals(service.pendingPlaylistId)) {
                    // The index is saved and the request cleared before setPlaylist runs, so a
                    // later load of the same playlist no longer matches.
                    int index = service.pendingTrackIndex;
                    service.pendingPlaylistId = null;
                    service.pendingTrackIndex = -1;
                    service.setPlaylist(playlist);
                    service.play(index);
                }
            }
        });
    }

    /**
     * A playlist manager expanded a playlist (given as it was before). Its saved file is being
     * written anew, so a play request waiting to load it is dropped; the screen hands the expanded
     * playlist over itself.
     */
    public static void onPlaylistExpanded(final Playlist playlist) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = runningService.get();
                if (service != null && playlist != null && playlist.id != null
                        && playlist.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.pendingTrackIndex = -1;
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Static calls find this instance through it, and the weak reference does not keep a
        // destroyed service alive.
        runningService = new WeakReference<>(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Without EXTRA_TRACK_INDEX the index is -1, which play turns into the playlist's
            // current track.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Parks the request only when both the id and the load intent are given and the id is
            // not that of the held playlist; in every other case the held playlist plays.
            if (playlistId != null && loadIntent != null
                    && (playlist == null || !playlistId.equals(playlist.id))) {
                // The track belongs to a playlist this service does not hold: its manager loads
                // it and onPlaylistLoaded starts the track.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A load intent that can no longer be sent leaves nothing pending and plays
                    // nothing.
                    pendingPlaylistId = null;
                    pendingTrackIndex = -1;
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // Plays only when next reports a move; otherwise the current track goes on as it was.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL))
                play(playlist.getCurrentIndex());
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                // If the index did not change, a playing track goes on, a paused one resumes and a
                // stopped one starts.
                play(playlist.getCurrentIndex());
            }
        }
        // After killing the service, the system does not restart it with a null intent;
        // onStartCommand still guards against null.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        state = PlaybackState.Stopped;
        cancelNotification();
        // Cleared only while it still points here, so a newer instance that registered in its own
        // onCreate stays reachable.
        if (runningService.get() == this)
            runningService = new WeakReference<>(null);
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Makes playlist the one the actions work on. A track already playing goes on; when it is in
     * the new playlist too, that playlist's current index moves to it. With auto-resume on, a
     * stopped service starts the current track of a playlist handed over while it was playing.
     */
    public void setPlaylist(Playlist playlist) {
        // Identity test: handing over the same object again changes nothing, not even the repeat
        // mode.
        if (playlist == this.playlist)
            return;
        this.playlist = playlist;
        if (playlist == null)
            return;
        // The service's own repeat mode follows the playlist's, so getRepeatMode has an answer
        // once no playlist is held.
        repeatMode = playlist.repeatMode;
        // Example: track B plays and the new playlist holds B at index 3, so its current index
        // becomes 3 and B plays on without a restart. An indexOf of -1 leaves the index as it was.
        if (currentItem != null && state != PlaybackState.Stopped) {
            int index = playlist.indexOf(currentItem);
            if (index != -1)
                playlist.setCurrentIndex(index);
        } else if (autoResume && playlist.playerState == PlaybackState.Playing) {
            play(playlist.getCurrentIndex());
        }
    }

    /** Whether a playlist handed over while it was playing starts again by itself. */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A track is ready in the player: playing or paused, so it has a duration and position. */
    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** The current track comes over the network (a live stream, or a remote file not in the download cache). */
    public boolean isStreaming() {
        // getCachedFile also checks that the file is on disk, so a cache entry whose file is gone
        // counts as streaming.
        return currentItem != null && state != PlaybackState.Stopped && currentItem.isUrl() && getCachedFile(currentItem) == null;
    }

    /** Length of the current track in ms, -1 when unknown (no track ready, or a live stream). */
    public int getDuration() {
        if (!isPrepared())
            return -1;
        int duration = player.getDuration();
        // A player that reports no positive length, as for a source without an end, gives -1 as
        // well.
        return duration > 0 ? duration : -1;
    }

    /** Play position in ms, -1 when no track is ready. */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (!isPrepared())
            return;
        // The seek runs asynchronously, so the broadcast carries the requested position, not a
        // confirmed one.
        player.seekTo(position);
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL while no playlist is held.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Also kept in the field, so getRepeatMode still answers after the playlist is set to
        // null.
        this.repeatMode = repeatMode;
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    /** The line the screens and the notification show for the current track; "" for none. */
    public String getNowPlayingText() {
        if (currentItem == null || state == PlaybackState.Stopped)
            return "";
        if (currentItem.title != null && currentItem.title.length() > 0)
            return currentItem.title;
        // Falls back from the title to the uri, and to "" when both are missing.
        return currentItem.uri != null ? currentItem.uri : "";
    }

    /**
     * Plays the track at index of the playlist (its current track for an index out of range). A
     * paused track resumes, a track already playing or preparing goes on.
     */
    void play(int index) {
        if (playlist == null || playlist.size() == 0)
            return;
        // Example: five tracks, index 7, current index -1. Neither 7 nor -1 is valid, so track 0
        // plays.
        if (playlist.isValidIndex(index))
            playlist.setCurrentIndex(index);
        else if (!playlist.isValidIndex(playlist.getCurrentIndex()))
            playlist.setCurrentIndex(0);
        AudioItem item = playlist.getCurrentItem();
        // Compared by identity, so only the same AudioItem object counts. A paused track resumes
        // from its position; a Playing or Preparing one is left untouched.
        if (item == currentItem && state != PlaybackState.Stopped) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        prepare(item);
    }

    private void prepare(AudioItem item) {
        // Only one player exists at a time; the callbacks compare against player to drop events
        // from released players.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String path = item.uri;
                // Example: folder "tracks" and uri "a.mp3" open the asset "tracks/a.mp3"; a null
                // or empty folder leaves the uri as it is.
                if (playlist.folder != null && playlist.folder.length() > 0)
                    path = playlist.folder + "/" + path;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The descriptor is closed once setDataSource has returned, and also when it
                    // threw.
                    afd.close();
                }
            } else if (getCachedFile(item) != null) {
                // For remote tracks, a downloaded copy is used in place of the network.
                player.setDataSource(getCachedFile(item));
            } else {
                // Uncached remote tracks, live streams and playlists are read from their uri.
                player.setDataSource(this, Uri.parse(item.uri));
            }
            // Preparing, TRACK_CHANGED and the new text go out before prepareAsync, so screens
            // show the track while it loads.
            setState(PlaybackState.Preparing);
            broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
            sendNowPlayingText();
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A missing asset or a rejected source ends in fail, which broadcasts ERROR and leaves
            // the state Stopped.
            fail(item);
        }
    }

    /** The downloaded file of a remote track in the shared download cache, or null. */
    private static String getCachedFile(AudioItem item) {
        // Always the map registered as "audio_cache.dat". No map, a track that is not downloadable
        // or one that is not cached gives an empty path.
        AudioCacheMap cache = AudioCacheService.findCache("audio_cache.dat");
        String path = (cache != null && item.isDownloadable() && cache.isCached(item.uri)) ? cache.getFilePath(item.uri) : "";
        // An entry whose file no longer exists counts as not cached.
        return path.length() > 0 && new File(path).exists() ? path : null;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (mediaPlayer != player)
            return;
        // startPosition applies only to the first track that gets ready and is then reset, so
        // later tracks start at 0.
        if (startPosition > 0)
            player.seekTo(startPosition);
        startPosition = 0;
        player.start();
        setState(PlaybackState.Playing);
    }

    /** The track ended: the playlist moves on by its repeat mode, or playback stops at its end. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer != player)
            return;
        if (playlist != null && playlist.next(Playlist.AdvanceReason.AUTOMATIC)) {
            AudioItem next = playlist.getCurrentItem();
            // When the playlist stays on the same item object, the prepared player is rewound and
            // restarted instead of loading the track again.
            if (next == currentItem) {
                player.seekTo(0);
                player.start();
            } else {
                prepare(next);
            }
        } else {
            // next refused to move, so playback ends and the service stops itself.
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (mediaPlayer == player)
            fail(currentItem);
        // Returning true marks the error as handled, so the player does not go on to call
        // onCompletion.
        return true;
    }

    void pause() {
        // Only a playing track pauses; Preparing, Paused and Stopped are left alone.
        if (state != PlaybackState.Playing)
            return;
        player.pause();
        setState(PlaybackState.Paused);
    }

    void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        // With the state Stopped the text is "", which clears the screens' line.
        sendNowPlayingText();
        cancelNotification();
        // Ends the started service; screens still bound keep it alive until they unbind.
        stopSelf();
    }

    private void fail(AudioItem item) {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        cancelNotification();
        // The message names the track by its title, else by its uri; with no item the name is "".
        String name = item == null ? "" : (item.title != null && item.title.length() > 0) ? item.title : item.uri;
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_unable_to_play_x, name));
        broadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        // The player type is always 0 here.
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcastManager.sendBroadcast(intent);
        // Every state but Stopped rebuilds the notification, so its icon and its play or pause
        // button follow the state.
        if (newState != PlaybackState.Stopped)
            showNotification();
    }

    private void sendNowPlayingText() {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcastManager.sendBroadcast(intent);
    }

    private PendingIntent actionIntent(String action) {
        Intent intent = new Intent(action, null, this, AudioService.class);
        // An explicit intent to this service; each call asks IdGenerator.next() for the request
        // code.
        return PendingIntent.getService(this, IdGenerator.next(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** The notification of the current track, with previous, play or pause, and next buttons. */
    private void showNotification() {
        NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (manager == null)
            return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // The small icon shows the play sign while playing and the pause sign otherwise. A paused
        // notification is not ongoing, so the user can swipe it away.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(state == PlaybackState.Playing ? R.drawable.ic_play_black_24dp : R.drawable.ic_pause_black_24dp)
                .setContentTitle(getNowPlayingText())
                .setOngoing(state != PlaybackState.Paused)
                .setOnlyAlertOnce(true)
                .addAction(R.drawable.ic_skip_previous_black_24dp, getString(R.string.notification_previous), actionIntent(ACTION_PREVIOUS));
        // The middle button offers play while paused and pause in every other state, Preparing
        // included.
        if (state == PlaybackState.Paused)
            builder.addAction(R.drawable.ic_play_black_24dp, getString(R.string.notification_play), actionIntent(ACTION_PLAY));
        else
            builder.addAction(R.drawable.ic_pause_black_24dp, getString(R.string.notification_pause), actionIntent(ACTION_PAUSE));
        builder.addAction(R.drawable.ic_skip_next_black_24dp, getString(R.string.notification_next), actionIntent(ACTION_NEXT));
        // A tap opens the activity that ownerClassName names, with the extra fromNotification;
        // without an owner the notification has no tap action.
        if (playlist != null && playlist.ownerClassName != null) {
            Intent open = new Intent().setClassName(this, playlist.ownerClassName)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, IdGenerator.next(), open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        // A fixed id, so each call replaces the previous notification and cancelNotification
        // removes it.
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    private void cancelNotification() {
        NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (manager != null)
            manager.cancel(NOTIFICATION_ID);
    }
}
