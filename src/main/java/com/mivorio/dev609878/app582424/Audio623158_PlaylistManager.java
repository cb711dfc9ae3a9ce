/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, choosing the job
 * from the action string of each queued intent and reporting outcomes as local broadcasts. Each
 * step records a PlaylistStatus in a volatile field and in private SharedPreferences, so the
 * static helpers can read progress from other components through a context. The loaded or expanded
 * playlist is kept in a static field that EXPAND works on and SAVE writes out. CANCEL is acted on
 * in onStartCommand on the main thread, which sets a flag and cancels the active loader or
 * expander while onHandleIntent may still be busy with an earlier intent.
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

public class Audio623158_PlaylistManager
    extends IntentService
{
    /**
     * Preference key under which setStatus stores the status name and readStatus reads it back.
     */
    private static final String STATUS_EXTRA = "STATUS";

    /**
     * Static, so it is shared by every instance of this service and outlives a destroyed instance
     * while the process lives; LOAD and EXPAND success replace it, and setCurrentPlaylist lets
     * other code set it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes these fields on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the most recently created loader, whether for loading or saving, so cancellation and
     * onDestroy can reach it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent in onStartCommand and never cleared in the shown code, so it stays
     * true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Obtained in onCreate, which runs before any intent is handled, so every broadcast in
     * onHandleIntent has it available.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio623158_PlaylistManager() 
    {
        super("Audio623158_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service. The max age of 0 switches off the staleness
     * check, because loadPlaylist only tests age when maxAgeMillis is greater than 0.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.mivorio.dev609878.app582424.Audio623158.PlaylistManager.action.LOAD", null, context,
                                   Audio623158_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Returns a playlist only when the loader is neither cancelled nor failed and its age is
     * within the limit; every other path returns null with a status explaining why. Example: with
     * maxAgeMillis 86400000 and a loader timestamp 90000000 ms before NOW, age exceeds the limit,
     * status becomes STALE and null is returned. A cancelled but not failed loader leaves the
     * status as set by the caller.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Captured before load runs, so time spent loading does not count toward the
                // playlist's age.
                final long NOW = System.currentTimeMillis();
                loader.load(this, filename);
        
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    long age = NOW - loader.timestamp;
                    // A negative age, meaning a timestamp later than NOW, is also treated as
                    // stale.
                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis)))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Called on the worker thread, before the caller broadcasts or sets
                        // currentPlaylist.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the same preferences file that saveStatus writes; a missing key gives UNKNOWN. valueOf
     * throws IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev609878.app582424.Audio623158.PlaylistManager", 
                                                               Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(STATUS_EXTRA))
        {
            result = PlaylistStatus.valueOf(prefs.getString(STATUS_EXTRA, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
     }

    /**
     * Common prefix of the action and broadcast names used by this service.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev609878.app582424.Audio623158.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING plus an error
     * broadcast; an IOException falls through to the same ending. Only a successful save returns
     * early with SAVED and a saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist != null) && (filename != null) && 
            !"".equals(filename))
        {        
            setStatus(PlaylistStatus.SAVING);
            
            // Replaces the loader field, so a CANCEL during a save targets the saving loader,
            // while onDestroy leaves it alone because the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory field used by broadcastError and the persisted copy read by
     * readStatus, in that order.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(STATUS_EXTRA, status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev609878.app582424.Audio623158.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);

    }

    private void saveStatus(String extra, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev609878.app582424.Audio623158.PlaylistManager", 
                                                       Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(extra, status.name());
                // commit writes synchronously, so the status is on disk before the worker thread
                // continues to the next step.
                editor.commit();
            }
        }
   }

    /**
     * Send an error broadcast carrying the current status.
     * 
     */
    private void broadcastError(String filename, 
                                String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev609878.app582424.Audio623158.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Takes the status from the field, which is why every caller runs setStatus immediately
        // before this method.
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Treats EXPANDING as a form of loading, so this is true for either state.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) ||
               (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) ||
               (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader that is saving is not cancelled on destroy, so a save in progress is allowed to
     * finish; the expander is cancelled whatever the status.
     */
    @Override
    public void onDestroy()
    {
        // Not currently saving a playlist    
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null)
            {
                if (loader.isPending() || loader.isRunning())
                {
                    // Cancels by assigning the loader's state directly rather than through a
                    // method.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null)
        {
            if (expander.isPending() || expander.isRunning())
            {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * IntentService calls this for one intent at a time on its worker thread, so LOAD, EXPAND and
     * SAVE never overlap within one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        Playlist playlist = null;

        if (intent != null)
        {
            final String ACTION = intent.getAction();

            // Loading a playlist
            if ("com.mivorio.dev609878.app582424.Audio623158.PlaylistManager.action.LOAD".equals(ACTION)) 
            {
                // Set before the filename is checked, so an empty or missing filename shows
                // LOADING briefly and then ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String FILENAME = intent.getStringExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME");
                // Without the extra, the limit defaults to 86400000 ms; intents from
                // createLoadIntent always carry 0 instead.
                final long MAX_AGE = intent.getLongExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((FILENAME != null) && !("".equals(FILENAME)))
                {
                    playlist = loadPlaylist(FILENAME, MAX_AGE);
                    // Any of three cancellation sources turns the outcome into CANCELLED_LOADING,
                    // overriding whatever status loadPlaylist recorded.
                    if (!cancelled && 
                        ((loader == null) || !loader.isCancelled()) && 
                        ((expander == null) || !expander.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            // Set as current playlist
                            if (playlist != null)
                            {
                                Intent result = new Intent();
                                result.setAction("com.mivorio.dev609878.app582424.Audio623158.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                result.addCategory(Intent.CATEGORY_DEFAULT);
                                // Assigned before the broadcast is sent, so receivers that call
                                // getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                result.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", FILENAME);
                                result.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(result);
                            }
                        }
                        else
                        {
                            Intent result = new Intent();
                            result.setAction("com.mivorio.dev609878.app582424.Audio623158.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing was loaded, for example
                            // STALE, NOT_FOUND or ERROR_LOADING.
                            result.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS", status.name());
                            result.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", FILENAME);
                            broadcastManager.sendBroadcast(result);
                        }
                        
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(FILENAME, null);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(FILENAME, null);
                }
            }
            // Expanding
            else if ("com.mivorio.dev609878.app582424.Audio623158.PlaylistManager.action.EXPAND".equals(ACTION))
            {
                // EXPAND works on the static current playlist, not on playlist data in the intent.
                setStatus(PlaylistStatus.EXPANDING);

                // Get the current playlist
                final Playlist current = getCurrentPlaylist();
                playlist = current;
                // The id is captured before playlist is replaced by the expanded copy, so error
                // broadcasts name the original playlist.
                String playlistId = playlist != null ? playlist.id : null;
                // Expand
                if (playlist != null)
                {
                    final int FILES_ID = intent.getIntExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int TITLES_ID = intent.getIntExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int DESCRIPTIONS_ID = intent.getIntExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int TRACKTYPES_ID = intent.getIntExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String FILENAME = intent.getStringExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME");
                    // A missing filename passes the empty-string test, since "".equals(null) is
                    // false, so saving is attempted and savePlaylist then ends in ERROR_SAVING.
                    final boolean SAVE_AFTER_EXPANDING = !"".equals(FILENAME) && 
                                   intent.getBooleanExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // The flag is checked only before expansion starts; a cancel that arrives
                    // during expansion is seen through expander.isCancelled below.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // The expander is seeded with the current playlist's id, title and
                            // metadata, and build produces a new Playlist rather than changing the
                            // current one.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null)
                            {
                                String[] files = resources.getStringArray(FILES_ID);                        
                                String[] titles = resources.getStringArray(TITLES_ID);                        
                                String[] descriptions = resources.getStringArray(DESCRIPTIONS_ID);                        
                                String[] tracktypes = resources.getStringArray(TRACKTYPES_ID);
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;

                                expander.category = playlist.category;
                                playlist = expander.expand(files, titles, descriptions, tracktypes).build();
                            }
                            else
                            {
                                playlist = null;
                            }
                        }
                        else
                        {
                            playlist = null;
                        }
                    }

                    // Cancellation indication
                    if ((expander != null) && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    // Successfully expanded
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify the service with the playlist that was expanded
                        AudioService.onPlaylistExpanded(current);

                        if (playlist != null)
                        {
                            // Set as current playlist
                            Intent result = new Intent();
                            result.setAction("com.mivorio.dev609878.app582424.Audio623158.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            result.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(result);
                        }

                        // Should also save after expanded?
                        if (SAVE_AFTER_EXPANDING)
                        {
                            // savePlaylist moves the status on to SAVING and then SAVED or
                            // ERROR_SAVING, so EXPANDED is not the final recorded status.
                            savePlaylist(playlist, FILENAME);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // No current playlist exists, so there is no id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            // Saving a playlist
            else if ("com.mivorio.dev609878.app582424.Audio623158.PlaylistManager.action.SAVE".equals(ACTION))
            {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME");
                // Saves whatever the static current playlist is; if none is set, savePlaylist ends
                // in ERROR_SAVING.
                savePlaylist(Audio623158_PlaylistManager.currentPlaylist, filename);
            }
            // Cancel a process
            else if ("com.mivorio.dev609878.app582424.Audio623158.PlaylistManager.action.CANCEL".equals(ACTION))
            {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as soon as an intent arrives, before it is queued, which lets CANCEL
     * reach a loader or expander while onHandleIntent is still working on an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            // Cancel a process
            final String ACTION = intent.getAction();
            if ("com.mivorio.dev609878.app582424.Audio623158.PlaylistManager.action.CANCEL".equals(ACTION))
            {
                cancelled = true;
                
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                
                if (expander != null)
                {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the cancellation checks
                // for the loader and expander.
                stopSelf();
            }
        }
        // The superclass queues every intent for onHandleIntent, CANCEL included, where that
        // action does nothing further.
        return super.onStartCommand(intent, flags, startId);
    }
}
