/*
 * Runs playlist work on one background worker, taking LOAD, EXPAND, SAVE and CANCEL intents one at
 * a time and reporting each outcome as a local broadcast. Progress is kept in a volatile status
 * field and also written to SharedPreferences under "STATUS", so the static isLoading, isExpanding
 * and isSaving checks can read it from any ContextWrapper. The last loaded or expanded playlist
 * lives in a static field: LOAD and EXPAND replace it, while EXPAND and SAVE read it. CANCEL is
 * acted on in onStartCommand on the main thread, before the intent is queued, by setting a flag
 * and cancelling the current loader and expander. Failures share one ERROR broadcast that carries
 * the current status name, plus a filename or playlist id when known.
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

/**
 * {@link IntentService} that loads, expands and saves playlists on a worker thread
 * and reports the results through local broadcasts.
 */
public class Audio623116_PlaylistManager extends IntentService {

    /**
     * Created in onCreate; every broadcast goes through it, so it must exist before onHandleIntent
     * runs.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel this loader
     * while the worker thread is using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent in onStartCommand, then checked on the worker thread by LOAD after
     * loading and by EXPAND before expanding.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status; setStatus keeps it in step with the stored one, and error
     * broadcasts read it, so the status must be set before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so it outlives a single service instance and can be reached through
     * getCurrentPlaylist without binding to the service.
     */
    private static Playlist currentPlaylist = null;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Counts EXPANDING as loading as well.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Counts EXPANDING as saving too, because an expand can finish with a save in the same intent.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Saves only when both the playlist and filename are non-null and the filename is non-empty;
     * on success it broadcasts PLAYLIST_SAVED with the filename. If either argument is invalid or
     * the write throws IOException, action stays null, so the status becomes ERROR_SAVING and an
     * error broadcast is sent instead.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        String action = null;
        if (playlist != null && filename != null && !"".equals(filename)) {
            // set the status
            setStatus(PlaylistStatus.SAVING);

            // perform the save
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(Audio623116_PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);
                action = "com.mivorio.dev609878.app582424.Audio623116.PlaylistManager.broadcast.PLAYLIST_SAVED";
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        // broadcast whether we finished or errored while saving
        if (action == null) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            Intent intent = new Intent();
            intent.setAction(action);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", filename);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Returns UNKNOWN when the key is absent. A stored string that is not an enum constant name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.mivorio.dev609878.app582424.Audio623116.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * commit writes synchronously, so the stored status is updated before the caller goes on to
     * broadcast.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev609878.app582424.Audio623116.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from this.status, so the broadcast reports whatever setStatus last
     * wrote.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev609878.app582424.Audio623116.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * The name passed to the superclass becomes the name of the worker thread.
     */
    public Audio623116_PlaylistManager() {
        super("Audio623116_PlaylistManager");
    }

    /**
     * Returns an Intent to load a playlist
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A maximum age of 0 turns off the age check, because loadPlaylist compares ages only when
        // maxAgeMillis is greater than 0.
        Intent intent = new Intent("com.mivorio.dev609878.app582424.Audio623116.PlaylistManager.action.LOAD", null, context, Audio623116_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // pass 0 so it always load it
        return intent;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev609878.app582424.Audio623116.PlaylistManager.";
    }

    /**
     * Returns null when the file is stale, missing, failed, unreadable or the loader was
     * cancelled, and sets the matching status on each path except cancellation. For example, with
     * maxAgeMillis = 86,400,000 and a file timestamp 90,000,000 ms before now, the age exceeds the
     * limit, so the result is STALE with no playlist. A timestamp later than now gives a negative
     * age, which also counts as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the time spent reading the file does not count toward
                // the file's age.
                long now = System.currentTimeMillis();
                loader.load(Audio623116_PlaylistManager.this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // check file age against maxAgeMillis
                    long disk_loadedAt = loader.timestamp;
                    long age = now - disk_loadedAt;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // successfully loaded playlist from the file
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent broadcasts
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While a save is in progress the loader is left running so the file write can finish;
     * otherwise a pending or running loader is marked cancelled. A pending or running expander is
     * always cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev609878.app582424.Audio623116.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME");
                // If the extra is missing, the limit defaults to 86,400,000 ms, which is one day.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
                if (filename == null || "".equals(filename)) {
                    // no filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loading and wins over the result: if the flag,
                    // the loader or an earlier expander is cancelled, a loaded playlist is
                    // discarded and CANCELLED_LOADING is reported.
                    if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
                        if (playlist != null) {
                            // broadcast that playlist is loaded
                            if (playlist != null) {
                                Intent i = new Intent();
                                i.setAction("com.mivorio.dev609878.app582424.Audio623116.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced only on a successful,
                                // uncancelled load.
                                currentPlaylist = playlist;
                                i.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", filename);
                                i.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcaster.sendBroadcast(i);
                            }
                        } else {
                            // broadcast that playlist is not loaded
                            Intent i = new Intent();
                            i.setAction("com.mivorio.dev609878.app582424.Audio623116.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status is STALE, NOT_FOUND or ERROR_LOADING, set by
                            // loadPlaylist, so receivers can tell why no playlist came back.
                            i.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS", this.status.name());
                            i.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", filename);
                            broadcaster.sendBroadcast(i);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if ("com.mivorio.dev609878.app582424.Audio623116.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                Playlist newPlaylist = null;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Each of the four resource ids falls back to 0 when its extra is absent.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME");
                    // An empty filename turns off the follow-up save. A null filename passes this
                    // check, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!("".equals(filename))
                            && intent.getBooleanExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    if (cancelled) {
                        newPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes the current playlist's id and title, and the
                            // lines below copy its artist, image, album and year, so the expanded
                            // playlist keeps the same identity.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.artist = playlist.artist;
                                expander.imageUrl = playlist.imageUrl;
                                expander.album = playlist.album;
                                expander.year = playlist.year;
                                // The four arrays are passed together in the same order to expand,
                                // which builds the new playlist from them.
                                newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build(); // playlist is now an expanded version of the current playlist
                            }
                        }
                    }
                    // A cancelled expander wins over any result it produced, giving
                    // CANCELLED_EXPANDING.
                    if (expander == null || !expander.isCancelled()) {
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives playlist, the one read before expanding, while
                            // the broadcast and the shared field use newPlaylist.
                            AudioService.onPlaylistExpanded(playlist);
                            // Now notify any subscribed observers
                            if (newPlaylist != null) {
                                // broadcast that playlist is expanded
                                Intent i = new Intent();
                                i.setAction("com.mivorio.dev609878.app582424.Audio623116.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = newPlaylist;
                                i.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                                broadcaster.sendBroadcast(i);
                            }
                            if (saveAfterExpanding) {
                                // The save runs within the same intent, so the status moves from
                                // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                                savePlaylist(newPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlist.id);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist has been loaded or expanded yet, so there is nothing to expand
                    // and neither a filename nor an id is sent.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev609878.app582424.Audio623116.PlaylistManager.action.SAVE".equals(action)) {
                // Set before savePlaylist runs so that the status reads SAVING even when the
                // arguments are invalid and savePlaylist goes straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME");
                // Saves whichever playlist is current; if none has been loaded, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev609878.app582424.Audio623116.PlaylistManager.action.CANCEL".equals(action)) {
                // do nothing
            }
        }
    }

    /**
     * Runs on the main thread as soon as the intent arrives, so CANCEL takes effect while the
     * worker is still busy instead of waiting in the queue. It marks the loader cancelled, cancels
     * the expander and calls stopSelf, which leads to onDestroy. The intent is still passed to the
     * superclass, which queues it, and onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ("com.mivorio.dev609878.app582424.Audio623116.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
