/*
 * Runs playlist work as a queued background service: LOAD reads a playlist file and checks its
 * age, EXPAND builds a fuller playlist from string-array resources on top of the current one, and
 * SAVE writes the current playlist to a file. onHandleIntent handles intents one at a time on a
 * worker thread. onStartCommand sees each intent first on the main thread, so a CANCEL can flag a
 * loader or expander that is already running. Each outcome is recorded through setStatus and then
 * reported by a local broadcast. The playlist from a load or expansion is kept in a static field
 * that later EXPAND and SAVE intents read.
 */
package com.mivorio.dev609878.app582424;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio623127_PlaylistManager
extends IntentService
{
    /**
     * Last status set by this instance. It is volatile because onDestroy runs on the main thread
     * while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent in onStartCommand and checked by the LOAD and EXPAND branches once
     * their work returns.
     */
    private volatile boolean cancelled;
    /**
     * Holds whichever loader ran last, for either a load or a save, so onStartCommand and
     * onDestroy can mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Shared by every instance in the process: a LOAD or EXPAND writes it, and a later EXPAND or
     * SAVE intent reads it.
     */
    private static Playlist currentPlaylist;

    public Audio623127_PlaylistManager() {
        super("Audio623127_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.mivorio.dev609878.app582424.Audio623127.PlaylistManager.action.LOAD", null, context, Audio623127_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", fileName);
        // A maximum age of 0 turns off the staleness check in loadPlaylist, so a file of any age
        // is loaded. When the extra is absent, onHandleIntent uses 86400000 ms, which is 24 hours.
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev609878.app582424.Audio623127.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the status that was persisted, not the instance field. They can therefore
     * be called from any component with a context, even when no service instance is alive.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio623127_PlaylistManager.readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio623127_PlaylistManager.readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio623127_PlaylistManager.readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = contextWrapper.getSharedPreferences("com.mivorio.dev609878.app582424.Audio623127.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPref != null) {
            if (sharedPref.contains("STATUS")) {
                // The stored name goes through valueOf, so a name that matches no constant makes
                // it throw. When no key is stored, the result stays UNKNOWN.
                playlistStatus = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader is left alone, so a save in progress is not
        // marked cancelled when the service is torn down.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if ("com.mivorio.dev609878.app582424.Audio623127.PlaylistManager.action.LOAD".equals(action)) {
            Playlist playlist;
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME");
            // The filename must be non-null and non-empty. Otherwise the status becomes
            // ERROR_LOADING and an ERROR broadcast goes out before any loading starts.
            long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (filename != null && !"".equals(filename)) {
                playlist = this.loadPlaylist(filename, maxAgeMillisecs);
            } else {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            // Cancellation is checked after loadPlaylist returns. A cancelled load therefore
            // reports CANCELLED_LOADING even if a playlist was read.
            if (this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                Intent messageIntent = new Intent();
                messageIntent.setAction("com.mivorio.dev609878.app582424.Audio623127.PlaylistManager.broadcast.PLAYLIST_LOADED");
                messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The static playlist is set before the broadcast is sent, so a receiver that
                // calls getCurrentPlaylist sees the new playlist.
                Audio623127_PlaylistManager.setCurrentPlaylist(playlist);
                messageIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", filename);
                messageIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                this.broadcastManager.sendBroadcast(messageIntent);
                return;
            }
            // The status extra tells receivers why nothing loaded: STALE, NOT_FOUND or
            // ERROR_LOADING.
            Intent messageIntent = new Intent();
            messageIntent.setAction("com.mivorio.dev609878.app582424.Audio623127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
            messageIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS", this.status.name());
            messageIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(messageIntent);
        } else if ("com.mivorio.dev609878.app582424.Audio623127.PlaylistManager.action.EXPAND".equals(action)) {
            Playlist playlistToExpand;
            Playlist expandedPlaylist;
            boolean save;
            String filename;
            Resources resources;
            String[] files;
            String[] titles;
            this.setStatus(PlaylistStatus.EXPANDING);
            playlistToExpand = Audio623127_PlaylistManager.getCurrentPlaylist();
            expandedPlaylist = null;
            // EXPAND works on the playlist left by an earlier LOAD or EXPAND. With none set, it
            // fails at once with ERROR_EXPANDING.
            if (playlistToExpand == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            String playlistId = playlistToExpand.id;
            int titlesResourceId = 0;
            int descriptionsResourceId = 0;
            int filesResourceId = intent.getIntExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILES_RES_ID", 0);
            titlesResourceId = intent.getIntExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TITLES_RES_ID", 0);
            descriptionsResourceId = intent.getIntExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResourceId = intent.getIntExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            filename = intent.getStringExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME");
            // Saving needs the SAVE_AFTER_EXPANDING flag and a filename that is not empty. A null
            // filename still passes this test, and savePlaylist then rejects it with ERROR_SAVING.
            save = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            if (this.cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlistToExpand.id);
                return;
            } else if ((resources = this.getResources()) != null) {
                this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                if (this.expander != null) {
                    files = resources.getStringArray(filesResourceId);
                    titles = resources.getStringArray(titlesResourceId);
                    String[] descriptions = resources.getStringArray(descriptionsResourceId);
                    String[] trackTypeNames = resources.getStringArray(trackTypesResourceId);
                    this.expander.description = playlistToExpand.description;
                    this.expander.imageUrl = playlistToExpand.imageUrl;
                    this.expander.author = playlistToExpand.author;
                    this.expander.copyright = playlistToExpand.copyright;
                    expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypeNames).build();
                }
            }
            // The expander is stored in a field, so a CANCEL arriving during expand() can cancel
            // it. That cancellation wins over any playlist that was built.
            if (this.expander != null && this.expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            }
            // On success, the status becomes EXPANDED and AudioService is notified. The expanded
            // playlist then replaces the static one before the broadcast, and an optional save
            // runs last.
            if (expandedPlaylist != null) {
                this.setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlistToExpand);
                if (expandedPlaylist != null) {
                    Intent messageIntent = new Intent();
                    messageIntent.setAction("com.mivorio.dev609878.app582424.Audio623127.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Audio623127_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                    messageIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    this.broadcastManager.sendBroadcast(messageIntent);
                }
                // savePlaylist overwrites the status with SAVING and then SAVED or ERROR_SAVING,
                // and it sends its own broadcast.
                if (save) {
                    this.savePlaylist(expandedPlaylist, filename);
                }
            } else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, playlistId);
            }
        } else if ("com.mivorio.dev609878.app582424.Audio623127.PlaylistManager.action.SAVE".equals(action)) {
            // The playlist saved is whatever the static field holds at this moment.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(Audio623127_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME"));
        } else {
            // Cancellation is handled in onStartCommand.
            "com.mivorio.dev609878.app582424.Audio623127.PlaylistManager.action.CANCEL".equals(action);
        }
    }

    /**
     * IntentService queues intents for the worker thread, so a CANCEL sent through the queue would
     * wait behind the running job. Handling it here acts on the running loader and expander at
     * once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev609878.app582424.Audio623127.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }
        // Each intent, CANCEL included, is still handed to the superclass, so it is queued for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when the load succeeds and the file is fresh enough. In every
     * other case it returns null and leaves the reason in the status: STALE, NOT_FOUND,
     * ERROR_LOADING, or LOADING when the load was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before the load starts, so the age is measured from when the
                // request began.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long age = now - this.loader.timestamp;
                    // A negative age means a timestamp in the future, and that is treated as stale
                    // too. For example, with a maximum of 86400000 and a timestamp 90000000 ms
                    // before now, the age is 90000000, which is over the limit, so the status is
                    // STALE and no playlist is read.
                    if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.loader.readPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (this.loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist pl, String fileName) {
        // A null playlist, or a null or empty filename, ends with ERROR_SAVING and an ERROR
        // broadcast. Nothing is written in that case.
        if (pl == null || fileName == null || "".equals(fileName)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // The save goes through a loader that wraps the playlist. It replaces the loader field,
        // which onDestroy skips while the status is SAVING.
        this.loader = new Playlist.PlaylistLoader(pl);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastPlaylistSaved(fileName);
        }
        catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
        }
    }

    /**
     * The field and the persisted value are updated together. commit writes synchronously, so
     * readStatus in another component sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.saveStatus("STATUS", status);
    }

    /**
     * The current status field goes in the STATUS extra, so callers must call setStatus before
     * this. The filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent messageIntent = new Intent();
        messageIntent.setAction("com.mivorio.dev609878.app582424.Audio623127.PlaylistManager.broadcast.ERROR");
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            messageIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            messageIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(messageIntent);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent messageIntent = new Intent();
        messageIntent.setAction("com.mivorio.dev609878.app582424.Audio623127.PlaylistManager.broadcast.PLAYLIST_SAVED");
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(messageIntent);
    }

    /**
     * Statuses are written to the same preferences file and key that readStatus reads.
     */
    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences sharedPref = this.getSharedPreferences("com.mivorio.dev609878.app582424.Audio623127.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }
}
