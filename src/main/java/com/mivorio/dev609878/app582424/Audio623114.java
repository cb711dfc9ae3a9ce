/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, seek, shuffle and repeat
 * controls, and drives a bound AudioService for playback and a bound AudioCacheService for
 * downloads. The playlist is either built directly from resource arrays or, when expandable,
 * loaded, expanded and saved by Audio623114_PlaylistManager, which reports back through local
 * broadcasts to PlaylistManagerReceiver. Broadcasts from the player keep the controls current, and
 * each cache broadcast starts a CacheSyncTask that reconciles cache entry states with the playlist
 * off the UI thread. onStart binds both services and registers the receivers, and onStop undoes
 * this and saves the playlist. Row context menus set ringtones after a permission flow, share,
 * download and show track info through dialogs 2 and 3.
 */
package com.mivorio.dev609878.app582424;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for its own control buttons and as the PlaylistAdapter's
 * context-menu and selection callback. A row long-press therefore reaches onCreateItemContextMenu,
 * and a row tap reaches onTrackSelected.
 */
public class Audio623114 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.PlaylistAdapterCallback
{

    /**
     * Static, so every instance of this activity shares one gate; shouldShowAds asks it with the
     * key "none".
     */
    private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();

    /**
     * Created in onCreate; many methods call recycler.getAdapter() and rely on it being set.
     */
    protected RecyclerView recycler;
    /**
     * Used to scroll to the saved row on refresh and to read the first fully visible row when
     * saving.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Inflated when dialog 2 is first created and kept, so onPrepareDialog can refill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;

    /**
     * Compared with an item's uri in differsFromLastBad; when they match, dialog 3 skips the
     * live-stream info fetch and shows empty info. It is saved and restored under the bundle key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Set from a non -1 background colour in applyColors and painted onto the music controls bar.
     */
    private int accentColor;
    private PendingTask pendingTask;
    /**
     * Request code of the action waiting on a permission answer: 1 ringtone, 2 notification, 3
     * alarm, -1 none. It is reset to -1 after every grant, refusal or cancel.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist row the pending action applies to; -1 when nothing is pending. It is always set and
     * cleared together with pendingRequestCode.
     */
    private int pendingItemIndex = -1;
    /**
     * Looked up lazily by updatePlayPause and onCreate; play and pause are shown alternately.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The activity's own playlist. It can be replaced by the service's instance when both are the
     * same playlist, or by the one the playlist manager loads or expands.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView titleView;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set when the audio connection completes and nulled in onDestroy; nearly every use checks it
     * for null first.
     */
    private AudioService audioService;
    /**
     * Passed to MenuActionHandler.getTitle to build fallback share text when no now-playing text
     * is available.
     */
    int trackIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Toast toast = null;
    /**
     * Full tint for the playback icons and text, recomputed by applyColors(int). The shuffle and
     * repeat indicators use it to show that a mode is on.
     */
    private int iconColor = 0xDFFFFFFF;
    /**
     * Blend of the toolbar theme colour and iconColor, used for the shuffle and repeat indicators
     * when shuffle is sequential or repeat is off.
     */
    private int activeIconColor = 0xDFFFFFFF;
    /**
     * True once onServiceConnected runs; cleared by onServiceDisconnected and by onStop after
     * unbinding.
     */
    private boolean audioBound = false;
    /**
     * Set while a bind request is outstanding, so onStart does not issue a second bindService
     * before the first connection arrives.
     */
    private boolean audioBinding = false;
    /**
     * This flag and the four after it gate which context-menu and options-menu entries are
     * offered.
     */
    private boolean showRingtone = true;
    private boolean showNotification = true;
    private boolean showAlarm = true;
    private boolean showShare = true;
    private boolean showShareMenu = true;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Last text passed to setTitle. Other code compares it with the no_track string to decide
     * whether the title may be replaced, and it is saved across recreation.
     */
    private String statusText;
    /**
     * Flipped on every blink tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the constructing thread's looper, so runnables posted here run on the UI
     * thread; the track-info callbacks use it to reach the dialogs.
     */
    private final Handler handler = new Handler();
    private static boolean initialized = true;
    /**
     * The refresh menu item whose collapsible action view shows progress. It is null before the
     * menu exists or when the refresh item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Records that startRefresh ran before the menu existed, so onCreateOptionsMenu starts the
     * progress once refreshItem is found. It is saved across recreation.
     */
    private boolean progressOnReady;
    /**
     * Decides whether the refresh item stays in the options menu; it becomes true when the
     * playlist is expandable.
     */
    private boolean needRefresh;
    /**
     * Scroll offset of the track info dialog, restored by a posted scrollTo after the description
     * is filled.
     */
    int trackInfoScrollY;
    /**
     * These six strings hold the track info dialog text, so dialog 2 can be rebuilt after
     * recreation from the saved bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info dialog 3 is fetching. It is saved as a Parcelable, so a recreated activity
     * restarts the fetch, and cleared once the result is shown.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * At most one sync runs: each cache broadcast cancels the previous task before starting a new
     * one, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    private int rotation = -1;
    /**
     * Requests playback of track 0 once the playlist and service are both ready; consumed by
     * refreshList or onServiceConnected.
     */
    private boolean needsAutoPlay;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 for none; it takes precedence
     * over needsAutoPlay and is reset to -1 once used.
     */
    private int autoPlayTrack = -1;
    /**
     * True when the resource arrays describe a playlist that must be expanded by the playlist
     * manager rather than built directly; saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Set when the framework retains a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Bound cache service; CacheSyncTask and the download context-menu actions call it directly,
     * and fall back to starting the service with an intent while it is unbound.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    /**
     * True while dialog 2 is showing track info; its OK and cancel handlers clear it, and it is
     * saved so the dialog can be refilled.
     */
    boolean showingTrackInfo;

    @Override
    protected final String getActivityType() {return "Audio";}

    @Override
    protected final String getActivityTitle() {return getString(R.string.Audio623114_activity_title);}

    @Override
    protected final void setContentLayout() {setContentView(R.layout.audio_main);}

    /**
     * Ads are shown only when the shared gate allows them for this activity with the key "none".
     */
    @Override
    protected final boolean shouldShowAds() {return adGate.isAllowed(this, "none");}

    /**
     * A bgColor of -1 keeps the current background; otherwise it becomes the accent colour of the
     * controls bar. fgColor is always forwarded to the single-argument overload, where -1 means
     * derive it from the toolbar theme.
     */
    @Override
    protected final void applyColors(int bgColor, int fgColor)
    {
        if (bgColor != -1)
        {
            accentColor = bgColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(accentColor);
            }
        }

        // Overload resolution picks the private applyColors(int), not this method, so this is not
        // recursive.
        applyColors(fgColor);
    }

    @Override
    public final String[] getActivityClasses() {return getResources().getStringArray(R.array.activity_000_classes);}

    /**
     * Reloads the banner into contentAdLayout after the base class has refreshed its own ads.
     */
    @Override
    public final void refreshAds()
    {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Reconciles each playlist item's cache entry with the cache policy and, when the player is
     * bound, with the playback state. It returns whether any entry changed, so onPostExecute
     * redraws the list only when needed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Must be assigned before execute(); doInBackground reads the activity's playlist and
         * services from the worker thread.
         */
        Audio623114 activity;

        @Override
        protected final Boolean doInBackground(Void... params)
        {
            // Copies the playlist reference once, so a playlist replaced on the UI thread during
            // the loop does not switch lists halfway through.
            Playlist playlist = activity.playlist;
            // Returning false makes onPostExecute skip the redraw.
            if (playlist == null || activity.cacheService == null)
                return false;

            boolean cacheChanged = false;
            // Both policies are read once per run and applied to every item.
            boolean keepCached = CachePolicy.isCacheEnabled();
            boolean autoDownload = CachePolicy.isDownloadAllowed();

            // With a bound player, entries also get PLAYING, STREAMING, PAUSED or STOPPED states;
            // without one, only the marked flag and DOWNLOADED entries are reconciled.
            if (activity.audioService != null)
            {
                boolean isPlayingOurPlaylist = activity.isPlayingThisPlaylist();
                // When the service plays some other playlist, the empty placeholder item is used
                // for comparison instead of the service's current item.
                AudioItem nowPlaying = isPlayingOurPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int count = playlist.size();
                // The loop checks isCancelled on every item. A cancelled task then gets
                // onCancelled instead of onPostExecute, so partial results never redraw the list.
                for (int i = 0 ; i < count && !isCancelled() ; i++)
                {
                    AudioItem audioItem = playlist.getItem(i);
                    if (audioItem == null)
                        continue;

                    String mediaId = audioItem.uri;
                    boolean isNowPlaying = audioItem.isSameAs(nowPlaying);
                    if (activity.cacheService.containsItem(mediaId))
                    {
                        CacheItem item = activity.cacheService.getItem(mediaId);

                        // A marked entry is unmarked when caching is off or its file is missing
                        // from disk.
                        if (item.marked)
                        {
                            if (!keepCached || !activity.isCacheFileThere(item.fileName))
                            {
                                activity.cacheService.setMarked(mediaId, false);
                                cacheChanged = true;
                            }
                        }
                        else if (item.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            if (keepCached && activity.isCacheFileThere(item.fileName))
                            {
                                activity.cacheService.setMarked(mediaId, true);
                            }
                            else
                            {
                                activity.cacheService.setStatus(mediaId, CacheItem.CacheState.NONE);
                            }
                            cacheChanged = true;
                        }

                        // Uses the state of the entry fetched at the top of this iteration.
                        CacheItem.CacheState status = item.state;
                        // Auto-download only starts queued items that are downloadable and are not
                        // live streams.
                        if (autoDownload && status == CacheItem.CacheState.QUEUED)
                        {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                            {
                                activity.cacheService.download(audioItem.uri);
                            }
                        }
                        else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isPlayingOurPlaylist || !isNowPlaying))
                        {
                            activity.cacheService.setStatus(mediaId, CacheItem.CacheState.STOPPED);
                            cacheChanged = true;
                        }

                    }
                    // The current item's state comes from the player even when it has no cache
                    // entry: playing gives STREAMING or PLAYING, paused gives PAUSED, and any
                    // other state leaves it unchanged.
                    if (isPlayingOurPlaylist && isNowPlaying)
                    {
                        if (activity.audioService.isPlaying())
                        {
                            activity.cacheService.setStatus(mediaId, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            cacheChanged = true;
                        }
                        else if (activity.audioService.isPaused())
                        {
                            activity.cacheService.setStatus(mediaId, CacheItem.CacheState.PAUSED);
                            cacheChanged = true;
                        }
                    }
                }
            }
            else
            {
                // Same marking rules as above, without any playback-state updates.
                int count = playlist.size();
                for (int i = 0 ; i < count && !isCancelled() ; i++)
                {
                    AudioItem audioItem = playlist.getItem(i);
                    if (audioItem == null)
                        continue;

                    String mediaId = audioItem.uri;
                    if (activity.cacheService.containsItem(mediaId))
                    {
                        CacheItem item = activity.cacheService.getItem(mediaId);

                        if (item.marked)
                        {
                            if (!keepCached || !activity.isCacheFileThere(item.fileName))
                            {
                                activity.cacheService.setMarked(mediaId, false);
                                cacheChanged = true;
                            }
                        }
                        else if (item.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            if (keepCached && activity.isCacheFileThere(item.fileName))
                            {
                                activity.cacheService.setMarked(mediaId, true);
                            }
                            else
                            {
                                activity.cacheService.setStatus(mediaId, CacheItem.CacheState.NONE);
                            }

                            cacheChanged = true;
                        }
                    }
                }
            }

            return cacheChanged;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Redraws every row only when the background pass reported a change and the list still
         * exists.
         */
        @Override
        protected final void onPostExecute(final Boolean result)
        {
            if (!isCancelled())
            {
                if (result && activity.recycler != null)
                {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }


    }

    /**
     * On connect, either hands this playlist to a service that has none, or adopts the service's
     * instance when it is the same playlist, so both share one current index. Any pending
     * auto-play runs afterwards.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder wraps a reference to the service; get() can yield null, so later steps
            // test audioService before use.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            Audio623114.this.audioBound = true;
            // Runs before the playlist reconciliation below, so the controls first reflect
            // whatever the service already holds.
            Audio623114.this.updateControls();

            // If playing and paused, make the current time blink
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist playlistFromService = audioService.getPlaylist();
                // An empty service gets our playlist, with start position 0 and auto-resume off.
                if (playlistFromService == null || playlistFromService.size() == 0)
                {
                    // Service doesn't have a playlist, give it ours
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSamePlaylist(playlistFromService))
                {
                    playlist = playlistFromService;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(playlist);
                    }
                }

                // A specific track wins over the generic request; for example, autoPlayTrack 3
                // plays row 3, then resets to -1 and clears needsAutoPlay so neither request fires
                // twice.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsAutoPlay = false;
                }
                else if (needsAutoPlay)
                {
                    playTrack(0);
                    needsAutoPlay = false;
                }

            }

            Audio623114.this.updateModeIcons();
        }

        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className) {audioBound = false;}

    };

    /**
     * On connect, selects the cache data file and merges this activity's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            Audio623114.this.cacheBound = true;
            // The switch must come first, so the merge lands in "audio_cache.dat" rather than
            // whichever file was active before.
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeCache("Audio623114_cache.dat");
        }

        // Drops the pending task along with the bound flag, since it cannot run without the
        // service.
        @Override
        public final void onServiceDisconnected(ComponentName className) {cacheBound = false; pendingTask = null;}

    };

    // Toggles the current time on and off while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {

        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }

    });

    /**
     * Updates the seek bar and time label from the service, then re-posts itself every 1000 ms for
     * as long as the service reports playing, so the loop ends on pause or stop.
     */
    private Runnable progressRunnable = new Runnable()
    {

        @Override
        public final void run()
        {
            if (audioService != null && seekBar != null)
            {
                int pos = audioService.getCurrentPosition();
                // A position of -1 means the player has no position to report; the label then
                // shows "0:00".
                if (pos != -1)
                {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
                else
                {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressRunnable, 1000);
                }

            }
        }
    };



    /**
     * Expanding the refresh item's action view shows progress. Before the menu exists,
     * progressOnReady records the request so onCreateOptionsMenu can start it later.
     */
    private void startRefresh()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressOnReady = false;
        }
        else
        {
            progressOnReady = true;
        }
    }

    /**
     * Also clears progressOnReady, so a menu created later does not start progress again.
     */
    private void stopRefresh()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressOnReady = false;
    }

    /**
     * Brings the seek bar, time labels, title and play/pause buttons in line with the service. It
     * re-finds the seek bar on each call because onStop nulls the cached reference.
     */
    private void updateControls()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar == null)
            return;

        // When there is no service, or it is playing a different playlist, the controls are reset
        // to an idle "no track" state and the rows are redrawn.
        if (audioService == null || !isPlayingThisPlaylist())
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPause(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }

        else
        {
            seekBar.setEnabled(true);

            // The seek bar's max becomes the track duration, so progress values and positions
            // share the same units.
            if (audioService.isPrepared())
            {
                int duration = audioService.getDuration();
                seekBar.setMax(duration);

                // The title is replaced only when none is set or it still shows no_track, so newer
                // text from a broadcast is not overwritten; playTrack nulls titleView to force
                // this.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTitle(audioService.getNowPlayingText());

                int position = audioService.getCurrentPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int length = audioService.getDuration();
                if (length != -1)
                {
                    setTotalTime(TimeFormatter.format(length));
                }
                else
                {
                    setTotalTime("0:00");
                }
                // Starts the one-second progress loop; progressRunnable keeps re-posting itself
                // while playing.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressRunnable, 1000);
                }

            }
            else
            {
                seekBar.setProgress(0);
            }

            // The listener is reinstalled on every call. Only user drags act, seeking only when
            // the service plays this playlist, while the time label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {

                @Override
                public final void onStopTrackingTouch(final SeekBar seekBar) {/* Empty */}

                @Override
                public final  void onStartTrackingTouch(final SeekBar seekBar) {/* Empty */}

                @Override
                public final  void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
                {
                    if (fromUser && audioService != null)
                    {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

            });

            boolean isPlaying = audioService.isPlaying();
            updatePlayPause(isPlaying);
        }

    }

    /**
     * The icons come from currentShuffleMode and currentRepeatMode, which prefer the saved
     * preferences over the playlist or service values.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(currentShuffleMode());
        updateRepeatIcon(currentRepeatMode());
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service. If the service holds a different
     * playlist, it returns without changing it. Otherwise it carries the service's current track
     * into the new list, copies the player state across and installs the new playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService == null || newPlaylist == null)
            return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            Playlist.prepare();
            // The index carry-over is skipped when the service still holds exactly our previous
            // playlist; state is copied and the new list is installed either way.
            if (!servicePlaylist.isIdenticalTo(playlist))
            {
                if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    return;

                // Keep the track the service is on selected in the new playlist
                int index = servicePlaylist.getCurrentIndex();
                // The service playlist's index is trusted only if the item at that index is the
                // service's current item. Otherwise the current item is looked up in the new list,
                // first by item and then by uri; for example, a track moved from row 5 to row 2
                // resolves to 2.
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1)
                        {
                            index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    }
                    else
                    {
                        index = -1;
                    }
                }

                // An index of -1 or out of range leaves the new playlist's own current index
                // unchanged.
                if (newPlaylist.isValidIndex(index))
                {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            newPlaylist.playerState = audioService.getState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    /**
     * The playlist is passed through a static setter before the SAVE intent starts the manager, so
     * the service finds it when it handles the action.
     */
    private void saveLastPlaylist()
    {
        Intent pmIntent = new Intent("com.mivorio.dev609878.app582424.Audio623114.PlaylistManager.action.SAVE", null, this, Audio623114_PlaylistManager.class);
        pmIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", "Audio623114_playlist.json");
        Audio623114_PlaylistManager.setCurrentPlaylist(playlist);
        startService(pmIntent);
    }

    private void stopBlink()
    {
        // Make sure the current time is visible, in case it blinked off
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the share text "title (album, artist, year)", skipping empty parts and omitting the
     * parentheses when all three are empty; URL items get the uri appended. Example: title "A",
     * artist "B", year "" gives "A (B)". Without a title it falls back to the uri, and the result
     * is always wrapped in listening_to.
     */
    private String nowPlayingText(AudioItem item)
    {
        String nowPlaying = "";

        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear)
                {
                    String db = title + " (";
                    if (hasAlbum)
                    {
                        db += album;
                        if (hasArtist)
                        {
                            db += ", " + artist;
                        }
                        if (hasYear)
                        {
                            db += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        db += artist;
                        if (hasYear)
                        {
                            db += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        db += year;
                    }
                    db += ")";
                    title = db;
                }

                // The uri is separated by one space, and only when text precedes it.
                if (item.isUrl())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.uri;
                }

                nowPlaying = title;
            }
            else
            {
                String stationId = item.uri;
                if (stationId != null && stationId.length() > 0)
                {
                    nowPlaying = item.uri;
                }
            }

        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing maxAge in milliseconds;
     * the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent pmIntent = new Intent("com.mivorio.dev609878.app582424.Audio623114.PlaylistManager.action.LOAD", null, this, Audio623114_PlaylistManager.class);
        pmIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", "Audio623114_playlist.json");
        pmIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(pmIntent);
    }

    /**
     * Clears the fetch state at once, so a save taken now does not restart the fetch, then posts
     * the dialog work to the UI thread. There it removes progress dialog 3, fills the track info
     * fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata)
    {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    Audio623114.this.removeDialog(3);

                    String scInfo = "";
                    // The empty() result is compared by reference, as a sentinel for no stream
                    // metadata.
                    if (metadata != null && metadata != ShoutcastInfo.empty())
                    {
                        String eol = System.getProperty("line.separator");

                        // When the stream reports a song title, it appears two line breaks below
                        // the item title.
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + eol + eol + metadata.getSongTitle() : item.title;

                        // Five lines follow: online or offline status, current and unique
                        // listeners, peak listeners, max listeners and bitrate.
                        scInfo =
                                getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                                        getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + eol +
                                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol +
                                        getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol +
                                        getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = scInfo;
                    // Artist, album and year are blanked here, so onPrepareDialog hides those
                    // sections for this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    Audio623114.this.showDialog(2);
                    Audio623114.this.differsFromLastBad(item.uri);
                }

            });
        }

    }

    /**
     * Sequential mode resets the drawable and tints it with the dimmer activeIconColor; shuffle
     * tints it with the full iconColor. Any other value is treated like sequential.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleButton == null)
            return;

        switch (mode)
        {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                shuffleButton.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;

            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
        }

    }

    /**
     * Applies the mode to our playlist, shuffling it for SHUFFLE, and then to the service's
     * playlist. It then repaints the icon, persists the mode under "PLAYLIST_MODE" and shows the
     * optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {

        Playlist theirPlaylist = null;
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        if (audioService != null)
        {
            theirPlaylist = audioService.getPlaylist();
        }

        if (theirPlaylist != null)
        {
            theirPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list is shuffled only when ours is absent or the two orders
                // differ, so a list that already matches ours is not reshuffled.
                if (playlist == null || !theirPlaylist.hasSameOrder(playlist)) {
                    theirPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = prefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // The enum name is stored, and savedShuffleMode turns it back with valueOf.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }


    }

    /**
     * OFF and unknown values use the plain repeat icon in the dimmer activeIconColor; ONE_TRACK
     * switches to the repeat-one icon and ALL_TRACKS keeps the plain icon, both in the full
     * iconColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {

        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon == null)
            return;

        switch (mode)
        {
            case OFF:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIcon.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(ThemeUtils.resolveColor(Audio623114.this, R.attr.colorPrimary));
                repeatIcon.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Applies the mode to the service and our playlist, repaints the icon, persists it under
     * "REPEAT_MODE" and shows the optional toast; each step is skipped when its target is missing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {

        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = prefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }

    }


    /**
     * OK and Cancel share one listener, which must tell them apart by its which argument; the
     * cancel listener covers back or outside dismissal.
     */
    private void showConfirm(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClick)
            .setNegativeButton(android.R.string.cancel, onClick)
            .setOnCancelListener(onCancel)
            .create()
            .show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the player is playing and
     * the playlist it plays is ours, so playback of another playlist leaves play visible.
     */
    private void updatePlayPause(boolean playerIsPlaying)
    {

        // Only change play/pause button if player service is playing AND it is playing OUR playlist

        boolean isPlaying = playerIsPlaying && isPlayingThisPlaylist();

        // Play button

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {

            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }

        }

        // Pause button

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {

            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }

        }

    }

    /**
     * False for a null or empty name or an unbound cache service; otherwise the name is resolved
     * by the cache service and checked on disk.
     */
    private boolean isCacheFileThere(String path)
    {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * False for a null path, so a missing uri never triggers a live-stream fetch.
     */
    private boolean differsFromLastBad(String path)
    {
        return path != null && !path.equals(lastBadHtml);
    }

    /**
     * Runs ringtone action type 1, 2 or 3 once storage write permission is granted. It records the
     * request so the permission callback can finish it, shows a rationale first when Android asks
     * for one, and uses the type as the request code.
     */
    private void setAsWithPermission(int type, int index)
    {
        pendingRequestCode = type;
        pendingItemIndex = index;
        final int p = type;
        int perm = android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (perm != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirm(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which)
                        {

                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode still equals the type, so
                                // onRequestPermissionsResult can map the answer back to the
                                // action.
                                ActivityCompat.requestPermissions(Audio623114.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;

                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface)
                    {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }

                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
            return;
        }
        // Maps the menu type to RingtoneManager constants: 1 is TYPE_RINGTONE, 2 is
        // TYPE_NOTIFICATION and 3 becomes 4, TYPE_ALARM. For example, an alarm request on row 7
        // calls setAsRingtone(7, 4).
        switch (p)
        {
            case 1:
                setAsRingtone(index, 1);
                break;
            case 2:
                setAsRingtone(index, 2);
                break;
            case 3:
                setAsRingtone(index, 4);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Reuses a single Toast, so a quick second message replaces the first instead of queueing
     * behind it; empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Below Android M the write-settings check always passes; from M on it depends on
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Stores the pending action, then asks the user to open the system write-settings screen for
     * this package. onActivityResult with request code 50 resumes the action afterwards.
     */
    private void requestWriteSettings(int requestCode, int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showConfirm(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(android.net.Uri.parse("package:com.mivorio.dev609878.app582424"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;

                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface)
                    {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }

                }
        );
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }

    }

    /**
     * With -1 the icon colour becomes the contrast colour of the toolbar theme; if the theme
     * attribute cannot be resolved, the previous iconColor stays. activeIconColor blends the theme
     * colour with iconColor, or equals it when there is no theme. The controls are then tinted.
     */
    private void applyColors(int iconColor)
    {

        if (iconColor == -1)
        {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
            {
                this.iconColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, toolbarThemeId));
            }
        }
        else
        {
            this.iconColor = iconColor;
        }

        this.activeIconColor = this.iconColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            this.activeIconColor = ThemeUtils.blendColors(ThemeUtils.getThemeColor(this, toolbarThemeId), this.iconColor);
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null)
        {
            playIcon.setColorFilter(this.iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null)
        {
            pauseIcon.setColorFilter(this.iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(this.iconColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(this.iconColor);
        }

        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null)
        {
            prevIcon.setColorFilter(this.iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null)
        {
            nextIcon.setColorFilter(this.iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat get the dimmer colour here; updateShuffleIcon and updateRepeatIcon
        // repaint them to match the current mode.
        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setColorFilter(this.activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            repeatIcon.setColorFilter(this.activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(this.iconColor);
        }

    }

    /**
     * Performs the checks in order: external storage mounted, playlist present, valid row, not a
     * live stream, and telephony for ringtones. It then starts SetRingtoneService with the item,
     * the playlist folder and the type, and each failed check shows a long toast instead.
     */
    private void setAsRingtone(int itemIndex, int ringtoneType)
    {

        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(itemIndex))
            {
                audioItem = playlist.getItem(itemIndex);
            }

            if (audioItem != null)
            {
                if (audioItem.type.isLiveStream())
                {
                    Toast.makeText(Audio623114.this, getString(R.string.unable_to_set_live_stream, typeName(ringtoneType)), Toast.LENGTH_LONG).show();
                }
                else
                {
                    boolean hasPhone = hasPhoneService();
                    // Only TYPE_RINGTONE needs a phone; notification and alarm sounds are still
                    // allowed on devices without telephony.
                    if (!hasPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(Audio623114.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }

        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone; only an explicit PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }

    }

    /**
     * Selects the row in our playlist, hands the playlist to the service and starts it with a play
     * intent carrying TRACK_INDEX. The item is read from the adapter, so nothing happens without
     * an adapter or a bound service.
     */
    private void playTrack(int itemIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(itemIndex);
        }

        RecyclerView.Adapter adapter = recycler.getAdapter();

        AudioItem audioItem = null;
        if (adapter != null)
        {
            audioItem = ((PlaylistAdapter)adapter).getItem(itemIndex);
        }

        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX", itemIndex);
            startService(intent);

            // Nulling titleView makes the next updateControls replace the title with the service's
            // now-playing text.
            titleView = null;

            // Binds with the same play intent when not yet bound; otherwise the controls are
            // refreshed at once.
            if (!audioBound)
            {
                audioBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateControls();
            }

        }

    }

    /**
     * Records the text in statusText even when the title view cannot be found, because later
     * comparisons and state saving use that field.
     */
    private void setTitle(String text)
    {
        statusText = text;
        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(text);
        }

    }

    /**
     * Accepts only the three RingtoneManager type constants, and any other value throws
     * IllegalArgumentException; the callers in this class pass 1, 2 or 4.
     */
    private String typeName(int ringtoneType)
    {
        int nameId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameId);
    }

    private static String eventName() {return "Audio".toLowerCase() + "_event";}

    /**
     * Builds an empty playlist shell carrying the id, current modes and owner class, and hands it
     * to the manager before the EXPAND intent. The track resource arrays are attached, along with
     * a request to save the result. Progress is shown until PLAYLIST_EXPANDED or an expansion
     * error arrives.
     */
    private void expandPlaylist()
    {
        Intent pmIntent = new Intent("com.mivorio.dev609878.app582424.Audio623114.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio623114_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio623114/playlist_582424_609878_623114";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = currentShuffleMode();
        playlistExpander.repeatMode = currentRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();

        Audio623114_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        pmIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILES_RES_ID", R.array.Audio623114_track_files);
        pmIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio623114_track_titles);
        pmIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio623114_track_descriptions);
        pmIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio623114_track_types);

        pmIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", "Audio623114_playlist.json");
        pmIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(pmIntent);

        startRefresh();
    }

    /**
     * Group ids 1–4, 6, 11–13 and 19 match the cases in onContextItemSelected. The item id carries the row
     * position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {

        // An invalid row produces an empty menu, with no header and no items.
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem audioItem = playlist.getItem(position);

        if (audioItem != null)
        {
            menu.setHeaderTitle(audioItem.title);

            menu.add(6, position, 0, R.string.audio_context_menu_track_info);

        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // The ringtone entry also requires telephony, matching the check setAsRingtone makes
        // later.
        if (showRingtone && hasPhoneService())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        if (showNotification)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (showAlarm)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

        if (showShare)
            menu.add(4, position, 0, R.string.audio_context_menu_share);

        // All four download entries appear together, and only for downloadable items.
        if (audioItem != null && audioItem.isDownloadable())
        {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }

    }

    @Override
    public final void onTrackSelected(int position)
    {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position < 0)
            return;

        playTrack(position);

        eventName();
        getString(R.string.Audio623114_activity_title);
    }

    /**
     * Creates the adapter with the row layout on first use, or points the existing adapter at the
     * current playlist, then restores the saved scroll row. Auto-play runs only when the service
     * is stopped, or paused on another playlist; either way the auto-play request is consumed.
     */
    private void refreshList()
    {
        if (recycler == null)
            return;

        if (recycler.getAdapter() == null)
        {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio623114));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play does not interrupt something already playing or paused on this
                // playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                needsAutoPlay = false;
            }
            else if (needsAutoPlay)
            {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist))
                {
                    playTrack(0);
                }
                needsAutoPlay = false;
            }
        }

    }

    /**
     * Named preferences file holding the shuffle and repeat modes; it is separate from the
     * activity-private getPreferences file used for the list position.
     */
    private SharedPreferences prefs()
    {
        return getSharedPreferences("com.mivorio.dev609878.app582424.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved preference wins. Because savedRepeatMode defaults to OFF whenever preferences
     * exist, the playlist and service fallbacks only matter when prefs() returns null.
     */
    private Playlist.RepeatMode currentRepeatMode()
    {

        Playlist.RepeatMode mode = savedRepeatMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same precedence as currentRepeatMode: the saved preference first, defaulting to SEQUENTIAL,
     * then the playlist, then the service.
     */
    private Playlist.ShuffleMode currentShuffleMode()
    {
        Playlist.ShuffleMode mode = savedShuffleMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string does not name a RepeatMode
     * constant.
     */
    private Playlist.RepeatMode savedRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = prefs();
        if (prefs != null)
        {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * Reads the same "PLAYLIST_MODE" key that setShuffleMode writes; valueOf throws on a name that
     * is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode savedShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = prefs();
        if (prefs != null)
        {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when nothing was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the top fully visible row in the activity-private preferences, together with the
     * playlist's player state and current track when a playlist exists.
     */
    private void saveListPosition()
    {

        if (layoutManager != null)
        {
            // NO_POSITION means no row is fully visible, for example with an empty list, and is
            // stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }

        }
    }

    /**
     * False when either side is missing; otherwise it depends on Playlist.isSamePlaylist, not on
     * object identity.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }


    /**
     * Request code 50 is the return from the write-settings screen. If writing is still not
     * allowed the pending action is dropped; otherwise it resumes through setAsWithPermission,
     * which may still ask for storage permission. Every result is forwarded to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {

            case 50:

                if (!canWriteSettings())
                {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                else if (pendingRequestCode != -1 && pendingItemIndex != -1)
                {
                    setAsWithPermission(pendingRequestCode, pendingItemIndex);
                }

                break;

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play restarts the service on the playlist's current index, or 0
     * without a playlist. Prev and next go to the service only when it plays this playlist, and
     * otherwise just move the local selection. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS.
     */
    @Override
    public void onClick(View view)
    {
        Intent intent;

        if (view == null)
            return;

        switch (view.getId())
        {

            case R.id.play:
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventName();
                    getString(R.string.Audio623114_activity_title);
                }
                break;

            case R.id.pause:
                if (audioService != null)
                {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:
                // Without the service on this playlist, prev and next only move the highlighted
                // row; nothing starts playing.
                if (isPlayingThisPlaylist())
                {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                if (isPlayingThisPlaylist())
                {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.indicator_shuffle:
            {
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat:
            {

                String message;
                Playlist.RepeatMode nextMode;

                // Cycle example: OFF becomes ONE_TRACK with the "repeating current song" toast,
                // and ALL_TRACKS wraps back to OFF.
                switch (currentRepeatMode())
                {
                    case OFF:
                        nextMode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(nextMode, message);
                        break;
                    case ONE_TRACK:
                        nextMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(nextMode, message);

                        break;
                    case ALL_TRACKS:
                        nextMode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(nextMode, message);

                        break;
                }

                break;
            }
        }
    }

    /**
     * The item id is the playlist row and the group id selects the action. Handled groups return
     * true, and anything else, including an id of -1, goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {

        Intent intent;

        int menuIndex = item.getItemId();
        if (menuIndex == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId())
        {

            // With write-settings access the flow moves on to the storage-permission step;
            // otherwise write settings are requested first. Both paths remember the row for later.
            case 1: // Ringtone
                if (showRingtone)
                {
                    if (canWriteSettings())
                    {
                        setAsWithPermission(1, menuIndex);
                    }
                    else
                    {
                        requestWriteSettings(1, menuIndex);
                    }
                }
                break;

            case 2: // Notification
                if (showNotification)
                {
                    if (canWriteSettings())
                    {
                        setAsWithPermission(2, menuIndex);
                    }
                    else
                    {
                        requestWriteSettings(2, menuIndex);
                    }
                }
                break;

            case 3: // Alarm
                if (showAlarm)
                {
                    if (canWriteSettings())
                    {
                        setAsWithPermission(3, menuIndex);
                    }
                    else
                    {
                        requestWriteSettings(3, menuIndex);
                    }
                }
                break;

            case 4: // Share...

                if (showShare)
                {
                    intent = null;

                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(menuIndex);
                        if (audioItem != null)
                        {
                            // Shares the selected row's text rather than the now-playing track,
                            // with MenuActionHandler as a fallback when the text is empty.
                            String nowPlaying = nowPlayingText(audioItem);
                            if (nowPlaying.length() == 0)
                            {
                                nowPlaying = getString(R.string.listening_to, MenuActionHandler.getTitle(this, trackIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }

                }
                break;

            case 6: // Track info

                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(menuIndex);
                    if (audioItem != null)
                    {
                        // Dialog 3's onPrepareDialog picks up pendingItem and starts the matching
                        // info fetch.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Builds a PendingIntent that will start AudioService playing this row, and gives it
            // to the downloader to fire once the file is ready. It carries the playlist id, the
            // manager's preference prefix, the title and a nested PendingIntent that reloads the
            // saved playlist file.
            case 11: // Download and play

                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(menuIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets a fresh request code, so one download-and-play
                        // does not overwrite another's pending intent.
                        int requestCode = IdGenerator.next();

                        // Generate intent to start play when download is done
                        Playlist thePlaylist = this.playlist;
                        String itemTitle = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev609878.app582424.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX", menuIndex);
                        playIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);

                        if (thePlaylist != null)
                        {
                            playIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_ID", thePlaylist.id);
                        }

                        playIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_MANAGER_PREFIX", Audio623114_PlaylistManager.getPrefsName());
                        if (itemTitle != null && !itemTitle.isEmpty())
                        {
                            playIntent.putExtra("com.mivorio.dev609878.app582424.extra.TITLE", itemTitle);
                        }
                        Intent playlistLoadIntent = Audio623114_PlaylistManager.createLoadIntent(this, "Audio623114_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        PendingIntent startPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (startPendingIntent != null)
                        {
                            // A bound cache service is called directly. Otherwise the service is
                            // started with a DOWNLOAD intent carrying the same autoplay
                            // PendingIntent.
                            if (cacheService != null)
                            {
                                cacheService.startDownload(audioItem.uri, false, true, startPendingIntent);
                            }
                            else
                            {
                                // Cache service not bound - start it with a download request
                                Intent downloadIntent = new Intent("com.mivorio.dev609878.app582424.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY_INTENT", startPendingIntent);
                                startService(downloadIntent);
                            }

                            eventName();
                            getString(R.string.Audio623114_activity_title);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }

                    }
                }
                break;

            case 12: // Download

                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(menuIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.uri);
                        }
                        else
                        {
                            // Starts the cache service with a DOWNLOAD intent when it is unbound;
                            // AUTOPLAY false means no playback follows.
                            Intent downloadIntent = new Intent("com.mivorio.dev609878.app582424.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case 13: // Cancel

                // Cancelling needs the bound cache service; with it unbound, the request is
                // dropped.
                if (this.playlist != null && cacheService != null)
                {
                    AudioItem audioItem = this.playlist.getItem(menuIndex);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14: // Play
            case 15:
                playTrack(menuIndex);
                eventName();
                getString(R.string.Audio623114_activity_title);
                break;

            case 16: // Pause
                // Pause and stop act only when this row is the current track of the playlist the
                // service is playing.
                if (audioService != null && this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuIndex))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17: // Stop
                if (audioService != null && this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuIndex))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // For the row currently playing, the player seeks to 0 and the stored progress is
            // cleared. For any other row only the stored progress is cleared, which needs the
            // cache service, and the list is redrawn when anything changed.
            case 18: // Reset playback position
                if (audioService != null && this.playlist != null)
                {
                    boolean modified = false;
                    if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuIndex))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setProgress(this.playlist.getUri(menuIndex), 0);
                        }
                        modified = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(this.playlist.getUri(menuIndex), 0);
                        modified = true;
                    }
                    if (modified)
                    {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19: // Delete

                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(menuIndex);
                    if (audioItem != null)
                    {
                        // Deletes directly through a bound cache service, or starts it with a
                        // DELETE intent.
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent("com.mivorio.dev609878.app582424.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);

        }

        return true;
    }

    /**
     * Sets up the views, restores dialog and refresh state from a saved bundle, and reads the
     * auto-play extra only on a fresh launch. It then chooses the playlist source: load or expand
     * through the manager, build from resources, or wait for a manager operation that is already
     * running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio623114_activity_title);

        // Inflates music_controls in place of the stub. With an inflated id of NO_ID, the inflated
        // view keeps the id from its own layout.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        recycler = (RecyclerView)findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            // Track info counts as being restored when the dialog was showing or a fetch was
            // pending.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTitle(statusText);
            }
            progressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // Auto-play is read only on a fresh start, so a recreated activity does not replay the
        // track.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        needsAutoPlay = false;

        // When the manager is idle, an expandable playlist is loaded from its saved file,
        // accepting a file up to one day old, or with maxAge 0 while track info is being restored.
        // A plain playlist is built from the resource arrays at once.
        if (!Audio623114_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio623114_track_types, R.array.Audio623114_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio623114/playlist_582424_609878_623114";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.addTracks(this, R.array.Audio623114_track_files, R.array.Audio623114_track_titles, R.array.Audio623114_track_descriptions, R.array.Audio623114_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = currentShuffleMode();
                resourceExpander.repeatMode = currentRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        }
        else
        {
            // The manager is already busy, so its broadcast will deliver the playlist. A fresh
            // start only recomputes expandability, and progress shows if an expansion is running.
            if (savedInstanceState == null)
            {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio623114_track_types, R.array.Audio623114_track_files);
            }
            if (Audio623114_PlaylistManager.isExpanding(this))
            {
                startRefresh();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 makes the icon colours derive from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Dialog 2 shows track info from the trackInfo fields, and dismissing it either way clears
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel stops the
     * running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dialog;

        switch (dialogId)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(final DialogInterface dialogInterface, final int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(final DialogInterface dialogInterface)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface)
                    {
                        // Cancelling with no task running leaves dialog 3 in place.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    /**
     * Shows share as an action and keeps the refresh item only when needRefresh is set. A refresh
     * requested before the menu existed starts now that refreshItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the options menu from XML
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareMenu)
        {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }


        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressOnReady)
            {
                startRefresh();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels the info fetch and drops the service reference; unbinding and receiver cleanup
     * already happened in onStop.
     */
    @Override
    public void onDestroy()
    {

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Entries left with handled false are also passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        boolean handled = true;

        Intent intent;

        switch (item.getItemId())
        {


            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;

            // The scroll row is saved before expanding, so refreshList can restore it when the
            // expanded playlist arrives.
            case R.id.refresh:
            {
                saveListPosition();
                expandPlaylist();
                eventName();
                getString(R.string.Audio623114_activity_title);
                break;
            }

            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            // AudioService item - stop player
            case R.id.stop:
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.share:
            {

                String nowPlaying = "";

                // A prepared player supplies the share text, with the stream uri appended for URL
                // items; otherwise the playlist's current item is used, and MenuActionHandler is
                // the last fallback.
                if (audioService != null && audioService.isPrepared())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem nowPlayingItem = audioService.getCurrentItem();

                    if (nowPlayingItem != null && nowPlayingItem.isUrl())
                    {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += nowPlayingItem.uri;
                    }
                }
                else
                {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        nowPlaying = nowPlayingText(playlist.getCurrentItem());
                    }

                }

                if (nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.listening_to, MenuActionHandler.getTitle(this, trackIndex));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(intent);
                break;
            }

            default:
                handled = false;
                break;
        }

        if (handled)
            return true;

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saving here keeps the scroll row and player state even if the activity is later killed
        // without onStop.
        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Dialog 2 is refilled from the trackInfo fields, hiding each section whose text is empty.
     * Dialog 3 starts the fetch that suits pendingItem: Shoutcast info for live streams, asset
     * info for bundled files, stream info otherwise. Its result reaches showTrackInfo through the
     * callbacks.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {

        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId)
        {
            case 2:
            {
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView text;

                    text = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (text != null)
                    {
                        text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }

                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {

                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }

                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }


                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }


                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posting defers the scroll until the dialog has laid out the new
                                // text; scrolling earlier would not have the content height yet.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                }

                break;
            }

            case 3:
            {
                // A local copy of the field, so the catch block below can still pass the item
                // after this.pendingItem is cleared.
                final AudioItem pendingItem = this.pendingItem;
                if (pendingItem != null)
                {
                    if (pendingItem.type.isLiveStream())
                    {
                        // A live stream whose uri equals lastBadHtml skips the network fetch and
                        // shows the dialog with empty metadata straight away.
                        if (differsFromLastBad(pendingItem.uri))
                        {
                            this.pendingItem = pendingItem;
                            final AudioItemCallback callback = new AudioItemCallback(this, pendingItem);
                            ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{pendingItem.uri});
                        }
                        else
                        {
                            showTrackInfo(pendingItem, ShoutcastInfo.empty());
                        }

                    }
                    else
                    {
                        this.pendingItem = pendingItem;
                        final AudioTrackInfoCallback callback = new AudioTrackInfoCallback(this, pendingItem);
                        if (pendingItem.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try
                            {
                                String path = pendingItem.uri;
                                String folder = this.playlist != null ? this.playlist.folder : null;

                                // The playlist folder prefixes the asset path; for example, folder
                                // "music" and uri "a.mp3" open "music/a.mp3".
                                if (folder != null && !"".equals(folder))
                                {
                                    path = folder + "/" + path;
                                }

                                task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                trackInfoTask = null;
                                this.pendingItem = null;
                                if (handler != null)
                                    handler.post(new AudioShowDialogRunnable(this, pendingItem));
                            }

                        }
                        else
                        {
                            final StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{pendingItem.uri});
                        }
                    }
                }
                else if (handler != null)
                {
                    handler.post(new AudioTrackInfoErrorRunnable(this));
                }

                break;
            }

        }

    }

    /**
     * Checks the shuffle and repeat sub-items that match the current modes, using the same
     * precedence as the indicator icons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {

        // Extra: Shuffle options
        MenuItem repeatItem = menu.findItem(R.id.shuffle_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode mode = currentShuffleMode();
                MenuItem modeMenu = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeMenu != null)
                {
                    modeMenu.setChecked(true);
                }
            }
        }

        // Extra: Repeat options
        repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = currentRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode)
                {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                MenuItem modeMenu = subMenu.findItem(id);

                if (modeMenu != null)
                {
                    modeMenu.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes are the types passed by setAsWithPermission, and a first result of 0 is
     * PERMISSION_GRANTED. The pending request is cleared after every answer, including codes
     * forwarded to the base class.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(pendingItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(pendingItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Only expandable playlists react here: a saved playlist is reloaded if at most a day old, an
     * expanded one is expanded again, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onRestart();
            switch (Audio623114_PlaylistManager.getStatus(this)) {
                case SAVED:
                    // Reload the saved playlist if it is at most one day old
                    loadPlaylist(86400000L);
                    break;
                case EXPANDED:
                    expandPlaylist();
                    break;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the track info dialog text, its live scroll offset, the pending fetch item, and the
     * refresh and expandability flags that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                // The offset is read from the live view, since trackInfoScrollY only updates here.
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressOnReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Records that a non-configuration instance is being kept; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the audio service with a START intent unless it is bound or a bind is pending, and
     * binds the cache service unless bound. Each local receiver is registered once, and the
     * controls are refreshed.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!audioBound && !audioBinding)
        {
            audioBinding = true;
            Intent intent = new Intent("com.mivorio.dev609878.app582424.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev609878.app582424.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev609878.app582424.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev609878.app582424.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev609878.app582424.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev609878.app582424.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev609878.app582424.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev609878.app582424.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev609878.app582424.Audio623114.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev609878.app582424.Audio623114.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev609878.app582424.Audio623114.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev609878.app582424.Audio623114.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev609878.app582424.Audio623114.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        if (cacheServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev609878.app582424.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev609878.app582424.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev609878.app582424.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev609878.app582424.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheServiceReceiver, filter);
        }

        updateControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sync, unbinds both services, unregisters every receiver and forgets the
     * cached views, so the next onStart looks them up again.
     */
    @Override
    public void onStop()
    {

        super.onStop();

        if (playlistExpandable && !Audio623114_PlaylistManager.isSavingOrExpanding(this))
        {
            saveLastPlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioBound)
        {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (cacheServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefresh();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Acts only on broadcasts while the service is playing this playlist; everything else is
     * ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {


        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Ignore intents that don't pertain to the current playlist

            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev609878.app582424.broadcast.STATE_CHANGED".equals(action))
            {

                String stateValue = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.STATE");
                intent.getIntExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant; valueOf throws for null or
                // unknown names.
                switch (AudioService.PlaybackState.valueOf(stateValue))
                {

                    // Stopped resets the seek bar and time, shows play and stops blinking; the
                    // title is cleared unless it already shows no_track.
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPause(false);
                        stopBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTitle("");
                        }

                        break;
                    }
                    // Preparing already shows the pause button and the service's now-playing text,
                    // with the position reset to 0.
                    case Preparing:

                        if (audioService != null)
                        {
                            setTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPause(true);
                        stopBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;

                    case Playing:

                        // updateControls refreshes duration and title and restarts the one-second
                        // progress loop.
                        updateControls();
                        updatePlayPause(true);
                        stopBlink();

                        break;

                    case Paused:

                        // Paused shows play and starts the current-time blink until playback
                        // resumes or stops.
                        updatePlayPause(false);
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }

                        break;
                }

                // Rows are redrawn after every state change, so per-row play markers follow the
                // player.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

            }
            else if ("com.mivorio.dev609878.app582424.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing SEEK_POSITION extra is read as 0.
                    int seekPos = intent.getIntExtra("com.mivorio.dev609878.app582424.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.mivorio.dev609878.app582424.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. When the player is stopped, any other title is
                // blanked instead of showing stale now-playing text.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                setTitle(text);
            }
            else if ("com.mivorio.dev609878.app582424.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTitle(errorMessage);
                }
            }

        }
    }

        /**
         * Every cache broadcast restarts the reconciliation: the running task is cancelled and a
         * new one is started with this activity attached.
         */
        public class AudioCacheServiceReceiver extends BroadcastReceiver
        {

            @Override
            public void onReceive(Context context, Intent data)
            {
                if (cacheSyncTask != null)
                    cacheSyncTask.cancel(true);
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio623114.this;
                cacheSyncTask.execute();
            }
        }

        /**
         * Recognises the two SetRingtoneService result actions; neither branch updates the screen.
         */
        public class SetRingtoneReceiver extends BroadcastReceiver
        {


            @Override
            public void onReceive(Context context, Intent intent)
            {

                String action = intent.getAction();

                if    ("com.mivorio.dev609878.app582424.SetRingtoneService.RINGTONE_SET".equals(action))
                {

                }
                else if ("com.mivorio.dev609878.app582424.SetRingtoneService.ERROR".equals(action))
                {

                }

            }

        }

        /**
         * Takes the playlist the manager loaded or expanded, imposes the current shuffle and
         * repeat modes, syncs it into the service and redraws the list. A playlist that could not
         * be loaded triggers an expansion, and expansion errors stop the progress.
         */
        public class PlaylistManagerReceiver extends BroadcastReceiver
        {

            @Override
            public void onReceive(Context context, Intent intent)
            {

                String action = intent.getAction();

                if ("com.mivorio.dev609878.app582424.Audio623114.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
                {

                    // Checked against the old playlist before it is replaced: true when the
                    // service has no playlist or holds the same one.
                    boolean serviceIsPlayingPlaylist = audioService != null && ((audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                    Playlist.RepeatMode repeatMode = currentRepeatMode();
                    Playlist.ShuffleMode playlistMode = currentShuffleMode();

                    Playlist thePlaylist = Audio623114_PlaylistManager.getCurrentPlaylist();
                    if (thePlaylist != null)
                    {
                        playlist = thePlaylist;
                        // The modes computed before the swap override those stored in the loaded
                        // file, so the saved preferences take precedence.
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = playlistMode;
                        syncServicePlaylist(playlist);

                        refreshList();

                        updateModeIcons();

                        // The loaded playlist is saved back straight away, after syncing with the
                        // service.
                        saveLastPlaylist();

                        if (serviceIsPlayingPlaylist)
                        {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                        }

                        updateControls();

                        // If playing and paused, make the current time blink
                        if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkTimer != null)
                            {
                                blinkTimer.start();
                            }
                        }
                    }
                }
                else if ("com.mivorio.dev609878.app582424.Audio623114.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                {
                    // Playlist not found - expand it manually
                    expandPlaylist();
                }
                else if ("com.mivorio.dev609878.app582424.Audio623114.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
                {

                    boolean serviceIsPlayingPlaylist = audioService != null && ((audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                    Playlist.RepeatMode repeatMode = currentRepeatMode();
                    Playlist.ShuffleMode playlistMode = currentShuffleMode();

                    Playlist thePlaylist = Audio623114_PlaylistManager.getCurrentPlaylist();
                    if (thePlaylist != null)
                    {
                        playlist = thePlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = playlistMode;
                        syncServicePlaylist(playlist);

                        refreshList();

                        updateModeIcons();

                        if (serviceIsPlayingPlaylist)
                        {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                        }

                    }

                    // Progress stops even when the manager returned no playlist.
                    stopRefresh();
                }
                else if ("com.mivorio.dev609878.app582424.Audio623114.PlaylistManager.broadcast.ERROR".equals(action))
                {
                    String statusName = intent.getStringExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS");
                    if (statusName != null)
                    {
                        // valueOf throws if STATUS does not name a PlaylistStatus; only
                        // ERROR_EXPANDING stops the progress.
                        PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                        switch (status)
                        {

                            case ERROR_EXPANDING:
                                stopRefresh();
                                break;

                        }
                    }
                }

            }

        }

    }
