/*
 * Runs playlist load, expand and save requests as an IntentService, one intent at a time on its
 * worker thread, and reports each outcome through local broadcasts. Each step records a
 * PlaylistStatus in a volatile field and also commits it to private shared preferences under
 * "STATUS", so the static helpers can report progress to any component holding a ContextWrapper. A
 * load reads a saved playlist file, checks its age, and stores the result as the static last
 * playlist. An expand builds a new playlist from that last playlist plus four string-array
 * resources and can then save it, so a load or an earlier expand must come first. A CANCEL intent
 * is handled in onStartCommand on the main thread, which marks the current loader and expander
 * cancelled so the running request ends with a CANCELLED status.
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

public class Audio623106_PlaylistManager extends IntentService {
    public Audio623106_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio623106_PlaylistManager");
    }

    /**
     * Set in onCreate, before any intent is handled, so every send method can use it; broadcasts
     * stay inside the app process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Written by onStartCommand on the main thread and read by the worker thread, so it is
     * volatile.
     */
    private volatile boolean cancelled;

    /**
     * Replaced by each load and each save; onStartCommand and onDestroy reach it here to mark it
     * cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Kept in a field so a CANCEL arriving during expansion can reach the expander that is
     * running.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it is shared across service instances; it is written by successful loads and
     * expands and read by EXPAND and SAVE.
     */
    private static Playlist lastPlaylist;

    /**
     * Mirrors the last value passed to setStatus; sendError and the not-loaded broadcast copy its
     * name into their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Action and broadcast names begin with this prefix, followed by "action." or "broadcast.";
     * extra keys use a different prefix that lacks the Audio623106 part.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev609878.app582424.Audio623106.PlaylistManager.";
    }

    /**
     * A maximum age of 0 means onHandleIntent uses 0 instead of its 24-hour default, so the saved
     * file is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.mivorio.dev609878.app582424.Audio623106.PlaylistManager.action.LOAD", null, context, Audio623106_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * The field is set first, and then the value is committed synchronously, so getStatus callers
     * see the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        this.status = newStatus;
        this.writeStatus("STATUS", newStatus);
        return;
    }

    /**
     * Returns null when the file is missing, stale, unreadable, or when reading the header was
     * cancelled or failed. A failed read sets ERROR_LOADING; a cancelled one leaves the status at
     * whatever the caller set, which is LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before the read, so the age is measured against the moment the
                // load began.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if ((this.loader.isCancelled()) || (this.loader.hasFailed())) {
                    if (this.loader.hasFailed()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                } else {
                    // Example: now 1,000,000 and timestamp 900,000 give an age of 100,000, which
                    // is accepted under a 86,400,000 maximum; a timestamp later than now gives a
                    // negative age, which is STALE whenever the maximum is positive.
                    long age = (now - this.loader.timestamp);
                    // A non-positive maximum age accepts a saved playlist of any age
                    if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
                        // The playlist body is read, and AudioService is notified, only on the
                        // fresh path; a STALE file returns null.
                        playlist = this.loader.readPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException notFound) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            } catch (IOException ioException) {
                ioException.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
        }
        return playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper wrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences("com.mivorio.dev609878.app582424.Audio623106.PlaylistManager", Context.MODE_PRIVATE);
        if ((preferences != null) && (preferences.contains("STATUS"))) {
            // Returns UNKNOWN when nothing has been stored yet; Enum.valueOf throws
            // IllegalArgumentException if the stored text is not a constant name.
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    private void writeStatus(String key, PlaylistStatus value)
    {
        SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev609878.app582424.Audio623106.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes to disk synchronously on the calling thread, which here is the
                // worker thread.
                editor.commit();
            }
        }
        return;
    }

    static void setLastPlaylist(Playlist playlist)
    {
        // Callers read the playlist back through getLastPlaylist; broadcasts carry only its id.
        Audio623106_PlaylistManager.lastPlaylist = playlist;
        return;
    }

    private void sendPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev609878.app582424.Audio623106.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
        return;
    }

    private void sendError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev609878.app582424.Audio623106.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which stage failed, for example ERROR_SAVING or
        // CANCELLED_EXPANDING.
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS", this.status.name());
        // The filename and playlist id extras are added only when they are non-null, so receivers
        // must handle a missing key.
        if (filename != null) {
            intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
        return;
    }

    static boolean isExpanding(ContextWrapper wrapper)
    {
        boolean expanding;
        // True only for EXPANDING, as read from preferences rather than from any one instance's
        // field.
        if (Audio623106_PlaylistManager.getStatus(wrapper) != PlaylistStatus.EXPANDING) {
            expanding = false;
        } else {
            expanding = true;
        }
        return expanding;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // Requires a non-null playlist and a non-empty filename; any other input falls through to
        // ERROR_SAVING and an error broadcast.
        if ((playlist != null) && ((filename != null) && (!"".equals(filename)))) {
            this.setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist being written, and it is kept in the field so cancel
            // paths can see it.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    this.sendPlaylistSaved(filename);
                    // An early return on success means the error lines below run only after
                    // invalid input or an IOException.
                    return;
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.sendError(filename, null);
        return;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus current = Audio623106_PlaylistManager.getStatus(wrapper);
        boolean busy;
        // LOADING and EXPANDING both count as busy here; SAVING does not.
        if ((current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING)) {
            busy = true;
        } else {
            busy = false;
        }
        return busy;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus current = Audio623106_PlaylistManager.getStatus(wrapper);
        boolean busy;
        // SAVING and EXPANDING both count as busy here; LOADING does not.
        if ((current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING)) {
            busy = true;
        } else {
            busy = false;
        }
        return busy;
    }

    static Playlist getLastPlaylist()
    {
        return Audio623106_PlaylistManager.lastPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        return;
    }

    @Override
    public void onDestroy()
    {
        // While the status is SAVING the loader is left alone, so a save that is in progress is
        // not marked cancelled when the service is destroyed.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
            this.expander.cancel();
        }
        super.onDestroy();
        return;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Runs on the worker thread; IntentService hands it intents one at a time, in the order
        // they arrived.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev609878.app582424.Audio623106.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is set before the filename is checked, so an empty or absent filename
                // goes from LOADING to ERROR_LOADING.
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME");
                // The 86,400,000 ms (24-hour) default applies only when the extra is absent.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((filename != null) && (!"".equals(filename))) {
                    Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load returns: the service-wide flag, the
                    // loader, or a cancelled expander from this instance turns the result into
                    // CANCELLED_LOADING, even if a playlist was read.
                    if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled()))) {
                        if ((this.expander == null) || (!this.expander.isCancelled())) {
                            if (playlist != null) {
                                if (playlist != null) {
                                    Intent loadedIntent = new Intent();
                                    loadedIntent.setAction("com.mivorio.dev609878.app582424.Audio623106.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    // The last playlist is stored before the broadcast, so a
                                    // receiver that calls getLastPlaylist gets this playlist.
                                    Audio623106_PlaylistManager.setLastPlaylist(playlist);
                                    loadedIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", filename);
                                    loadedIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                    this.broadcastManager.sendBroadcast(loadedIntent);
                                }
                            } else {
                                Intent notLoadedIntent = new Intent();
                                notLoadedIntent.setAction("com.mivorio.dev609878.app582424.Audio623106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Carries NOT_FOUND, STALE or ERROR_LOADING.
                                notLoadedIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS", this.status.name());
                                notLoadedIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", filename);
                                this.broadcastManager.sendBroadcast(notLoadedIntent);
                            }
                        } else {
                            this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                            this.sendError(filename, null);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.sendError(filename, null);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.sendError(filename, null);
                }
            } else {
                if ("com.mivorio.dev609878.app582424.Audio623106.PlaylistManager.action.EXPAND".equals(action)) {
                    // EXPANDING is persisted at once, so isLoadingOrExpanding and
                    // isSavingOrExpanding report busy for the whole expansion.
                    this.setStatus(PlaylistStatus.EXPANDING);
                    Playlist source = Audio623106_PlaylistManager.getLastPlaylist();
                    // Expanding needs a playlist from an earlier load or expand; without one the
                    // result is ERROR_EXPANDING with no id or filename.
                    if (source != null) {
                        String playlistId = source.id;
                        // Callers must supply all four resource ids, because the default 0 is not
                        // a valid resource id for getStringArray.
                        int filesResId = intent.getIntExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILES_RES_ID", 0);
                        int titlesResId = intent.getIntExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TITLES_RES_ID", 0);
                        int descriptionsResId = intent.getIntExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                        int trackTypesResId = intent.getIntExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                        String filename = intent.getStringExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME");
                        boolean saveAfterExpanding;
                        // A null filename passes this check, because "".equals(null) is false, and
                        // savePlaylist then rejects it with ERROR_SAVING.
                        if ((!"".equals(filename)) && (intent.getBooleanExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
                            saveAfterExpanding = true;
                        } else {
                            saveAfterExpanding = false;
                        }
                        Playlist expanded;
                        // A CANCEL that was handled before expansion began stops the request here,
                        // and the error carries the source id.
                        if (this.cancelled) {
                            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            this.sendError(null, source.id);
                            return;
                        } else if (source != null) {
                            Resources resources = this.getResources();
                            if (resources != null) {
                                this.expander = new Playlist.PlaylistExpander(source.id, source.title);
                                if (this.expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // Default artist, album, artwork and genre are copied from the
                                    // source before expand runs.
                                    this.expander.defaultArtist = source.defaultArtist;
                                    this.expander.defaultAlbum = source.defaultAlbum;
                                    this.expander.defaultArtwork = source.defaultArtwork;
                                    this.expander.defaultGenre = source.defaultGenre;
                                    expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
                                } else {
                                    expanded = null;
                                }
                            } else {
                                expanded = null;
                            }
                        } else {
                            expanded = null;
                        }
                        // This check comes after build, so a cancel that arrives during expansion
                        // throws away the finished result.
                        if ((this.expander != null) && (this.expander.isCancelled())) {
                            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            this.sendError(null, playlistId);
                            return;
                        }
                        if (expanded != null) {
                            this.setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the source playlist, and the expanded one
                            // replaces the last playlist just below.
                            AudioService.onPlaylistExpanded(source);
                            if (expanded != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction("com.mivorio.dev609878.app582424.Audio623106.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                Audio623106_PlaylistManager.setLastPlaylist(expanded);
                                expandedIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                                this.broadcastManager.sendBroadcast(expandedIntent);
                            }
                            if (saveAfterExpanding) {
                                // The save runs in the same request, so the status moves EXPANDED,
                                // then SAVING, then SAVED or ERROR_SAVING.
                                this.savePlaylist(expanded, filename);
                            }
                        } else {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.sendError(null, playlistId);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.sendError(null, null);
                    }
                } else {
                    if ("com.mivorio.dev609878.app582424.Audio623106.PlaylistManager.action.SAVE".equals(action)) {
                        this.setStatus(PlaylistStatus.SAVING);
                        // Saves whatever the last playlist is; if none exists, savePlaylist
                        // reports ERROR_SAVING.
                        this.savePlaylist(Audio623106_PlaylistManager.getLastPlaylist(), intent.getStringExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME"));
                    } else {
                        if ("com.mivorio.dev609878.app582424.Audio623106.PlaylistManager.action.CANCEL".equals(action)) {
                            // Cancellation is handled in onStartCommand
                        }
                    }
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so CANCEL acts while the worker is
        // still busy instead of waiting behind the current request.
        if ((intent != null) && ("com.mivorio.dev609878.app582424.Audio623106.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        // CANCEL is still passed on to the superclass, so it is queued and reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }


}
