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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the click listener, the adapter's context menu listener and the adapter callback
 * itself, which is why refreshPlaylistView passes this activity three times to the PlaylistAdapter
 * constructor; row taps arrive in onTrackSelected and row long-presses in onCreateItemContextMenu.
 */
public class Audio623117 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.PlaylistAdapterCallback {

    /**
     * Context menu group ids. onCreateItemContextMenu stores the row position as each item's id
     * and one of these values as its group, and onContextItemSelected switches on the group to
     * pick the action, so each value must stay unique among these constants. The menu built in
     * this class adds groups 1, 2, 3, 4, 6, 11, 12, 13 and 19; the other values are handled in
     * onContextItemSelected if an item carries them.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_CACHE_AND_PLAY = 11;
    private static final int CONTEXT_CACHE_DOWNLOAD = 12;
    private static final int CONTEXT_CACHE_CANCEL = 13;
    private static final int CONTEXT_CACHE_AND_APPEND = 14;
    private static final int CONTEXT_CACHE_AND_INSERT = 15;
    private static final int CONTEXT_CACHE_PAUSE = 16;
    private static final int CONTEXT_CACHE_STOP = 17;
    private static final int CONTEXT_CACHE_RESET_POSITION = 18;
    private static final int CONTEXT_CACHE_DELETE = 19;

    /**
     * Managed dialog ids for showDialog. DIALOG_GETTINGTRACKINFO is the progress dialog shown
     * while a lookup runs, and its onPrepareDialog branch is what actually starts the lookup;
     * DIALOG_TRACKINFO is the result dialog, filled from the trackInfo fields each time it is
     * prepared.
     */
    private static final int DIALOG_TRACKINFO = 2;
    private static final int DIALOG_GETTINGTRACKINFO = 3;

    /**
     * Request codes for the storage permission step. They are also stored in pendingRequestCode
     * and choose the ringtone type in requestStoragePermission and onRequestPermissionsResult, so
     * each must map to exactly one RingtoneManager type there.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;

    /**
     * Request code used when opening the system write-settings screen; onActivityResult matches it
     * to resume or cancel the pending ringtone operation.
     */
    private static final int ACTIVITY_REQUEST_CHANGE_SETTINGS = 50;

    private static boolean firstLaunch = true;

    /**
     * Rotation read from the default display at the end of onCreate; stays -1 if no display was
     * returned.
     */
    private int initialRotation = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, which sets it back
     * to false.
     */
    private boolean retainingInstance;

    /**
     * Bound cache service, set in cacheConnection.onServiceConnected. When it is null the context
     * menu actions fall back to starting AudioCacheService with an intent instead of calling it
     * directly.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * Registered in onStart and unregistered and nulled in onStop; every broadcast it gets starts
     * a fresh CacheSyncTask.
     */
    private AudioCacheServiceReceiver cacheServiceReceiver;

    /**
     * Root view of the track-info dialog, inflated once in onCreateDialog and read by
     * onPrepareDialog to fill the fields and by onSaveInstanceState to read the scroll position.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before the progress dialog is shown, saved as a
     * parcelable in instance state, and cleared once the result is delivered or the lookup is
     * cancelled, so a non-null value means a lookup is still pending.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Static, so all instances of this activity share one gate; shouldShowAds asks it on each
     * call.
     */
    private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();

    /**
     * Refresh action item, kept only when needRefreshAction is true; startProgressAnimation swaps
     * a ProgressBar into it and stopProgressAnimation clears it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner was asked for before the options menu existed; onCreateOptionsMenu starts
     * the spinner when it finds this flag, and it is saved in instance state so a rotation during
     * expansion keeps showing progress.
     */
    private boolean progressPending;
    /**
     * Whether the refresh action is offered at all; true only for expandable playlists and saved
     * across instance state.
     */
    private boolean needRefreshAction;

    /**
     * Playlist shown in the list. It is replaced by the service's matching instance on connect and
     * by the manager's loaded or expanded playlist on broadcast, so other code should read this
     * field each time rather than keep its own reference.
     */
    private Playlist playlist;
    /**
     * True when the resource arrays describe a playlist that must be loaded or expanded through
     * the playlist manager rather than built directly in onCreate.
     */
    private boolean playlistExpandable;

    /**
     * Cleared when the cache service disconnects.
     */
    private PendingTask pendingLoader;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private CacheSyncTask cacheSyncTask;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Asks for track 0 to be played once both the playlist and the service are ready;
     * onServiceConnected and refreshPlaylistView each clear it when they act on it.
     */
    private boolean pendingPlaylistRefresh;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, -1 when there is none.
     * Whichever of onServiceConnected and refreshPlaylistView first has both a playlist and a
     * bound service consumes it and sets it back to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * The ringtone operation waiting on a permission round trip: pendingRequestCode is one of the
     * PERMISSION_REQUEST values and pendingItemId the playlist row, both -1 when nothing is
     * pending. They survive the trip to the settings screen or the permission prompt and are
     * cleared on denial, cancel or completion.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;

    /**
     * Passed to MenuActionHandler.getTitle to build the fallback share text; starts at -1.
     */
    int lastTrackIndex = -1;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so
     * onSaveInstanceState can save it and onCreate can restore it.
     */
    private String statusText;

    /**
     * Read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Single Toast reused by showToast, so a quick run of mode changes replaces the shown message
     * instead of queuing one toast per tap.
     */
    private Toast toast = null;

    /**
     * Colours used by the control icons and labels; accentColor and secondaryColor keep these
     * initial values until applyThemeColors resolves them from the toolbar theme or a given
     * accent.
     */
    private int backgroundColor;
    private int accentColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * Feature switches checked both when building the context menu and again when an item is
     * selected; shareAsAction decides whether the share option is pinned to the toolbar or
     * removed.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;


    /**
     * Created on the thread that constructs the activity, so runnables posted from lookup
     * callbacks run on the UI thread, where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();


    // Track info support
    volatile String lastBadUrl;


    /**
     * Service reference obtained in onServiceConnected; null until then and set to null again in
     * onDestroy.
     */
    private AudioService audioService;
    /**
     * serviceBinding is set before bindService is called and serviceBound once the connection
     * arrives; onStart checks both so a second bind is not started while one is still in flight,
     * and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Connection to AudioService. When it connects, it syncs the playback UI, reconciles this
     * activity's playlist with the one the service holds, and then starts any pending autoplay,
     * which must come after the service has been given the playlist.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service whose get() may return null, which is
            // why the steps below check audioService before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // Returning to a track that is paused in the service restarts the blinking of the
            // current-time label.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Check if the service has recreated the playlist
            if (playlist != null) {
                // If the service already holds a non-empty playlist that matches ours, its
                // instance is adopted so the service's current index and state show in the list;
                // if it holds no playlist or an empty one, ours is handed over instead. A
                // non-empty playlist that does not match is left in the service untouched.
                if (audioService != null) {
                    Playlist newPlaylist = audioService.getPlaylist();
                    if (newPlaylist != null && newPlaylist.size() != 0) {
                        // Use the service's playlist if it matches the current playlist.
                        if (playlist.isSamePlaylist(newPlaylist)) {
                            // Keeps the service's instance rather than ours, so both sides now
                            // share one Playlist object and later changes to the current index are
                            // seen by both.
                            playlist = newPlaylist;

                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            // Update our view with the new playlist
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(newPlaylist);
                            }
                        }
                    }
                    else {
                        // This makes the playlist in the service current.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                    }
                    // Autoplay takes priority over a pending refresh; both flags are cleared here
                    // so refreshPlaylistView does not start the same track a second time.
                    if (autoPlayTrack >= 0) {
                        // This has to be done after the service initializes with the current playlist
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingPlaylistRefresh = false;
                    }
                    else if (pendingPlaylistRefresh) {
                            playTrack(0);
                            pendingPlaylistRefresh = false;
                    }
                }
            }

            // Icons are refreshed here because getShuffleMode and getRepeatMode can fall back to
            // the service's modes, which only become readable once it is connected.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it switches the service to one cache file and
     * then merges this activity's own cache file into it, in that order; on disconnect it clears
     * the flag and the pending loader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Same binder pattern as the audio service, but the result is used without a null
            // check on the next lines.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeCache("Audio623117_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingLoader = null;
        }
    };

    /**
     * While playback is paused, each tick of this timer toggles the current-time label between
     * visible and invisible; resetTitleBlink stops the timer and leaves the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    private boolean titleBlinkVisible = false;

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio623117_activity_title);
    }

    /**
     * Ads are shown only when the shared gate allows them for this activity.
     */
    @Override
    protected final boolean shouldShowAds() {
        if (adGate.isAllowed(this, "none")) {
            return true;
        }
        return false;
    }

    /**
     * Called on return from the write-settings screen opened by requestSettingsPermission. If the
     * permission is now granted the pending operation continues with the storage-permission step;
     * otherwise it is dropped, so the user must pick the menu item again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ACTIVITY_REQUEST_CHANGE_SETTINGS) {
            if(canWriteSystemSettings()) {
                // We got permission, so execute pending operation, if any
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    // Both pending values must still be set; they can be -1 here if the pending
                    // operation was already cleared.
                    requestStoragePermission(pendingRequestCode, pendingItemId);
                }
            }
            else {
                // We don't have permission, so cancel pending operation
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the instance is being retained for a configuration change; the flag is reset in
     * the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the controls, the list and the playlist. The controls stub is inflated before any
     * findViewById for the buttons, and the RecyclerView and its layout manager are set up before
     * the playlist is built, because refreshPlaylistView needs recyclerView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken first because the receivers registered in onStart and the playlist manager's
        // replies all go through this local broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio623117_activity_title);

        View view;

        // The controls live in a ViewStub; when the stub is missing (already inflated, or absent
        // from this layout) the buttons are looked up directly in the content view.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(ViewStub.NO_ID);
            view = stub.inflate();
            if (view == null) {
                // Inflation failed: hide stub so it doesn't take up space.
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is wired only if the layout provides it, so layouts without some of these
        // buttons still work.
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }


        // Create our playlist view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row count changes do not change the RecyclerView's own size, which lets it skip relayout
        // of itself on adapter updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Check for system resume
        if (savedInstanceState != null) {
            // Restores what onSaveInstanceState wrote; the key strings here must match those used
            // there exactly, or the values silently come back as null, false or 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for loading from notification
        Intent intent = getIntent();
        // The notification extra is read only on a fresh start; after a restore the intent is the
        // same, and reading it again would play the track once more on every rotation.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Set false here so that neither onServiceConnected nor refreshPlaylistView starts track 0
        // unless something later asks for it.
        pendingPlaylistRefresh = false;

        // If the manager is still busy from an earlier instance, no new load is started; its
        // result reaches PlaylistManagerReceiver, registered in onStart. Only a fresh start
        // recomputes the expandable flag, since a restore already brought it back.
        if (Audio623117_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio623117_track_types,
                        R.array.Audio623117_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A spinner is shown only while the manager is expanding, not while it is only loading
            // or saving.
            if (Audio623117_PlaylistManager.isExpanding(this)) {
                startProgressAnimation();
            }
        }
        else {
            // No manager work in progress: an expandable playlist is loaded from its saved file,
            // and any other playlist is built straight from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio623117_track_types,
                    R.array.Audio623117_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Get mode information from the loaded playlist, if it exists
                long maxAge;
                // With a track-info dialog open or a lookup pending, a max age of 0 is passed;
                // otherwise 1000 * 60 * 60 * 24 = 86,400,000 ms, which is 24 hours.
                if (showingTrackInfo || trackInfoItem != null) {
                    maxAge = 0;
                }
                else {
                    maxAge = 1000 * 60 * 60 * 24;
                }
                // The result arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
                // second one triggers expandPlaylist.
                loadPlaylist(maxAge);
            }
            else {
                // Non-expandable playlists are built synchronously from the four resource arrays,
                // with the stored shuffle and repeat modes and this class as owner, and shown at
                // once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio623117/playlist_582424_609878_623117";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Audio623117_track_files, R.array.Audio623117_track_titles, R.array.Audio623117_track_descriptions,
                        R.array.Audio623117_track_types);
                // The id set on the expander and the one in expandPlaylist are the same string,
                // which lets isSamePlaylist match playlists built by either route.
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = this.getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Display an Ad, if one was loaded. This has to be after the content view is set.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Save the rotation we start out with
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The display can be null, in which case initialRotation stays -1.
        if (display != null) {
            initialRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the accent from the toolbar theme.
        applyThemeColors(-1);

    }

    @Override
    public void onStart() {
        // Binds the services and registers the receivers torn down in onStop, then resets the
        // controls; playback details are filled in only once the audio service connects.
        super.onStart();

        // Re-read on every start so a preference change made elsewhere takes effect when the user
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindService with BIND_AUTO_CREATE creates the service if it is not running; the
        // connection callback arrives later on the main thread.
        if (!serviceBound && !serviceBinding) {
            // If service isn't already bound, bind to it
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev609878.app582424.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is rebound on each start because onStop always unbinds it.
        if (!cacheServiceBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only when its field is null; onStop unregisters and nulls
        // it, so each start and stop pair registers and removes it exactly once.
        if (audioServiceReceiver == null) {
            // Create new service receiver and register it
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
            // Create new service receiver and register it
            IntentFilter filter = new IntentFilter("com.mivorio.dev609878.app582424.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev609878.app582424.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Create and register new receiver
            IntentFilter filter = new IntentFilter("com.mivorio.dev609878.app582424.Audio623117.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev609878.app582424.Audio623117.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev609878.app582424.Audio623117.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev609878.app582424.Audio623117.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev609878.app582424.Audio623117.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Any status change, download, deletion or error from the cache service triggers a new
        // CacheSyncTask through this receiver.
        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev609878.app582424.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev609878.app582424.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev609878.app582424.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev609878.app582424.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheServiceReceiver, filter);
        }

        // Runs before the service connection arrives, so with no service yet it disables the seek
        // bar, zeroes the times and shows the no-track title; onServiceConnected runs it again
        // with real data.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        // Saves the playlist, stops background work, releases both services and every receiver,
        // and drops cached views, undoing what onStart set up.
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving, so two saves of
        // the same file are not started at once.
        if (playlistExpandable && !Audio623117_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // The sync task reads cacheService and audioService from this activity, which become
        // unusable once they are unbound below.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBinding is cleared here too, so the next onStart binds again even if this bind
        // never completed.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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

        // Dropping these forces fresh lookups on the next start; the progress updater stops
        // rescheduling itself once it finds seekBar null.
        trackTitleView = null;
        seekBar = null;

        // Removes the spinner and clears progressPending, so a restart does not show a stale
        // refresh spinner.
        stopProgressAnimation();
    }

    /**
     * Builds the long-press menu for one row. The row position becomes each item's id and the
     * action its group, and nothing is added when there is no playlist or the position is out of
     * range.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem audioItem = null;

        // With no playlist or an invalid index the menu stays empty.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also needs isPhone, which treats a device whose telephony
                // reports no phone type as unable to ring.
                if (ringtoneEnabled && isPhone()) {
                        menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
                }
                // Download-related entries appear only for items that report themselves
                // downloadable.
                if (audioItem != null && audioItem.isDownloadable()) {
                    menu.add(CONTEXT_CACHE_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(CONTEXT_CACHE_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                    menu.add(CONTEXT_CACHE_CANCEL, position, 0, R.string.audio_context_menu_cancel_download);
                    menu.add(CONTEXT_CACHE_DELETE, position, 0, R.string.audio_context_menu_delete_download);
                }
            }
        }
    }

    /**
     * Row tap from the adapter; negative positions, such as RecyclerView.NO_POSITION (-1), are
     * ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }

        // Play the track at the specified position.
        playTrack(position);

        String eventName = Audio623117.getEventName();
        String title = getString(R.string.Audio623117_activity_title);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Handles the transport and mode buttons by view id. Play, pause and stop need a bound
     * service; previous and next fall back to moving the local selection when the service is not
     * playing this playlist.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent intent;

            int id = v.getId();
            // Play first hands this playlist to the service, so the track index in the intent
            // refers to our list; with no playlist, index 0 is sent.
            if (id == R.id.play) {
                if (audioService != null) {
                    // This causes current playlist to actually change
                    audioService.setPlaylist(playlist);
                    // startPosition is reset to 0 before the play intent is sent.
                    audioService.startPosition = 0;

                    String actionName = audioService.getPlayAction();

                    intent = new Intent(actionName, null, this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    String eventName = Audio623117.getEventName();
                    String title = getString(R.string.Audio623117_activity_title);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    String actionName = audioService.getPauseAction();
                    intent = new Intent(actionName, null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    String actionName = audioService.getStopAction();
                    intent = new Intent(actionName, null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // Only when the service holds this playlist is the command sent to it; otherwise
                // the selection moves in the local playlist and the list is redrawn, without
                // starting playback.
                if (isPlayingThisPlaylist()) {
                    String actionName = audioService.getPreviousAction();
                    intent = new Intent(actionName, null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    // Without a playlist there is nothing to move, so the user gets an error
                    // toast.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    String actionName = audioService.getNextAction();
                    intent = new Intent(actionName, null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id ==R.id.indicator_shuffle) {
                // Toggles: SEQUENTIAL turns into SHUFFLE and any other mode turns into SEQUENTIAL,
                // each with a toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Turn shuffle on
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    // Set for sequential mode
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a toast;
                // any other mode value is left as it is.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles the row context menu actions. The item id is the row position and the group id the
     * action, as set in onCreateItemContextMenu; groups not listed here go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // An id of -1 is not a row position, so the item is passed to the superclass.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent;
        int group = item.getGroupId();
        switch (group) {
            // Only records the item and shows the progress dialog; the lookup itself starts in
            // onPrepareDialog for that dialog.
            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTINGTRACKINFO);
                    }
                }
                break;

            // Ringtone, notification and alarm share one chain: the write-settings permission
            // comes first (always granted below API 23), then the storage permission, then
            // setRingtone. The request code and row are carried through pendingRequestCode and
            // pendingItemId.
            case CONTEXT_MENU_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSystemSettings()) {
                        requestStoragePermission(PERMISSION_REQUEST_RINGTONE, position);
                    }
                    else {
                        requestSettingsPermission(PERMISSION_REQUEST_RINGTONE, position);
                    }
                }
                break;

            case CONTEXT_MENU_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSystemSettings()) {
                        requestStoragePermission(PERMISSION_REQUEST_NOTIFICATION, position);
                    }
                    else {
                        requestSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, position);
                    }
                }
                break;

            case CONTEXT_MENU_ALARM:
                if (alarmEnabled) {
                    if (canWriteSystemSettings()) {
                        requestStoragePermission(PERMISSION_REQUEST_ALARM, position);
                    }
                    else {
                        requestSettingsPermission(PERMISSION_REQUEST_ALARM, position);
                    }
                }
                break;

            // Builds a plain-text share intent from the item's description, falling back to the
            // generic listening-to text when the description is empty. When no intent can be
            // built, the matching error string is shown as a toast instead.
            case CONTEXT_MENU_SHARE:
                intent = null;

                if (shareEnabled) {
                    int error = 0;
                    // error stays 0 only when an intent was built, so the toast below is reached
                    // only with a real message id.
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(position);
                        if (shareItem != null) {
                            String url = buildTrackDescription(shareItem);
                            String share;
                            if (url.length() == 0) {
                                share = getString(R.string.listening_to, MenuActionHandler.getTitle(this, lastTrackIndex));
                            }
                            else {
                                share = url;
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, share);
                        }
                        else {
                            error = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else {
                        error = R.string.error_no_playlist;
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                    else {
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Downloads the item and plays it once the download completes. The play request is
            // packed into a PendingIntent for AudioService with the row index, playlist id,
            // manager prefix and a pending load intent for the saved playlist file, so the track
            // can be started even if this activity is gone. Live streams and non-downloadable
            // items are ignored.
            case CONTEXT_CACHE_AND_PLAY:
                if (playlist != null) {
                    AudioItem pendingItem = playlist.getItem(position);
                    if (pendingItem != null && pendingItem.isDownloadable() && !pendingItem.type.isLiveStream()) {
                        // Download the track, then play it through the pending intent.
                        int id = IdGenerator.next();
                        // A new id is taken for each PendingIntent; intents that differ only in
                        // extras count as the same PendingIntent, so a shared request code would
                        // reuse the earlier one's extras.
                        Playlist pl = playlist;
                        String title = pendingItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev609878.app582424.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
                        if (pl != null) {
                            playIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_ID", pl.id);
                        }
                        playIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_MANAGER_PREFIX", Audio623117_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev609878.app582424.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio623117_PlaylistManager.createLoadIntent(this, "Audio623117_playlist.json");
                        // Flags 0 means an existing matching PendingIntent with this request code
                        // would be reused; the fresh id from IdGenerator avoids that.
                        playIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, id, playIntent, 0);

                        if (playPendingIntent != null) {
                            // With the cache service bound it is called directly; otherwise it is
                            // started with a DOWNLOAD intent carrying the same pending play
                            // intent, so the autoplay request is kept in both paths.
                            if (cacheService != null) {
                                cacheService.startDownload(pendingItem.uri, false, true, playPendingIntent);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.mivorio.dev609878.app582424.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", pendingItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(cacheIntent);
                            }

                            String eventName = Audio623117.getEventName();
                            String activityTitle = getString(R.string.Audio623117_activity_title);
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Same as download-and-play but with autoplay off, so no play PendingIntent is built.
            case CONTEXT_CACHE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem pendingItem = playlist.getItem(position);
                    if (pendingItem != null && pendingItem.isDownloadable() && !pendingItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev609878.app582424.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", pendingItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        else {
                            cacheService.download(pendingItem.uri);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; with none bound the action does nothing.
            case CONTEXT_CACHE_CANCEL:
                if (playlist != null && cacheService != null) {
                    AudioItem pendingItem = playlist.getItem(position);
                    if (pendingItem != null) {
                        cacheService.cancelDownload(pendingItem.uri);
                    }
                }
                break;

            // Both groups just play the chosen row.
            case CONTEXT_CACHE_AND_APPEND:
            case CONTEXT_CACHE_AND_INSERT:
                playTrack(position);
                String eventName = Audio623117.getEventName();
                String activityTitle = getString(R.string.Audio623117_activity_title);
                break;

            // Pause and stop act only when the row is the current track of the service's playlist
            // and that playlist matches ours, so they never touch a different track that is
            // playing.
            case CONTEXT_CACHE_PAUSE:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    String actionName = audioService.getPauseAction();
                    intent = new Intent(actionName, null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case CONTEXT_CACHE_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    String actionName = audioService.getStopAction();
                    intent = new Intent(actionName, null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Resets the saved playback position for a row. For the service's current track it
            // also seeks to 0; for any other row only the cache's stored progress is cleared, and
            // that needs the cache service. The list is redrawn only if something changed.
            case CONTEXT_CACHE_RESET_POSITION:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null) {
                        // Reached when the row is not the service's current track, or the service
                        // holds another playlist.
                        cacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file for the row, calling the bound service directly or starting
            // it with a DELETE intent when it is not bound.
            case CONTEXT_CACHE_DELETE:
                if (playlist != null) {
                    AudioItem pendingItem = playlist.getItem(position);
                    if (pendingItem != null) {
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev609878.app582424.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", pendingItem.uri);
                            startService(cacheIntent);
                        }
                        else {
                            cacheService.deleteCachedFile(pendingItem.uri);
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
     * A background of -1 leaves the background colour unchanged; the accent is handed to
     * applyThemeColors, where -1 again means use the toolbar theme.
     */
    @Override
    protected final void applyColors(int background, int accent) {
        if (background != -1) {
            backgroundColor = background;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(backgroundColor);
            }
        }

        // Runs whether or not the background changed, so the accent is always reapplied.
        applyThemeColors(accent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds the two managed dialogs once per id; onPrepareDialog fills or starts them on each
     * show. Unknown ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder builder;

        switch (id) {
            case DIALOG_TRACKINFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog and onSaveInstanceState read the fields
                // and scroll view from this inflated layout.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView);
                // OK and cancel both clear showingTrackInfo, so a later restore does not bring the
                // dialog back.
                dialog = builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                    break;

            case DIALOG_GETTINGTRACKINFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Back-cancelling the progress dialog cancels a running lookup and clears the
                // pending item; removeDialog discards the dialog so the next request builds a
                // fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTINGTRACKINFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Keeps the share item pinned to the toolbar or removes it, keeps the refresh item only for
     * expandable playlists, and starts a spinner requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With shareAsAction false the share option is removed from the menu entirely.
        if (shareAsAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is stored so the spinner can be put into it; a spinner asked for while
        // the menu did not exist starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startProgressAnimation();
            }
        }
        else {
            // Without a refresh action the field is nulled, so startProgressAnimation only records
            // the request in progressPending.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels a running lookup and drops the item and service references before the superclass
     * tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu. Share builds text from what the service is playing or the selected
     * track; refresh re-expands the playlist; the mode entries set shuffle or repeat without a
     * toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = false;

        switch (item.getItemId()) {
            // Share text: when the service is prepared, the now-playing text (unless empty or the
            // no-track text) plus the current item's uri if it is a URL; otherwise the selected
            // track's description. For example, now-playing "Song" with a URL item gives the
            // listening-to text for "Song", a space, then the uri.
            case R.id.share:
                String shareText = "";

                // Indicate current track or station name
                boolean playing = audioService != null && audioService.isPrepared();
                if (playing) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentTrack.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        // No action running, but we have a track selected
                        shareText = buildTrackDescription(playlist.getCurrentItem());
                    }
                }

                // Falls back to the generic listening-to text when nothing above produced any
                // text.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, MenuActionHandler.getTitle(this, lastTrackIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                itemHandled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;

            // Scroll is saved first so that restoreListScroll returns to the same row after
            // PLAYLIST_EXPANDED rebuilds the list.
            case R.id.refresh:
                saveListScroll();
                expandPlaylist();
                itemHandled = true;
                String eventName = Audio623117.getEventName();
                String title = getString(R.string.Audio623117_activity_title);
                break;

            // Sends the stop action when the service is bound; the item counts as handled either
            // way.
            case R.id.stop:
                if (audioService != null) {
                    String actionName = audioService.getStopAction();
                    intent = new Intent(actionName, null, this, audioService.getClass());
                    startService(intent);
                }
                itemHandled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat entries are handled only when a playlist exists; otherwise the item falls
            // through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemHandled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                }
                break;
        }

        // Items not handled here are passed to the superclass.
        return (itemHandled) ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Scroll position, player state and current track are written on every pause, so they
        // survive the process being killed in the background.
        saveListScroll();

        retainingInstance = false;
    }

    /**
     * For the result dialog, fills each section from the trackInfo fields, hiding the heading,
     * divider and text of every empty one. For the progress dialog, starts the lookup matching the
     * item type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACKINFO) {
            // Fields are filled only while showingTrackInfo is set and the dialog's view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View heading;

                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title shows the track-has-no-title text rather than a blank
                    // line.
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Artist, album, year, stream status and description each follow one pattern: a
                // non-empty value shows its heading, divider line and text, and an empty or null
                // value hides all three with GONE so no gap is left.
                heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied only when a description is shown,
                        // since the other sections here have no scroll position saved for them.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // Scroll to last saved position, if open
                        if (scrollView != null) {
                            // Posted so the scroll happens after the dialog has been laid out;
                            // scrolling before layout has no content height to scroll within.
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
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTINGTRACKINFO) {
            // Chooses the lookup: live streams use the stream info task, unless this uri equals
            // lastBadUrl, in which case empty info is shown at once; asset items read tags from
            // the asset's file descriptor; every other item uses StreamInfoTask on its uri. A
            // missing item falls through to the error runnable at the end.
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                // Live-stream results go through showTrackInfo, which formats the stream status
                // and clears album, artist and year.
                if (audioItem.type.isLiveStream()) {
                    // Live streams: ask the stream for its info, unless it failed before
                    if (isNewUrl(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        ShoutcastInfoTask streamTask = new ShoutcastInfoTask(new ShoutcastInfoTask.LoadListener() {
                            @Override
                            public void onError(String text, int errorCode) {
                                // onLoaded follows with ShoutcastInfo.empty().
                            }

                            @Override
                            public void onLoaded(ShoutcastInfo info) {
                                // A null or empty result records the uri in lastBadUrl, so
                                // reopening info for the same stream skips the network lookup and
                                // shows empty info immediately.
                                if (info == null || info == ShoutcastInfo.empty()) {
                                    lastBadUrl = audioItem.uri;
                                }
                                showTrackInfo(audioItem, info);
                            }
                        });
                        // Stored so that cancelling the progress dialog or onDestroy can cancel
                        // it.
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    // The uri is the last known bad one, so the item's own title and description
                    // are shown with no stream status.
                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                    return;
                }

                trackInfoItem = audioItem;
                // Shared by the asset and remote lookups. It clears the pending state right away,
                // then posts the dialog switch to the handler so the views are touched on the UI
                // thread whichever thread delivers the callback.
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        // A null result becomes empty strings, so every section is hidden except
                        // the title, which falls back to the item's own title.
                        final String title = info != null ? info.title : "";
                        final String album = info != null ? info.album : "";
                        final String artist = info != null ? info.artist : "";
                        final String year = info != null ? info.year : "";
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTINGTRACKINFO);
                                    trackInfoTitle = (title != null && title.length() > 0) ? title : audioItem.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    // The stream-status section is always empty for non-live
                                    // items.
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACKINFO);
                                }
                            });
                        }
                    }
                };
                // Asset items are opened through the AssetManager; the task receives the file
                // descriptor instead of a path.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String url = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
                        // empty folder uses "a.mp3" as it is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened the dialog still appears, showing only
                        // the item's title and description with empty info.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Remaining items are fetched by their uri with StreamInfoTask, reporting back
                // through the same listener.
                StreamInfoTask remoteTask = new StreamInfoTask(listener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{audioItem.uri});
                return;
            }
            // There is no item to look up (for example after a restore without one), so the
            // progress dialog is removed with a toast. This is posted so it happens after the
            // current prepare call.
            if (handler != null) {
                handler.post(new Audio623117TrackInfoErrorRunnable(this));
            }
        }
    }


    /**
     * Checks the submenu entries matching the current shuffle and repeat modes, so the checked
     * state follows changes made with the toolbar buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu subMenu;
        MenuItem menuItem;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                   // SEQUENTIAL checks the off entry; every other shuffle mode checks the on
                   // entry.
                   int resourceId =  (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                       R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(resourceId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int resourceId;
                // ONE_TRACK and ALL_TRACKS check their own entries; any other repeat mode checks
                // off.
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        resourceId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resourceId = R.id.repeat_mode_all;
                        break;
                    default:
                        resourceId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = subMenu.findItem(resourceId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Completes the storage-permission step. The ringtone type comes from the request code and the
     * row from pendingItemId; an empty result array means the request was cancelled and nothing is
     * set.
     */
    @Override
    public void onRequestPermissionsResult(int permssionRequestCode, String permissions[], int[] grantResults) {
        switch (permssionRequestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                // If request is cancelled, the results array is empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_NOTIFICATION:
                // If request is cancelled, the results array is empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_ALARM:
                // If request is cancelled, the results array is empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(permssionRequestCode, permissions, grantResults);
        }
        // Pending values are cleared for every request code, including ones passed to the
        // superclass, so a denied or cancelled request never resumes later.
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * On coming back from the background, an expandable playlist is refreshed according to the
     * manager's stored status: EXPANDED triggers a new expansion and SAVED a load with a 24-hour
     * maximum age; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onRestart();

            // The status is read from storage rather than from a broadcast, since broadcasts sent
            // while the receivers were unregistered in onStop were not delivered.
            PlaylistStatus status = Audio623117_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // Get mode information from the loaded playlist, if it exists
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Writes the keys that onCreate reads back. The scroll offset is taken from the live dialog
     * view only while the dialog is showing; otherwise the last stored value is left out of the
     * bundle and restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved so a lookup interrupted by a configuration change can be
        // restarted for the same item when the progress dialog is prepared again.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    // ==================== AudioActivity Members ====================

    private void applyThemeColors(int color) {
        // Resolves the accent colour (the toolbar theme's text colour when given -1, else the
        // value given) and a secondary colour derived from it, then tints the controls: play,
        // pause, prev, next and the text labels take the accent, and the shuffle and repeat
        // indicators take the secondary colour. If given -1 and the theme cannot be resolved, the
        // current accent is kept.
        if (color == -1) {
            // Default to the toolbar theme's color
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            accentColor = color;
        }

        // The secondary colour equals the accent unless a toolbar theme is found to derive a
        // softer one.
        secondaryColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // Deemphasize secondary icons
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        // SRC_IN keeps each icon's shape and replaces its colour with the filter colour.
        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }

        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }

        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev609878.app582424.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev609878.app582424.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the cached files and the player.
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Activity whose playlist and services the task reads; set by AudioCacheServiceReceiver
         * before execute.
         */
        Audio623117 activity;

        /**
         * Runs on a background thread. With the audio service bound it matches cache flags to the
         * files on disk, starts queued downloads, and makes sure only the active track shows a
         * playing, streaming or paused state; without it only the file checks run. It returns
         * whether anything changed, so the list is redrawn only when needed.
         */
        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            // Nothing is checked without both a playlist and a bound cache service, and then the
            // result is false.
            if (playlist != null && activity.cacheService != null) {
                final boolean cachingEnabled = CachePolicy.isCacheEnabled();
                final boolean autoDownload = CachePolicy.isDownloadAllowed();

                if (activity.audioService != null) {
                    // States for the active track are written only if the service is playing this
                    // playlist; otherwise a placeholder empty item stands in for the playing
                    // track.
                    boolean currentPlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingTrack = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int size = playlist.size();
                    // isCancelled is checked on every row, so a newer sync started by the next
                    // broadcast stops this pass early.
                    for (int i = 0;  i < size && !isCancelled();  i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;

                            boolean isActiveTrack = audioItem.isSameAs(playingTrack);

                            if (activity.cacheService.containsItem(url)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(url);

                                // A marked entry must still have its file while caching is
                                // enabled, otherwise the mark is removed. An unmarked DOWNLOADED
                                // entry becomes marked if its file exists, or is reset to NONE if
                                // not.
                                if (cacheItem.marked) {
                                    // A cached item has to have its file
                                    if (!(cachingEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setMarked(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setMarked(url, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued entries are downloaded only when the policy allows
                                // automatic downloads and the item is downloadable and not a live
                                // stream.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!currentPlaylist || !isActiveTrack)) {
                                    // Only the active track can be playing
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    // Example: a row left in PLAYING after the service moved on to
                                    // another track is set to STOPPED.
                                    changed = true;
                                }
                            }

                            // The active track gets STREAMING or PLAYING while the service plays
                            // and PAUSED while paused; in any other service state its entry is
                            // left as it is.
                            if (currentPlaylist && isActiveTrack) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                else {
                                    continue;
                                }
                                activity.cacheService.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the audio service no playing states can be checked, so only the mark
                    // and file checks run.
                    final int size = playlist.size();
                    for (int i = 0;  i < size && !isCancelled();  i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.marked) {
                                    if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setMarked(url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setMarked(url, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached after every entry whose mark or status was changed;
                                // unchanged rows continue above without setting the flag.
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object o) {
            // Runs on the UI thread; the list is redrawn only if the task was not cancelled and
            // something changed.
            Boolean changed = (Boolean) o;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Updates the seek bar and current-time label from the service and reposts itself every 1000
     * ms while playing. The chain ends when playback stops or seekBar is nulled in onStop;
     * refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    // A position of -1 shows "0:00" in the label.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);

                        String timeText = TimeFormatter.format(currentPosition);
                        setCurrentTime(timeText);
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };


    /**
     * Every cache broadcast cancels the previous sync and starts a new one, so at most one sync
     * runs its loop to the end for the latest state.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio623117.this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Updates the controls from the service's state, position, now-playing text and error
     * broadcasts, but only while the service holds this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Events about another activity's playlist are dropped, so this view's controls never
            // show a track from elsewhere.
            if (!isPlayingThisPlaylist()) {
                // If our view isn't showing the playing track, ignore it.
                return;
            }

            String timeText;
            if ("com.mivorio.dev609878.app582424.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.STATE");
                intent.getIntExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant, since valueOf accepts
                // nothing else.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button and the new title, and resets the seek bar
                    // and time, before the track is ready.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Playing calls refreshPlaybackUi, which sets the duration and restarts the
                    // progress updater.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;

                    // Paused shows the play button and starts the blinking time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    // The seek bar is looked up again here because onStop may have nulled it.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        // On stop the title is cleared unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // The list is redrawn after every state change so the row indicators follow the
                // new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // Update the display
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            // Position updates move the seek bar and time label directly from the broadcast's
            // value.
            if ("com.mivorio.dev609878.app582424.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position =  intent.getIntExtra("com.mivorio.dev609878.app582424.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    timeText = TimeFormatter.format(position);
                    setCurrentTime(timeText);
                }
                return;
            }

            if ("com.mivorio.dev609878.app582424.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows the no-track text; with the service stopped and
                // a real title showing, the title is cleared instead.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
                return;
            }

            // Error broadcasts show their message in the title line.
            if (!"com.mivorio.dev609878.app582424.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev609878.app582424.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Stops the blink only when the time label exists, leaving it visible so a stopped or playing
     * track never keeps a hidden time.
     */
    private void resetTitleBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reloads the banner into the content ad layout after the superclass refresh.
     */
    @Override
    public final void refreshAds() {
        super.refreshAds();
        // Display an Ad, if one was loaded.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Second step of the ringtone chain. It records the pending operation, then asks for the
     * storage permission with a rationale dialog first if the user declined before; if the
     * permission is already granted, it sets the sound at once and clears the pending values.
     */
    private void requestStoragePermission(int requestCode, int itemId) {
        // Set first because the rationale dialog's OK button and onRequestPermissionsResult read
        // these fields rather than the arguments.
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        // Check if we have write permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Only OK goes on to the system prompt; Cancel, any other button and back-cancel
                // all drop the pending operation.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission.
                                        // Result comes back in onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Audio623117.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        }
                );
                return;
            }

            // Request the permission.
            // Result comes back in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            // The result comes back in onRequestPermissionsResult, which reads pendingItemId for
            // the row.
            return;
        }

        // We already have the requested permission
        switch (requestCode) {
            // Permission already held: the request code picks the ringtone type directly.
            case PERMISSION_REQUEST_RINGTONE:
                setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                break;

            case PERMISSION_REQUEST_NOTIFICATION:
                setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case PERMISSION_REQUEST_ALARM:
                setRingtone(itemId, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // Cleared only on this immediate path; the prompt paths clear them in their own callbacks.
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Stores the first fully visible row together with the playlist's player state and current
     * index in this activity's private preferences; commit writes synchronously.
     */
    private void saveListScroll() {
        if (layoutManager != null) {
            // NO_POSITION means no row is fully visible, which is stored as 0.
            int firstScrollPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            // Example: with row 0 partly scrolled off and row 1 fully shown, 1 is stored; with no
            // row fully visible, 0 is stored.
            if (firstScrollPos == RecyclerView.NO_POSITION) {
                firstScrollPos = 0;
            }

            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstScrollPos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the row saved by saveListScroll, or to row 0 when nothing was saved.
     */
    private void restoreListScroll() {
        int scrollPos = 0;
        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            scrollPos = sharedPreferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPos);
            }
        }
    }

    /**
     * Shows the current playlist, creating the adapter the first time and swapping its playlist
     * afterwards, then restores the scroll. Finally it starts a pending autoplay or refresh, but
     * only while the service is stopped, or paused on another playlist, so ongoing playback is not
     * interrupted.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // Create a new adapter
        PlaylistAdapter adapter;
        // The adapter is created only once and then reused, so the RecyclerView keeps the same
        // adapter across playlist reloads.
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio623117);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore scroll
        restoreListScroll();

        // Start a pending playback, if any
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePl = audioService.getPlaylist();
                boolean sameAsPlaying = playlist.isSamePlaylist(servicePl);

                // Example: the service playing any track leaves the autoplay request unused, and
                // it is still cleared to -1, so it is never tried again later.
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // The refresh case plays track 0 under the same stopped-or-paused-elsewhere rule.
                if (pendingPlaylistRefresh) {
                    Playlist servicePl = audioService.getPlaylist();
                    boolean sameAsPlaying = playlist.isSamePlaylist(servicePl);

                    if (audioService.isStopped() || (audioService.isPaused() && !sameAsPlaying)) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
            }
            // Reached after either branch ran, so a consumed refresh request is not repeated.
            pendingPlaylistRefresh = false;
        }
    }

    /**
     * Asks the playlist manager service to build the full playlist from the resource arrays and
     * save it afterwards, showing a spinner until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev609878.app582424.Audio623117.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio623117_PlaylistManager.class);

        // Pass a playlist carrying the current mode settings to the playlist manager.
        Playlist.PlaylistExpander lightweightPlaylistExpander = new Playlist.PlaylistExpander(this);
        // The same id as the playlist built in onCreate, so the expanded result matches earlier
        // playlists and the service's copy.
        lightweightPlaylistExpander.id = "Audio623117/playlist_582424_609878_623117";
        lightweightPlaylistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        lightweightPlaylistExpander.shuffleMode = getShuffleMode();
        lightweightPlaylistExpander.repeatMode = getRepeatMode();
        lightweightPlaylistExpander.ownerClassName = this.getClass().getName();
        Playlist lightweightPlaylist = lightweightPlaylistExpander.build();

        // The mode-carrying playlist is passed through a static holder on the manager rather than
        // in the intent.
        Audio623117_PlaylistManager.setLoadedPlaylist(lightweightPlaylist);

        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILES_RES_ID", R.array.Audio623117_track_files);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio623117_track_titles);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio623117_track_descriptions);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio623117_track_types);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", "Audio623117_playlist.json");
        // The expanded playlist is saved to the same file that loadPlaylist and savePlaylist use.
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startProgressAnimation();
    }

    private void setTrackTitle(String s) {
        // Recorded even if no title view exists, so the text is still saved in instance state.
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Selects the row, hands this playlist to the service and sends a play intent for the row. The
     * service must be bound and the adapter must return an item for the position; otherwise only
     * the local selection changes.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item is taken from the adapter only to check that the position names a real row
        // before anything is sent.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = (adapter != null) ? adapter.getItem(position) : null;

        if (selectedItem != null && audioService != null) {
            // Make the current playlist the service's playlist
            audioService.setPlaylist(playlist);
            // The start position is reset and auto resume turned off before the play intent is
            // sent.
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX", position);
            startService(intent);

            // Bind to the service if we aren't bound yet; otherwise update our view now.
            trackTitleView = null;
            // Nulling trackTitleView makes refreshPlaybackUi take the service's now-playing text.
            // If not bound yet, the same play intent is used to bind, and the connection callback
            // refreshes the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Puts a ProgressBar into the refresh action if the menu item exists; otherwise it sets
     * progressPending so onCreateOptionsMenu starts the spinner once the item is created.
     */
    private void startProgressAnimation() {
        boolean postpone = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            postpone = false;
        }
        // Start it once the refresh action is available
        progressPending = postpone;
    }

    /**
     * Restores the refresh icon and clears any postponed request.
     */
    private void stopProgressAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressPending = false;
    }

    /**
     * Both time setters find their label on first use and cache it; a missing label makes the call
     * do nothing.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // SHUFFLE keeps the current icon and tints it with the accent colour to show it is on;
            // every other mode resets the icon and uses the secondary colour.
            switch(mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            // ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both tinted
            // with the accent; OFF and any other mode use the plain icon in the secondary colour.
            switch(mode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * True when the service holds a playlist that isSamePlaylist matches with ours, whether or not
     * anything is actually playing.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. When the
     * service holds this playlist the seek bar is enabled and, once prepared, shows duration and
     * position and the progress updater starts; otherwise everything is reset and the title shows
     * the no-track text.
     */
    private void refreshPlaybackUi() {
        // Looked up on every call because onStop nulls the cached seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean playingThisPlaylist = audioService != null && isPlayingThisPlaylist();
            if (playingThisPlaylist) {
                seekBar.setEnabled(true);

                // Duration and position are read only after the service reports prepared; before
                // that the bar just sits at 0.
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is replaced only when no title view is cached, no status is known,
                    // or it shows the no-track text, so an error message set earlier stays
                    // visible.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String timeText;
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        timeText = TimeFormatter.format(currentPosition);
                        setCurrentTime(timeText);
                    }
                    else {
                        currentPosition = 0;
                        seekBar.setProgress(currentPosition);
                        timeText = "0:00";
                        setCurrentTime(timeText);
                    }

                    duration = audioService.getDuration();
                    timeText = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
                    setTotalTime(timeText);

                    // Only while playing is the one-second updater chain started.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each refresh. Dragging seeks the service only while it
                // still holds this playlist; otherwise the label just follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                                String timeText = TimeFormatter.format(progress);
                                setCurrentTime(timeText);
                            }
                            else {
                                String timeText = TimeFormatter.format(progress);
                                setCurrentTime(timeText);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Play or pause button chosen from the service's current playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // The bar is disabled so the user cannot seek a track belonging to another
                // playlist.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while playing and only for this playlist; in every other
        // case the play button shows.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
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
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the share text for an item from its title, album, artist and year plus its uri when
     * it is a URL, and wraps the result in the listening-to string.
     */
    private String buildTrackDescription(AudioItem audioItem) {
        String track = "";
        if (audioItem != null) {
            String audioString = audioItem.uri;
            String title = audioItem.title;
            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;

            boolean hasTitle = title != null && title.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            // Examples: title "T" with album "A", artist "R" and year "Y" gives "T (A, R, Y)";
            // with no album it gives "T (R, Y)"; with only a year it gives "T (Y)"; with none of
            // them just "T". A URL item then gets a space and its uri appended.
            if (hasTitle) {
                track = title;
                if (hasAlbum || hasArtist || hasYear) {
                    track += " (";
                    if (hasAlbum) {
                        track += album;
                        if (hasArtist) {
                            track += ", " + artist;
                        }
                        if (hasYear) {
                            track += ", " + year;
                        }
                    }
                    else {
                       if (hasArtist) {
                           track += artist;
                           if (hasYear) {
                               track += ", " + year;
                           }
                        }
                        else {
                           if (hasYear) {
                                track += year;
                            }
                        }
                    }
                    track += ")";
                }
                if (audioItem.isUrl()) {
                    if (track.length() > 0) {
                        track += " ";
                    }
                    track += audioItem.uri;
                }
            }
            else {
                // Without a title only the uri is used, even for non-URL items; a null item or
                // empty uri gives an empty string.
                if (audioString != null && audioString.length() > 0) {
                    track = audioItem.uri;
                }
            }
        }

        // The text is always wrapped, so a null item still yields the listening-to string with an
        // empty argument.
        track = getString(R.string.listening_to, track);
        return track;
    }

    /**
     * Ends a lookup that produced stream info (or empty info): clears the pending state at once,
     * then on the UI thread replaces the progress dialog with the result dialog, showing the
     * item's title and description and, for real stream info, a status block. Album, artist and
     * year are always cleared.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTINGTRACKINFO);
                    String shoutcast = "";
                    // Empty info and null both take the plain-title branch, so no status block is
                    // shown.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        // The platform line separator divides the title from the current song and
                        // separates the status lines.
                        String crlf = System.getProperty("line.separator");
                        trackInfoTitle = audioItem.title;
                        // Example: item title "Station" and song "Song" give "Station", two line
                        // breaks, then "Song"; an empty song title leaves just "Station".
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = trackInfoTitle + crlf + crlf + shoutcastInfo.getSongTitle();
                        }

                        // A non-zero status shows the online text and zero shows offline, followed
                        // by listener counts, peak, maximum and bitrate, each on its own line.
                        shoutcast += getString((shoutcastInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf;
                        shoutcast += getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + crlf;
                        shoutcast += getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + crlf;
                        shoutcast += getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + crlf;
                        shoutcast += getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoDescription =  audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACKINFO);

                    isNewUrl(audioItem.uri);
                }
            });
        }
    }

    /** Drops the pending track-info lookup (as showTrackInfo does first). */
    void resetTrackInfo() {
        // Three small helpers that each do one step of what the lookup callbacks do: clear the
        // pending lookup, reset the dialog scroll, and remove the progress dialog.
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** Makes the track-info dialog open at its top. */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** Removes the "getting track info" progress dialog. */
    void hideTrackInfoProgress() {
        removeDialog(DIALOG_GETTINGTRACKINFO);
    }

    /**
     * False for null and for the uri recorded in lastBadUrl; every other uri counts as new.
     */
    private boolean isNewUrl(String html) {
        return (html != null && !html.equals(lastBadUrl));
    }

    /**
     * True only with a bound cache service, a non-empty file name and an existing file at the path
     * the service gives for it.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    // Hands the new playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Needs both a bound service and a new playlist. When the service's own playlist is not
        // identical to ours but matches the new one, the service's current track is looked up in
        // the new playlist so it stays selected; a service playlist that matches neither makes the
        // method return with the service untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePl = audioService.getPlaylist();
            if (servicePl != null) {
                Playlist.prepare();
                if (!servicePl.isIdenticalTo(playlist)) {
                    if (!servicePl.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if the item at it is the item the
                    // service reports as current.
                    int currentTrackIndex = servicePl.getCurrentIndex();
                    // Example: the service's index is 3 but item 3 is not its current item, so the
                    // current item is looked for in the new playlist by item first, then by uri;
                    // if both fail the index stays -1 and no track is selected.
                    if (currentTrackIndex == -1 || !AudioItem.areSame(servicePl.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrackIndex = newPlaylist.indexOf(currentItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentTrackIndex = -1;
                        }
                    }

                    // Set the active track
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        // An invalid index, including -1, leaves the new playlist's selection
                        // unchanged.
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The player state is copied from the service whenever it held a playlist,
                // identical or not.
                newPlaylist.playerState = audioService.getState();
            }
            // This makes the playlist in the service current.
            audioService.setPlaylist(newPlaylist);
            // startPosition is reset whenever the service gets the new playlist, without changing
            // auto resume.
            audioService.startPosition = 0;
        }
    }

    /**
     * True only when external storage reports the MEDIA_MOUNTED state.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as a phone; only a reported PHONE_TYPE_NONE makes this
     * false.
     */
    private boolean isPhone() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Last step of the ringtone chain. It checks external storage, a valid row, that the item is
     * not a live stream and, for ringtones only, that the device is a phone, then starts
     * SetRingtoneService with the item, the playlist folder and the type. Each failed check shows
     * its own toast.
     */
    private void setRingtone(int itemId, int ringtoneType) {
        AudioItem audioItem = null;

        if (isExternalStorageMounted()) {

            if (playlist != null) {
                // An out-of-range row leaves audioItem null and leads to the could-not-get-item
                // toast.
                if (playlist.isValidIndex(itemId)) {
                    audioItem = playlist.getItem(itemId);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String text = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    } else if (ringtoneType != RingtoneManager.TYPE_RINGTONE || isPhone()) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        // Only the ringtone type reaches this branch, on devices without
                        // telephony.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneTypeDesc = getRingtoneTypeName(ringtoneType);
            String text = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeDesc);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resourceId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resourceId);
    }

    /**
     * Passes the playlist to the manager through its static holder and starts a save to the shared
     * JSON file; completion is broadcast as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev609878.app582424.Audio623117.PlaylistManager.action.SAVE", null, this, Audio623117_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", "Audio623117_playlist.json");
        Audio623117_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts an asynchronous load of the saved file with the given maximum age; the reply is
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev609878.app582424.Audio623117.PlaylistManager.action.LOAD", null, this, Audio623117_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", "Audio623117_playlist.json");
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(intent);
    }

    /**
     * The same click listener handles both buttons and tells them apart by the which argument;
     * back-cancel goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Below API 23 (M) there is no per-app write-settings permission, so this is always true
     * there.
     */
    private boolean canWriteSystemSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this));
    }

    /**
     * First step of the ringtone chain on API 23 and later. It records the pending operation,
     * explains why the permission is needed, and on OK opens the system write-settings screen for
     * this package; onActivityResult continues from there.
     */
    private void requestSettingsPermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission, which launches the system settings screen.
                                // Result comes back in onActivityResult.
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The screen is opened with a package URI for this application.
                                intent.setData(Uri.parse("package:com.mivorio.dev609878.app582424"));
                                startActivityForResult(intent, ACTIVITY_REQUEST_CHANGE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                }
        );
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The stored mode wins. readStoredShuffleMode returns SEQUENTIAL when no key is saved, so
        // the playlist, then the service, then SEQUENTIAL are only consulted when the preferences
        // object itself is null.
        Playlist.ShuffleMode mode = readStoredShuffleMode();
        if (mode == null) {
            // Nothing stored yet
            if (playlist != null) {
                 mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                 mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same order as getShuffleMode, with OFF as the default when no repeat key is saved.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readStoredRepeatMode();
        if (mode == null) {
            // Nothing stored yet
            if (playlist != null) {
                 mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                 mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * The saved string must be a RepeatMode constant name, since valueOf accepts nothing else.
     */
    private Playlist.RepeatMode readStoredRepeatMode() {
        SharedPreferences sharedPreferences = getAppPrefs();
        return sharedPreferences != null
                ? Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Read from the PLAYLIST_MODE key that setShuffleMode writes.
     */
    private Playlist.ShuffleMode readStoredShuffleMode() {
        SharedPreferences sharedPreferences = getAppPrefs();
        return sharedPreferences != null
                ? Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Private preferences file holding both modes, so the choice is shared by every instance of
     * this activity.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.mivorio.dev609878.app582424.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to our playlist and to the service's, saves it and shows an optional toast.
     * Turning shuffle on reshuffles our playlist, and the service's is shuffled only if its order
     * differs from ours, so a playlist shared by both is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            // Override the current shuffle mode
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's playlist may be a different object from ours or the same one, which the
        // order check below accounts for.
        Playlist servicePl = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePl != null) {
            servicePl.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePl.hasSameOrder(playlist)) {
                    servicePl.shuffle();
                }
            }
        }

        // The icon is updated before saving, so the user sees the change even if the preferences
        // cannot be written.
        updateShuffleIcon(mode);

        // Save the shuffle mode
        SharedPreferences sharedPreferences = getAppPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets repeat on the service through its setter and on our playlist directly, then updates the
     * icon, saves the mode and shows an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode,  String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // Save the repeat mode
        SharedPreferences sharedPreferences = getAppPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }


    /**
     * Handles the playlist manager's replies: a loaded or expanded playlist replaces ours and is
     * synced with the service, a missing saved playlist triggers an expansion, and an expansion
     * error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev609878.app582424.Audio623117.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before our playlist is replaced: the new playlist is pushed to the
                // service only if it holds none or holds a match for the old one.
                boolean injectPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Get mode information from the loaded playlist, if it exists
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The modes are read before the swap so the stored choices override whatever the
                // loaded file contained.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The result comes through the manager's static holder, not through the
                // broadcast's extras.
                Playlist loadedPlaylist = Audio623117_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // Set the loaded playlist's mode
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing before the view refresh keeps the service's current track selected
                    // in the new playlist.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // We save our new copy for possible playing
                    savePlaylist();

                    // Runs after the sync so the service ends up holding this same playlist
                    // object.
                    if (injectPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // The playback UI and the paused blink are refreshed because the playlist
                    // object shown may have changed.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev609878.app582424.Audio623117.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Rebuild playlist
                expandPlaylist();
            }
            else if ("com.mivorio.dev609878.app582424.Audio623117.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, except that the result is not saved here, since
                // the expand request asked the manager to save after expanding, and the spinner is
                // stopped at the end.
                boolean injectPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Get mode information from the loaded playlist, if it exists
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio623117_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // Set the loaded playlist's mode
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (injectPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Stopped whether or not a playlist came back, so a failed expansion does not
                // leave the spinner running.
                stopProgressAnimation();
            }
            else if (!"com.mivorio.dev609878.app582424.Audio623117.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev609878.app582424.Audio623117.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                // changes anything here, by stopping the spinner.
                String statusName = intent.getStringExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopProgressAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * Reuses one Toast so each new message replaces the shown one; null or empty messages are
     * ignored.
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
}
