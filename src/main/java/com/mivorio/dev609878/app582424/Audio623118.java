/*
 * Shows one audio playlist in a RecyclerView above a control bar. It plays the playlist through a
 * bound AudioService, downloads through a bound AudioCacheService, and loads, expands or saves the
 * playlist through intents to Audio623118_PlaylistManager. onCreate builds the playlist or
 * requests it; onStart binds both services and registers four local receivers; onStop saves,
 * unbinds and unregisters. The receivers and the service connection turn service events into
 * title, seek bar, button and row updates. Long-press menus set system sounds after permission
 * steps, share, manage downloads or open a track-info dialog filled by background tasks, and
 * shuffle and repeat modes persist in shared preferences.
 */
package com.mivorio.dev609878.app582424;

import android.Manifest;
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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
 * Row taps arrive through onTrackSelected and row long-presses through onCreateItemContextMenu,
 * the two adapter callbacks this class implements. As the View.OnClickListener it also handles
 * every control-bar button that onCreate registers.
 */
public class Audio623118 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.PlaylistAdapterCallback, PlaylistAdapter.ContextMenuListener {
    private static final String PLAYLIST_FILE = "Audio623118_playlist.json";
    private static final String CACHE_FILE = "Audio623118_cache.dat";
    /**
     * 86,400,000 ms is 24 hours, the maximum playlist age sent with a load request on a fresh
     * launch and from onRestart. The two file names go to the playlist manager and the cache
     * service respectively.
     */
    private static final long PLAYLIST_EXPIRE_MILLISECS = 86400000L;

    /**
     * Managed dialog ids for showDialog and removeDialog. Showing the progress dialog (3) makes
     * onPrepareDialog start a metadata lookup, and the lookup's result handler removes it and
     * shows the info dialog (2).
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    private static boolean sEnabled = true;
    /**
     * Static, so one gate is shared by every instance of this activity; shouldShowAds consults it.
     */
    private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Last background color passed to applyColors, which paints the control bar with it.
     */
    private int barColor;

    /**
     * The refresh action item, kept only while the menu has one; while it is null the spinner has
     * nowhere to go and startRefreshAnimation only records the request.
     */
    private MenuItem refreshItem;
    private Toast toast = null;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private View trackInfoView;

    private String statusText;

    private Playlist playlist;
    private PendingTask pendingTask;
    /**
     * Set when a refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu reads it and starts the spinner then. It is saved in the instance state,
     * so a rotation in the middle of a refresh still shows the spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it is set to true only when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True when the track arrays are expanded by the playlist manager service rather than built
     * synchronously in onCreate. It decides whether onStop saves the playlist and whether
     * onRestart reloads or re-expands it.
     */
    private boolean expandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance during a configuration change and cleared
     * again by onPause.
     */
    private boolean retainingInstance;

    /**
     * Tint for enabled controls and for active mode indicators; applyThemeColors overwrites both
     * starting values.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Index handed to MenuActionHandler.getTitle when a share text has to be built without a track
     * description.
     */
    int lastIndex = -1;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and playlist index waiting on a permission
     * round trip; -1 in both means nothing is pending. They must survive the confirm dialogs, the
     * system settings screen and the runtime permission request.
     */
    private int pendingType = -1;
    private int pendingItemIndex = -1;

    private AudioService audioService;
    /**
     * serviceBound becomes true only in onServiceConnected; bindRequested stops onStart from
     * binding again while an earlier bind is still pending. onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioCacheService audioCacheService;
    /**
     * Set by the cache connection's callbacks; onStart binds the cache service only while it is
     * false.
     */
    private boolean cacheBound;
    private AudioCacheServiceReceiver cacheServiceReceiver;

    /**
     * The running cache reconciliation; it is replaced on every cache broadcast and cancelled in
     * onStop.
     */
    private CachePrefetchTask prefetchTask;

    /**
     * Feature switches for the long-press menu and the share action; all start true and nothing in
     * this class changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Visibility that the next blink tick gives the current-time label; each tick flips it.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread; the track-info callbacks rely on this to touch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; it stays -1 when no display is available.
     */
    private int rotation = -1;
    /**
     * autoPlayTrack is a track index from the launching intent. It is consumed once, by
     * refreshList or onServiceConnected, whichever first has both a playlist and the service, and
     * is then reset to -1.
     */
    private boolean autoPlayFirst;
    private int autoPlayTrack = -1;

    /**
     * Vertical scroll of the track-info text; it is saved across recreation and reset to 0 for
     * each new lookup.
     */
    int trackInfoScrollY;

    /**
     * Track-info dialog state. The strings are written by fillTrackInfo or the metadata listener,
     * saved in the instance bundle and copied into the views when DIALOG_TRACK_INFO is prepared;
     * pendingItem is the item whose lookup is running and infoTask is the task doing it.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * Uri of the last live stream whose stream-info lookup came back empty, compared by
     * isNewBadHtml. volatile makes a write from a callback thread visible to later reads on the UI
     * thread.
     */
    volatile String lastBadHtml;

    /**
     * Overwritten from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;

    @Override
    protected final void applyColors(int itemBackgroundColor, int buttonColor) {
        // -1 means no background override, so the bar keeps its current color.
        if (itemBackgroundColor != -1) {
            barColor = itemBackgroundColor;
            // The inflated control bar may be absent; then only the field is updated.
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(barColor);
            }
        }
        // Button colors are applied even when the background is unchanged; -1 makes
        // applyThemeColors fall back to the toolbar theme.
        applyThemeColors(buttonColor);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio623118_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Context context = this;
        // Local broadcasts stay inside this app's process; every receiver in this class registers
        // and unregisters through this one manager.
        broadcastManager = LocalBroadcastManager.getInstance(context);

        setActivityTitle(R.string.Audio623118_activity_title);

        // The control bar comes from a ViewStub. NO_ID keeps whatever id the inflated layout's
        // root has instead of renaming it, and if inflation yields nothing the stub is hidden so
        // it takes no space.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View controls = viewStub.inflate();
            if (controls == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up once and cached; updatePlayPauseButtons repeats the lookup if they
        // are still null.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Row changes never resize the list itself, so the RecyclerView can skip a full relayout
        // on adapter updates.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);

        // A non-null saved pendingItem means a track-info lookup was running when the activity was
        // destroyed. The managed progress dialog is restored and prepared again, and
        // onPrepareDialog restarts the lookup from that item, so the playlist must not be reloaded
        // with the full age window here.
        boolean pendingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                pendingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The title is reapplied at once so the bar does not stay empty until the service
            // reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These flags come back only on recreation; for a fresh launch they are computed
            // below.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            expandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        // Read only on a fresh launch, so a rotation does not replay the requested track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // When the manager is already loading, its PLAYLIST_LOADED broadcast will deliver the
        // playlist, so no second load is sent.
        if (!Audio623118_PlaylistManager.isBusyLoading(this)) {
            // Expandable track arrays go to the playlist manager service; otherwise the playlist
            // is built right here.
            expandable = Playlist.isExpandable(context, R.array.Audio623118_track_types, R.array.Audio623118_track_files);
            if (expandable) {
                needRefreshAction = true;

                // Only load if not recreated and not showing item info.
                final boolean justCreated = !showingTrackInfo && !pendingTrackInfo;
                // A recreated activity, or one restoring a track-info dialog, sends a max age of 0
                // instead of 24 hours; the manager decides what that age means.
                requestLoadPlaylist(justCreated ? PLAYLIST_EXPIRE_MILLISECS : 0L);
            }
            else {
                // Builds the playlist synchronously from the four resource arrays with the saved
                // shuffle and repeat modes, then shows it through refreshList. On this path
                // playlist is already non-null before onStart binds the service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
                expander.id = "Audio623118/playlist_582424_609878_623118";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(context, R.array.Audio623118_track_files, R.array.Audio623118_track_titles, R.array.Audio623118_track_descriptions, R.array.Audio623118_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();

                playlist = resourceExpander.build();

                refreshList();
            }
        }
        else {
            // On recreation the bundle already supplied expandable and needRefreshAction, so they
            // are recomputed only for a fresh launch.
            if (savedInstanceState == null) {
                expandable = Playlist.isExpandable(context, R.array.Audio623118_track_types, R.array.Audio623118_track_files);
                needRefreshAction = expandable;
            }
            // If refreshing or saving, show progress spinner.
            boolean expanding = Audio623118_PlaylistManager.isExpanding(this);
            if (expanding) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Detect rotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // getDefaultDisplay can return null, and rotation then stays -1.
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 selects the toolbar theme's text color for the controls.
        applyThemeColors(-1);
    }

    /**
     * If the menu is not inflated yet there is no item to carry the spinner, so the request is
     * kept in startProgressWhenReady and onCreateOptionsMenu calls this again. Example:
     * expandPlaylist runs from onRestart before the menu exists, and the flag becomes true; once
     * the menu is built, the second call finds refreshItem, installs the ProgressBar and sets the
     * flag to false.
     */
    private void startRefreshAnimation() {
        boolean waitForItemInflation = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
            waitForItemInflation = false;
        }
        startProgressWhenReady = waitForItemInflation;
    }

    /**
     * Removing the action view brings back the normal refresh icon; clearing the flag stops
     * onCreateOptionsMenu from restarting the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    @Override
    public void onStart() {
        super.onStart();

        // playerType is refreshed from PodcastPreferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if needed, and the connection callback then sets
        // serviceBound. Until that callback arrives, bindRequested keeps a later onStart from
        // binding a second time.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent audioIntent = new Intent("com.mivorio.dev609878.app582424.audio.action.START", null, this, AudioService.class);

            audioIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);

            bindService(audioIntent, serviceConnection, BIND_AUTO_CREATE);
        }
        // cacheConnection sets cacheBound when the cache service connects.
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Each receiver is registered only while its field is null. onStop unregisters it and
        // nulls the field, so registrations and unregistrations stay paired across start and stop
        // cycles.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev609878.app582424.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev609878.app582424.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev609878.app582424.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev609878.app582424.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev609878.app582424.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev609878.app582424.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev609878.app582424.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev609878.app582424.Audio623118.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev609878.app582424.Audio623118.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev609878.app582424.Audio623118.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev609878.app582424.Audio623118.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev609878.app582424.Audio623118.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // All four cache actions get the same response: a new CachePrefetchTask.
        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev609878.app582424.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev609878.app582424.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev609878.app582424.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev609878.app582424.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheServiceReceiver, filter);
        }

        // Runs before the new connection arrives. On the first start audioService is null, so the
        // bar shows the disabled "no track" state. After a restart the field still holds the
        // service from the previous binding, because only onDestroy clears it.
        updatePlaybackUi();
    }

    /**
     * The empty override does not call the superclass, so no base-class behavior runs when the
     * user leaves.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only when it comes from the manager and the manager is not already
        // saving it.
        if (expandable && !Audio623118_PlaylistManager.isBusySaving(this)) {
            requestSavePlaylist();
        }

        // The prefetch task reads this activity's services, so it is cancelled before they are
        // unbound.
        if (prefetchTask != null) {
            prefetchTask.cancel(true);
            prefetchTask = null;
        }

        // unbindService is called only for a connection that completed; bindRequested is reset so
        // the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (cacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        // Dropping these references makes the next use look the views up again; progressRunnable
        // also stops rescheduling itself once seekBar is null.
        titleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady, so an unfinished refresh does not bring the spinner
        // back by itself; onRestart checks the manager's status instead.
        stopRefreshAnimation();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Runs between onStop and onDestroy during a configuration change; the flag lasts until
        // the next onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Receives the ringtone service's success and error actions; both are matched and neither one
     * changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev609878.app582424.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to update when the ringtone was set.
            }
            else if ("com.mivorio.dev609878.app582424.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not shown here.
            }
        }
    }

    /**
     * Turns playback service broadcasts into UI updates, but only while the service is bound and
     * holds this activity's playlist; events for any other playlist are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev609878.app582424.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.STATE");
                intent.getIntExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);

                // valueOf throws IllegalArgumentException for a name that is not a PlaybackState
                // constant and NullPointerException when the extra is missing.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button, restarts the blink and resets the position
                    // to 0:00 before the service reports a duration.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        startTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;
                    }
                    // Stopped blanks the title unless it already shows the "no track" text.
                    // Example: statusText "Song" becomes "", while statusText equal to no_track
                    // stays as it is.
                    case Stopped:
                        resetProgress();

                        updatePlayPauseButtons(false);
                        startTitleBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // updatePlaybackUi reloads the duration and position and schedules
                    // progressRunnable, so the seek bar moves while playing.
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        startTitleBlink();

                        break;
                    }
                    // Paused is the only state that stops the blink; Preparing, Stopped and
                    // Playing all start it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        break;
                    default:
                        break;
                }

                // Rows redraw so each one reflects the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev609878.app582424.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is applied directly, in the unit the seek bar maximum was taken
                    // from getDuration.
                    int position = intent.getIntExtra("com.mivorio.dev609878.app582424.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev609878.app582424.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the "no track" string. When the service is stopped
                // and the title does not already show that string, the title is blanked instead,
                // matching the Stopped case.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            }
            else if ("com.mivorio.dev609878.app582424.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Any cache broadcast restarts the reconciliation: the running task is cancelled and a fresh
     * one started, so only the newest task's result redraws the list.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (prefetchTask != null) {
                prefetchTask.cancel(true);
            }
            prefetchTask = new CachePrefetchTask();
            // The task reads the playlist and both services through this reference.
            prefetchTask.activity = Audio623118.this;
            prefetchTask.execute();
        }
    }

    /**
     * Applies the manager's results. A loaded or expanded playlist replaces the local one, a
     * missing saved playlist triggers expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev609878.app582424.Audio623118.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: the service is synced only if it has no
                // playlist or holds the same playlist as the one being replaced.
                boolean syncPlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Modes are read before the swap, because getShuffleMode and getRepeatMode can
                // fall back to the current playlist's fields.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio623118_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded playlist replaces the local one and takes the current modes.
                    // mergeLoadedPlaylist then carries the service's current track and player
                    // state into it before the list is rebuilt.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeLoadedPlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    // Saves the merged playlist back through the manager straight after loading
                    // it.
                    requestSavePlaylist();

                    // startPosition 0 starts playback at the beginning of a track.
                    if (syncPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // updatePlaybackUi can start the blink; a paused service stops it again so the
                    // time stays visible.
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        stopTitleBlink();
                    }
                }
            }
            else if ("com.mivorio.dev609878.app582424.Audio623118.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was available, so the track arrays are expanded from resources
                // instead.
                expandPlaylist();
            }
            else if ("com.mivorio.dev609878.app582424.Audio623118.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED, but without a save request, because
                // expandPlaylist already asked the manager to save after expanding. The spinner
                // stops whether or not a playlist arrived.
                boolean syncPlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio623118_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeLoadedPlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    if (syncPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev609878.app582424.Audio623118.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a status name outside PlaylistStatus. Only
                    // ERROR_EXPANDING stops the spinner; other errors leave it running.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The first fully visible row is stored so refreshList can scroll back to it.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // If the playlist has been saved, check if it should be expanded or loaded again.
        if (expandable) {
            // Ads are refreshed on restart only for an expandable playlist.
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio623118_PlaylistManager.readStatus(this);
            // EXPANDED runs a fresh expansion, SAVED loads the saved file with the 24-hour max
            // age, and any other status leaves the current playlist as it is.
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                requestLoadPlaylist(PLAYLIST_EXPIRE_MILLISECS);
            }
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outBundle) {
        super.onSaveInstanceState(outBundle);

        // Saved only while a lookup is pending, so onCreate can tell whether to restart it.
        if (pendingItem != null) {
            outBundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        outBundle.putString("LastBad7Html", lastBadHtml);

        outBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // value is written and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outBundle.putString("TrackInfoTitle", trackInfoTitle);
        outBundle.putString("TrackInfoAlbum", trackInfoAlbum);
        outBundle.putString("TrackInfoArtist", trackInfoArtist);
        outBundle.putString("TrackInfoYear", trackInfoYear);
        outBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outBundle.putString("TrackInfoDescription", trackInfoDescription);

        // The spinner request, the refresh-item flag and the expandable flag are saved so onCreate
        // can skip recomputing them after recreation.
        outBundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        outBundle.putBoolean("NeedRefreshAction", needRefreshAction);
        outBundle.putBoolean("PlaylistIsExpandable", expandable);

        outBundle.putString("StatusText", statusText);
    }

    /**
     * The group id encodes the action and the item id carries the playlist position;
     * onContextItemSelected reads both back. Example: "Download" for row 5 is added as group 12
     * with item id 5.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Nothing is added for an invalid position, so the menu has no entries then.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on devices with telephony; the notification, alarm and
            // share entries depend only on their switches.
            if (ringtoneEnabled && isPhoneDevice()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // The four download actions appear only for items that report themselves downloadable.
            if (audioItem != null && audioItem.isDownloadable()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions are ignored and never reach playTrack.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getString(R.string.Audio623118_activity_title);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the playlist position that onCreateItemContextMenu put there; -1 marks an
        // item this menu did not create.
        final int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            // The sound groups run two permission steps in order: first the write-settings
            // permission through the system settings screen, then the storage permission in
            // setSoundWithPermission. A missing write-settings permission stores the request, and
            // onActivityResult resumes it.
            case 1:
                if (!ringtoneEnabled) {
                    break;
                }

                if (!canWriteSettings()) {
                    requestWriteSettingsPermission(1, index);
                    break;
                }
                setSoundWithPermission(1, index);
                break;
            case 2:
                if (!notificationEnabled) {
                    break;
                }

                if (!canWriteSettings()) {
                    requestWriteSettingsPermission(2, index);
                    break;
                }
                setSoundWithPermission(2, index);
                break;
            case 3:
                if (!alarmEnabled) {
                    break;
                }

                if (!canWriteSettings()) {
                    requestWriteSettingsPermission(3, index);
                    break;
                }
                setSoundWithPermission(3, index);
                break;
            // Shares a line built by describeTrack from the track's title, artist, album, year
            // and, for URL items, its uri. If that text is empty the share text falls back to
            // MenuActionHandler.getTitle for lastIndex.
            case 4: {
                if (!shareEnabled) {
                    break;
                }

                Intent intent = null;

                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        String title = describeTrack(audioItem);
                        if (title.length() == 0) {
                            title = getString(R.string.listening_to, MenuActionHandler.getTitle(this, lastIndex));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, title);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }
                break;
            }
            // pendingItem must be set before showDialog, because onPrepareDialog reads it to
            // choose and start the lookup.
            case 6: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            }
            // Download-and-play: the PLAY intent for this track is wrapped in a PendingIntent and
            // handed to the cache service as its autoplay intent. Live streams are excluded.
            case 11: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent distinct, so it does not
                        // replace the extras of an earlier one for another track.
                        final int requestCode = IdGenerator.next();

                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        // Plays the track once the download is available.
                        Intent intent = new Intent("com.mivorio.dev609878.app582424.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX", index);
                        intent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_MANAGER_PREFIX", Audio623118_PlaylistManager.getPreferencesName());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev609878.app582424.extra.TITLE", title);
                        }

                        // The play intent also carries a PendingIntent for the manager's load
                        // request on PLAYLIST_FILE.
                        final Intent loadIntent = Audio623118_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                        intent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent intentOnEnded = PendingIntent.getService(this, requestCode, intent, 0);

                        if (intentOnEnded == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false, true, intentOnEnded);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.mivorio.dev609878.app582424.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY_INTENT", intentOnEnded);

                            startService(downloadIntent);
                        }

                        getEventName();
                        getString(R.string.Audio623118_activity_title);
                    }
                }
                break;
            }
            // Download without playing, through the bound service when possible, else through a
            // DOWNLOAD intent with AUTOPLAY false.
            case 12: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev609878.app582424.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; there is no intent fallback.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Both groups simply play the selected track.
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getString(R.string.Audio623118_activity_title);
                break;
            // Pause and stop (groups 16 and 17) act only when the position is the current track of
            // the playlist the service holds; otherwise nothing happens.
            case 16:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                break;
            // Resets the saved progress to 0. For the current track of the service's playlist it
            // also seeks the player to 0; otherwise only the cache record changes. Rows redraw
            // only when some progress was set.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean setProgress = true;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                    }
                    else {
                        setProgress = false;
                    }
                    if (setProgress) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the downloaded file, through the bound cache service or through a DELETE
            // intent.
            case 19:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev609878.app582424.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", audioItem.uri);

                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        // Every matched group counts as handled, even when a switch or a null value stopped the
        // action early.
        return true;
    }

    /**
     * Stores the request first, because the rationale dialog and onRequestPermissionsResult finish
     * it later from these fields. The request code passed to requestPermissions is the sound type
     * itself (1, 2 or 3), which onRequestPermissionsResult switches on.
     */
    private void setSoundWithPermission(int type, int itemIndex) {
        pendingType = type;
        pendingItemIndex = itemIndex;

        // Check if we have write permission.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // shouldShowRequestPermissionRationale is true after an earlier refusal, so the reason
            // is explained first; OK asks again, while Cancel or dismissal clears the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio623118.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            default:
                                pendingType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingItemIndex = -1;
                    }
                });
            }
            else {
                // Also reached on the very first request and after the user chose not to be asked
                // again; in that second case the system answers with a denial at once.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // Storage is already granted, so the sound is set immediately and the pending fields
            // are cleared.
            switch (type) {
                case 1:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingItemIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound type chosen in setSoundWithPermission. grantResults can be
        // empty when the request is interrupted, hence the length check.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Cleared for every outcome, so a refused request never fires later.
        pendingType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Both buttons get the same listener, which tells them apart by its which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder mBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        mBuilder.setMessage(message);
        android.support.v7.app.AlertDialog.Builder dialog = mBuilder.setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
        dialog.create().show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Items this switch does not handle fall through to the superclass.
        boolean handled = true;

        switch (menuItem.getItemId()) {
            // Stop is sent as an intent to the class of the bound service instance.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.refresh: {
                // The list position is saved first so refreshList scrolls back to it after the
                // expanded playlist arrives.
                saveListPosition();
                expandPlaylist();

                final String event = getEventName();

                String title = getString(R.string.Audio623118_activity_title);
                break;
            }
            // The share text prefers the service's now-playing text and, for URL items, the uri;
            // without a prepared service it describes the playlist's current item; if it is still
            // empty it falls back to MenuActionHandler.getTitle. Example: text "Song" for a URL
            // item gives the listening_to text for Song, a space, then the uri.
            case R.id.share: {
                String title = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUrl()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = describeTrack(playlist.getCurrentItem());
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, MenuActionHandler.getTitle(this, lastIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                break;
            }
            // Without a playlist the repeat choice is not handled here and goes to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                else {
                    handled = false;
                }
                break;
            // The mode is set and handled stays false, so the superclass also receives the item.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
                break;
        }
        // Short-circuit: the superclass is called only when this switch did not handle the item.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * True for a non-null uri that differs from the last stream whose lookup failed; null never
     * counts as new.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * With stream info, the title becomes the item title with the stream's song title below it,
     * and the stream section lists status, listeners, peak, maximum and bitrate, one per line.
     * Without it only the item's own title and description remain. Artist, album and year are
     * emptied in both cases.
     */
    private void fillTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
        String description;
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String delimiter = System.getProperty("line.separator");
            // Example: item "Radio" with song "Tune" gives "Radio", an empty line, then "Tune"; an
            // empty song title gives just "Radio".
            trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ? audioItem.title + delimiter + delimiter + shoutcastInfo.getSongTitle() : audioItem.title;
            // A nonzero status shows as online and 0 as offline.
            description = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            description += delimiter;
            description += getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);
            description += delimiter;
            description += getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners);
            description += delimiter;
            description += getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners);
            description += delimiter;
            description += getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
        }
        else {
            trackInfoTitle = audioItem.title;
            description = "";
        }
        trackInfoShoutcast = description;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /** Drops the pending track-info lookup (as showTrackInfo does first). */
    void clearTrackInfo() {
        infoTask = null;
        pendingItem = null;
    }

    /** Makes the track-info dialog open at its top. */
    void updateTrackInfo() {
        trackInfoScrollY = 0;
    }

    /** Removes the "getting track info" progress dialog. */
    void hideTrackInfoViews() {
        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
    }

    /**
     * Clears the pending lookup at once in the calling thread and posts the dialog work to the
     * main handler, so a task callback can call it.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // This dialog is only used as a progress indicator.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    // The fields are filled before showDialog because preparing DIALOG_TRACK_INFO
                    // copies them into its views.
                    fillTrackInfo(audioItem, shoutcastInfo);

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            // Chooses the lookup by item kind: live streams get a stream-info fetch, assets are
            // read from the APK through an AssetFileDescriptor, and any other item goes to
            // StreamInfoTask with its uri. Each result handler ends by posting work that removes
            // this dialog and shows DIALOG_TRACK_INFO.
            case DIALOG_TRACK_INFO_PROGRESS: {
                final AudioItem audioItem = this.pendingItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // A stream whose lookup already failed is not fetched again; it gets the
                        // empty result straight away.
                        if (isNewBadHtml(audioItem.uri)) {
                            this.pendingItem = audioItem;
                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new ShoutcastInfoTask.LoadListener() {
                                @Override
                                public void onError(String text, int errorCode) {
                                    // onLoaded follows with ShoutcastInfo.empty().
                                }

                                @Override
                                public void onLoaded(ShoutcastInfo shoutcastInfo) {
                                    // An empty result records this URI as failed, so the next
                                    // request for the same stream skips the network fetch.
                                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                                        lastBadHtml = audioItem.uri;
                                    }
                                    showTrackInfo(audioItem, shoutcastInfo);
                                }
                            });
                            // Kept so that cancelling the progress dialog or onDestroy can cancel
                            // the task.
                            infoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{audioItem.uri});
                            break;
                        }
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                        break;
                    }
                    this.pendingItem = audioItem;
                    TrackInfoListener metadataListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            // A null result leaves artist, album and year empty, and the title
                            // then falls back to the item's own title.
                            final String title = info != null ? info.title : "";
                            final String artist = info != null ? info.artist : "";
                            final String album = info != null ? info.album : "";
                            final String year = info != null ? info.year : "";
                            // Cleared before posting, so a restore after this point does not
                            // restart the lookup.
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                                        trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;

                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                        infoTask = assetTask;
                        try {
                            String fileName = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets in a playlist folder are opened as folder/file. Example:
                            // folder "sounds" and uri "a.mp3" open "sounds/a.mp3"; a null or empty
                            // folder opens "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            this.pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                                        fillTrackInfo(audioItem, null);

                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                        break;
                    }
                    // For items that are not assets, the uri itself is read for metadata.
                    StreamInfoTask metadataTask = new StreamInfoTask(metadataListener);
                    infoTask = metadataTask;
                    metadataTask.execute(new String[]{audioItem.uri});
                    break;
                }
                // With no pending item there is nothing to fetch. The progress dialog is removed
                // with a toast in a posted task, so the removal runs after this prepare call
                // returns.
                if (handler != null) {
                    handler.post(new ToastErrorRunnable(this));
                }
                break;
            }
            case DIALOG_TRACK_INFO: {
                // Runs on every showDialog, so the views always match the current fields. Each
                // optional section shows its heading, divider and text only when its value is
                // non-empty, and hides all three otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A missing or empty title shows the track_has_no_title string.
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout gives the text its
                            // height; it is restored only when a description section exists.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            // The progress dialog is indeterminate; cancelling it cancels a running lookup and
            // removes the dialog so it is not restored later.
            case DIALOG_TRACK_INFO_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With no task there is nothing to stop, and the dialog just closes.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            }
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept in trackInfoView because onPrepareDialog and
                // onSaveInstanceState look up its children.
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder mBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                android.support.v7.app.AlertDialog.Builder dialogBuilder = mBuilder.setTitle(R.string.audio_context_menu_track_info);
                android.support.v7.app.AlertDialog.Builder viewBuilder = dialogBuilder.setView(trackInfoView);
                viewBuilder = viewBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear showingTrackInfo, so a later recreation does
                        // not reopen the dialog.
                        showingTrackInfo = false;
                    }
                });
                viewBuilder = viewBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = viewBuilder.create();
                break;
            }
            default: {
                dialog = super.onCreateDialog(dialogId);
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the action bar when shareInActionBar holds, and removed
        // otherwise.
        if (shareInActionBar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when needRefreshAction is set. If a spinner was requested
        // before the menu existed, it starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    public void onDestroy() {
        // Stops a running lookup so its callback does not post dialog work for a destroyed
        // activity; the service reference is dropped too.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * One Toast is reused, so rapid mode changes replace its text instead of queuing several
     * toasts. Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                MenuItem mi = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Default to repeat off.
                int resId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem mi = subMenu.findItem(resId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play pushes the local playlist to the service and starts its current index; with no
            // playlist it asks for index 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    String event = getEventName();

                    final String title = getString(R.string.Audio623118_activity_title);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // While the service holds this playlist, prev and next go to the service;
                // otherwise only the local current index moves and the rows redraw. Without a
                // playlist a toast appears.
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its own toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * playing is forced false when the service holds another playlist, so only this playlist's
     * playback shows the pause button. When both views exist, exactly one of play and pause is
     * visible afterwards.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing &= isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the service is bound and isSamePlaylist reports its playlist as the local
     * one.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Syncs the seek bar, times, title and buttons with the service. The seek bar is looked up
     * again on each call because onStop drops it. When no service is bound or it holds another
     * playlist, the bar is disabled and shows 0:00 and the "no track" title.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text is shown only when no title is shown yet or
                    // it is the "no track" text, so an error message or stream title is not
                    // overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    // -1 from the service means no position or duration is known, and either one
                    // then shows as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    // Starts the once-a-second position updates; progressRunnable keeps
                    // rescheduling itself while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service holds this playlist; the
                // setProgress calls made in code report fromUser false and never seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar sb) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar sb) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Takes the service instance out of the binder, refreshes the UI, then reconciles the
     * playlists. When the service holds the same playlist, its instance is adopted here and in the
     * adapter, so both sides share one object. A pending autoplay request is then carried out
     * once.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // serviceRef.get() may give null, which the checks below allow for; serviceBound is
            // set even then.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();
            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                stopTitleBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // If no playlist, send our playlist to the service (it was reset).
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // With the service's instance adopted, index and order changes made by either
                    // side are seen by both.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // The intent's track wins over autoPlayFirst; both are cleared so the play happens
                // only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Runs even without a playlist, so the indicators reflect the modes once the service
            // is known.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cache service is used straight away; switchCache runs before mergeCache.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.switchCache("audio_cache.dat");

            audioCacheService.mergeCache(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // pendingTask is dropped together with the connection.
            pendingTask = null;
        }
    };

    // Blinks the current time while playback is not running.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick flips the current-time label between visible and invisible; nothing happens
        // until the label has been looked up.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * The blink starts only once the time label exists, and the label is made visible first so
     * each blink cycle starts from a shown label.
     */
    private void startTitleBlink() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.start();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void stopTitleBlink() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * Updates the seek bar and current time once a second. It reposts itself only while the
     * service is playing and seekBar is non-null, so pausing or onStop ends the loop. A -1
     * position goes to setProgress, which clamps it to 0, and the time shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks the seek bar up again if onStop dropped it, then zeroes it and the time label.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so onSaveInstanceState and the Stopped
     * handling still see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * -1 takes the active color from the toolbar theme's text color; any other value is used as
     * given. The inactive color is the theme's secondary text color derived from the active one,
     * or the active color when the theme attribute is missing. Transport controls and times get
     * the active color, and the shuffle and repeat indicators start inactive until
     * updateModeIndicators recolors them.
     */
    private void applyThemeColors(final int buttonsColor) {
        if (buttonsColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else {
            activeColor = buttonsColor;
        }
        inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Returns "audio_event", the lowercased activity type plus a suffix.
     */
    private static String getEventName() {
        String eventName = "Audio".toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Asks the manager service to load PLAYLIST_FILE within the given age; PlaylistManagerReceiver
     * handles the LOADED and NOT_LOADED actions.
     */
    private void requestLoadPlaylist(long expiryMillisecs) {
        final Intent intent = new Intent("com.mivorio.dev609878.app582424.Audio623118.PlaylistManager.action.LOAD", null, this, Audio623118_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryMillisecs);

        startService(intent);
    }

    /**
     * Builds "title (artist, album, year)" from the parts present, appends the uri for URL items
     * and wraps the result in the listening_to string. Example: title "Song" and artist "Band"
     * give "Song (Band)"; with album "Live" as well, "Song (Band, Live)". A track without a title
     * is described by its uri, and a null item gives listening_to with an empty string.
     */
    private String describeTrack(AudioItem audioItem) {
        String title = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    title = trackTitle + " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ')';
                }
                else {
                    title = trackTitle;
                }

                if (audioItem.isUrl()) {
                    if (title.length() > 0) {
                        title += ' ';
                    }
                    title += audioItem.uri;
                }
            }
            else if ((trackTitle = audioItem.uri) != null && trackTitle.length() > 0) {
                title = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * The playlist itself is handed over through setLoadedPlaylist; the intent carries only the
     * file name.
     */
    private void requestSavePlaylist() {
        Intent intent = new Intent("com.mivorio.dev609878.app582424.Audio623118.PlaylistManager.action.SAVE", null, this, Audio623118_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);

        Audio623118_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    /**
     * SHUFFLE only recolors the icon; SEQUENTIAL and any other value reset the drawable and use
     * the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            switch (shuffleMode) {
                case SHUFFLE: {
                    indicatorShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL:
                default: {
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Shuffles the local playlist, then the service's playlist only when its order differs from
     * the local one. When the service holds the same object, adopted in onServiceConnected,
     * hasSameOrder is true and it is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPlaybackPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously under PLAYLIST_MODE, so getSavedShuffleMode reads
                // the new value straight away.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Saved preferences win. The playlist, the service and SEQUENTIAL are fallbacks used only when
     * getSavedShuffleMode returns null, which happens only without a preferences object, since the
     * stored value defaults to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * ONE_TRACK gets the repeat-one icon; ALL_TRACKS and OFF share the plain repeat icon and
     * differ only in the active or inactive color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (repeatMode) {
                case OFF: {
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default: {
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the mode on the service and on the local playlist, updates the indicator, commits
     * REPEAT_MODE to the playback preferences and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPlaybackPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Like getShuffleMode: the stored value, OFF by default, wins, and the fallbacks apply only
     * without a preferences object.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Called after the playlist or the service changes so the indicators show the modes in effect.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Asks the manager to build the playlist from the four track arrays. A playlist with only id,
     * modes and owner is handed over first through setLoadedPlaylist; the PLAYLIST_EXPANDED
     * broadcast returns the result and stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev609878.app582424.Audio623118.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio623118_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio623118/playlist_582424_609878_623118";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio623118_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILES_RES_ID", R.array.Audio623118_track_files);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio623118_track_titles);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio623118_track_descriptions);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio623118_track_types);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // The manager is told to save after expanding, so the EXPANDED handler sends no save
        // request of its own.
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and swaps its playlist afterwards, then scrolls to the
     * saved row. An autoplay request runs here only when both the playlist and the service are
     * present; it is cleared either way.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio623118));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            restoreListPosition();

            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Plays only if the service is stopped or paused on another playlist. Example:
                    // the service paused on this same playlist stays paused and the request is
                    // dropped.
                    if (audioService.isStopped() || (audioService.isPaused() && !serviceHasPlaylist)) {
                        int trackIndex = autoPlayTrack;
                        playTrack(trackIndex);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !serviceHasPlaylist)) {
                        int trackIndex = 0;
                        playTrack(trackIndex);
                    }
                    autoPlayFirst = false;
                }
            }
        }
    }

    /**
     * Sets the local current index; then, if the adapter has an item there and the service is
     * bound, gives the service this playlist and sends a PLAY intent with the index. titleView is
     * dropped so the next title update looks it up again.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                titleView = null;

                // If the service has not connected yet, the same play intent is bound too, so
                // onServiceConnected can update the UI.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Playback modes live in this named preferences file; the list position uses the activity's
     * own getPreferences file.
     */
    private SharedPreferences getPlaybackPrefs() {
        return getSharedPreferences("com.mivorio.dev609878.app582424.AudioActivity", MODE_PRIVATE);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the
     * service's path for it exists.
     */
    private boolean hasCachedFile(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Reconciles the cache service's records with the files on disk and with the player's state,
     * off the UI thread, and redraws the list if any record changed.
     */
    @SuppressWarnings("WeakerAccess")
    final class CachePrefetchTask extends AsyncTask<Object, Object, Object> {
        Audio623118 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // changed is unboxed from the result; the redraw happens only for a true result and a
            // list that still exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            // Runs only with a playlist and a bound cache service; each loop stops early once the
            // task is cancelled.
            if (playlist != null && activity.audioCacheService != null) {
                boolean autoCache = CachePolicy.isCacheEnabled();
                boolean queueDownload = CachePolicy.isDownloadAllowed();

                // With the player bound, the current item is the service's only when the service
                // holds this playlist; otherwise AudioItem.empty() is used in its place.
                if (activity.audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, count = playlist.size(); i < count && !isCancelled(); i++) {
                        AudioItem queueItem = playlist.getItem(i);
                        if (queueItem == null) {
                            continue;
                        }
                        String uri = queueItem.uri;
                        boolean current = queueItem.isSameAs(currentItem);
                        if (activity.audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A marked record stays marked only if caching is enabled and its file
                            // exists. A DOWNLOADED record becomes marked in that case and
                            // otherwise is reset to NONE. Example: with autoCache off, a
                            // DOWNLOADED record becomes NONE and sets changed.
                            if (cacheItem.marked) {
                                if (!(autoCache && activity.hasCachedFile(cacheItem.fileName))) {
                                    activity.audioCacheService.setMarked(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (autoCache && activity.hasCachedFile(cacheItem.fileName)) {
                                    activity.audioCacheService.setMarked(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // QUEUED records start downloading when downloads are allowed; PLAYING
                            // or STREAMING records that are not the service's current item become
                            // STOPPED.
                            if (queueDownload && state == CacheItem.CacheState.QUEUED) {
                                if (queueItem.isDownloadable() && !queueItem.type.isLiveStream()) {
                                    activity.audioCacheService.download(queueItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !current)) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item's record mirrors the player: STREAMING or PLAYING while
                        // playing, PAUSED when paused.
                        if (samePlaylist && current) {
                            CacheItem.CacheState cacheState;
                            if (activity.audioService.isPlaying()) {
                                cacheState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else if (activity.audioService.isPaused()) {
                                cacheState = CacheItem.CacheState.PAUSED;
                            } else {
                                // Any other player state skips the update and leaves changed as it
                                // was.
                                continue;
                            }
                            activity.audioCacheService.setStatus(uri, cacheState);
                            changed = true;
                        }
                    }
                } else {
                    // Without the player only marks and DOWNLOADED records are reconciled;
                    // playback states are left alone.
                    for (int i = 0, count = playlist.size(); i < count && !isCancelled(); i++) {
                        AudioItem queueItem = playlist.getItem(i);
                        if (queueItem == null) {
                            continue;
                        }
                        String uri = queueItem.uri;
                        if (activity.audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.marked) {
                                if (!(autoCache && activity.hasCachedFile(cacheItem.fileName))) {
                                    activity.audioCacheService.setMarked(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (autoCache && activity.hasCachedFile(cacheItem.fileName)) {
                                    activity.audioCacheService.setMarked(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return changed;
        }
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int firstVisible = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION (-1), given when no row is fully visible, is saved as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            // Save the preferences for the next launch.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        // The playlist's player state and current index are stored next to the row
                        // index.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Reads REPEAT_MODE with OFF as the default; valueOf throws if the stored name is not a
     * RepeatMode constant. Returns null only without a preferences object.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPlaybackPrefs();

        if (prefs != null) {
            String string = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(string);
        }

        return repeatMode;
    }

    /**
     * Same as getSavedRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPlaybackPrefs();

        if (prefs != null) {
            String string = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(string);
        }

        return shuffleMode;
    }

    /**
     * MEDIA_MOUNTED means read-write access; a read-only mount reports a different state and
     * counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return mounted;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as no telephony.
     */
    private boolean isPhoneDevice() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Request code 50 is the one requestWriteSettingsPermission opens the settings screen with. If
     * permission is now granted and a request is pending, the flow goes on to the storage step;
     * otherwise the request is dropped. The superclass sees every result.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingItemIndex != -1) {
                        setSoundWithPermission(pendingType, pendingItemIndex);
                    }
                }
                else {
                    pendingType = -1;
                    pendingItemIndex = -1;
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Before Android M apps may write system settings without asking, so the result is true there.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
        return canWriteSettings;
    }

    /**
     * Explains the need first, then opens the system screen for modifying system settings; the
     * answer comes back through onActivityResult. Cancel or dismissal clears the pending request.
     */
    private void requestWriteSettingsPermission(final int type, final int itemIndex) {
        pendingType = type;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingItemIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: scheme tells the settings screen which app's permission to
                        // show.
                        Uri uri = Uri.parse("package:com.mivorio.dev609878.app582424");
                        intent.setData(uri);
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default:
                        pendingType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and telephony for ringtones. Each failure shows its own toast. Passing all of them starts
     * SetRingtoneService with the item, the playlist folder and the RingtoneManager type, and that
     * service's result actions reach SetRingtoneReceiver.
     */
    private void setAsSound(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Ringtones need telephony; notification and alarm sounds do not.
                    if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Throws IllegalArgumentException for any type other than the three RingtoneManager constants
     * that setAsSound receives.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(resId);
    }

    /**
     * Carries the player's position into a newly loaded playlist, then hands the playlist to the
     * service. At both call sites the argument is the same object as this.playlist, so the index
     * search is skipped when isIdenticalTo reports the service's playlist identical to it. A
     * service holding a different playlist is left unchanged and the method returns.
     */
    private void mergeLoadedPlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                if (!servicePlaylist.isIdenticalTo(this.playlist)) {
                    if (servicePlaylist.isSamePlaylist(playlist)) {
                        int currentIndex = servicePlaylist.getCurrentIndex();
                        // The service's index is trusted only when it points at the item the
                        // player really has. Otherwise that item is searched for in the loaded
                        // playlist, by equality and then by uri. Example: the service index 4
                        // holds X but the player has Y; Y at position 2 in the loaded playlist
                        // makes 2 the current index.
                        if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                            AudioItem serviceItem = audioService.getCurrentItem();
                            if (serviceItem != null) {
                                currentIndex = playlist.indexOf(serviceItem);
                                if (currentIndex == -1) {
                                    currentIndex = playlist.indexOfUri(serviceItem.uri);
                                }
                            }
                            else {
                                currentIndex = -1;
                            }
                        }
                        // An index that is still -1 or out of range leaves the loaded playlist's
                        // own current index unchanged.
                        if (playlist.isValidIndex(currentIndex)) {
                            playlist.setCurrentIndex(currentIndex);
                        }
                    }
                    else {
                        return;
                    }
                }
                // The player's state is copied so saveListPosition stores it with the playlist.
                playlist.playerState = audioService.getState();
            }
            // Also reached when the service has no playlist at all, so it then receives the loaded
            // one.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }
}
