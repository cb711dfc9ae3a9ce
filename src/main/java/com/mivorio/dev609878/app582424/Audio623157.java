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
import android.graphics.Color;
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
 * Acts as its own click listener for the player buttons and as the adapter's selection and
 * context-menu callbacks, which is why the PlaylistAdapter built in refreshList receives this
 * three times.
 */
public class Audio623157 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.PlaylistAdapterCallback, PlaylistAdapter.ContextMenuListener {

    /**
     * The playlist shown in the list; null until it is built in onCreate or delivered by the
     * playlist manager, and swapped for the service's instance whenever isSamePlaylist says both
     * hold the same tracks, so the current index and player state are then shared with the
     * service.
     */
    private Playlist playlist;
    /**
     * Track waiting for a ringtone, notification or alarm assignment while a permission dialog or
     * the system settings screen is open; -1 means no request is pending, and each exit path of
     * those dialogs resets it.
     */
    private int pendingTrackIndex = -1;
    /**
     * Kind of pending sound assignment, using the same codes as the context menu groups and the
     * permission request codes: 1 ringtone, 2 notification, 3 alarm; -1 when idle.
     */
    private int pendingSoundType = -1;
    /**
     * The refresh action, kept only while needRefreshAction is true; null before the options menu
     * exists, which is what makes startRefreshSpinner defer its work.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner was asked for before the menu existed; onCreateOptionsMenu then
     * starts the spinner, and the value survives recreation through the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; derived from
     * playlistExpandable and restored from the saved state.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe tracks that Audio623157_PlaylistManager must expand;
     * only then does the activity load, expand and save the playlist JSON file through that
     * service, including the save in onStop and the refresh in onRestart.
     */
    private boolean playlistExpandable;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Track index taken from the launch intent's AutoPlayTrack extra on a fresh start; consumed
     * and reset to -1 by whichever of onServiceConnected or refreshList first sees both a playlist
     * and the service.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation recorded in onCreate; stays -1 when no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Last text handed to setTrackTitleText, kept even when the title view is missing; saved and
     * restored so the title survives recreation, and compared with the no_track string to decide
     * whether the service's text or a blank may replace it.
     */
    private String statusText;
    /**
     * Index passed to MenuActionHandler.getTitle when a share description comes out empty.
     */
    int trackIndex = -1;

    /**
     * The bound playback service, read from the binder's serviceRef; it stays set after
     * onServiceDisconnected and is cleared only in onDestroy, so callers test it for null and may
     * still see it after unbinding.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set once the connection callback runs; serviceBindRequested below blocks a second
     * bindService from onStart while the first bind is still in flight, and onStop resets both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Player type read from PodcastPreferences on each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Set by the cache connection callbacks; onStart binds the cache service again only while it
     * is false.
     */
    private boolean cacheServiceBound;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private AudioCacheService audioCacheService;
    /**
     * Dropped when the cache service disconnects.
     */
    private PendingTask progressTask;

    /**
     * Feature switches for the context menu: each one decides both whether its entry is added in
     * onCreateItemContextMenu and whether onContextItemSelected acts on it.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    /**
     * Keeps the share action in the options menu as an always-shown icon when true; when false the
     * action is removed.
     */
    private boolean showShareOption = true;
    /**
     * Registered in onStart for the SetRingtoneService result and error actions, and unregistered
     * and nulled in onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Local broadcast channel shared by the four receivers registered in onStart; these broadcasts
     * stay inside the app process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Contents of the track info dialog (id 2), copied into and out of the saved state so
     * onPrepareDialog can refill the dialog after the activity is recreated; showingTrackInfo is
     * true while that dialog is up.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's description, captured in onSaveInstanceState and
     * reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is shown; it must be set
     * before showDialog(3), because onPrepareDialog reads it to pick the lookup task.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask pendingTask;

    /**
     * At most one sync task is kept; each cache broadcast cancels the previous one before starting
     * another.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Bound to the looper of the thread that constructs the activity, the main thread, so
     * runnables posted to it run where views and dialogs may be changed.
     */
    private final Handler handler = new Handler();
    /**
     * One toast reused by showToast, so a new message replaces the text of the toast on screen
     * instead of queueing another one.
     */
    private Toast toast = null;

    /**
     * When true, the first track is played once both the service and the playlist are ready;
     * onCreate clears it, and onServiceConnected and refreshList clear it after use.
     */
    private boolean autoPlayPending;

    /**
     * Visibility to apply on the next blink tick; flipped after each tick.
     */
    private boolean timeBlinkVisible = false;
    private static boolean showHints = true;

    /**
     * Static, so all instances of the activity share it; shouldShowAds asks it whether ads may
     * appear.
     */
    private static MivorioActivity.AdGate legacyAds = new MivorioActivity.AdGate();

    /**
     * Root of the track info dialog's layout, created in onCreateDialog(2) and read by
     * onPrepareDialog and onSaveInstanceState; null until that dialog has been created.
     */
    private View trackInfoView;
    // last stream url whose html was bad, so that it is not fetched again
    volatile String lastBadHtml;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    private int primaryColor = 0xdfffffff; // translucent white (the default)
    /**
     * Tint for the shuffle and repeat indicators in their inactive states; applyColorTheme derives
     * it from the theme and starts it from primaryColor.
     */
    private int secondaryColor = 0xdfffffff;
    /**
     * Background of the music controls bar, stored by applyColors when a non-white background is
     * given.
     */
    private int toolbarBackgroundColor;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * View references looked up lazily by the setters below; onStop drops the title view and the
     * seek bar so they are found again after a restart.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;

    /**
     * Play and pause occupy the same slot: updatePlayPauseButtons shows exactly one of them
     * whenever both exist.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Connects the activity to AudioService; the same connection object is used by the bind in
     * onStart and the one in playTrack, and onStop unbinds it.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef; the cast fails if another kind of
            // binder reaches this connection.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Controls are refreshed first with whatever playlist the activity holds, before the
            // playlists are reconciled below.
            updateControls();
            // A service paused on this list starts the blinking of the current time, matching what
            // the Paused broadcast does.
            if ((audioService != null) && isPlayingThisPlaylist()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                // Start blinking
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }
            // An empty service gets the activity's playlist; a service already on the same tracks
            // is kept and the activity switches to the service's instance; a service on a
            // different playlist is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // startPosition 0 and autoResume false reset the service's resume state
                    // whenever it is handed a playlist here.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // The playlists match, so use the one from the service
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    // The adapter may not exist yet while the playlist is still being loaded, so
                    // it is tested before use.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A launch-requested track wins over the generic first-track request, and both are
                // cleared once played so a later reconnect does not replay them.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators reflect the stored modes, which getShuffleMode and getRepeatMode read
            // from preferences first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connects to AudioCacheService; onStop unbinds it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // switchCache runs before mergeCache, given the shared cache file name first and the
            // activity's own cache file name second.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio623157_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // progressTask is dropped together with the connection.
            progressTask = null;
        }
    };

    // toggles the visibility of the current time while paused
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the current time's visibility: starting from timeBlinkVisible false,
            // the first tick hides the time and the second shows it again. Ticks do nothing until
            // the view has been looked up.
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and current time once, then reposts itself one second later while the
     * service is playing; once playback stops, the chain ends on its next run.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none; a SeekBar clamps the negative
                    // progress to 0, and the label falls back to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // postDelayed on the seek bar runs the callback on the UI thread through
                        // the view's handler.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected final String getActivityType() {
        // The same word that buildEventName lower-cases into its event name.
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio623157_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return legacyAds.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        // The banner is reloaded into the same container that onCreate fills.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final void applyColors(int backgroundColor, int foregroundColor) {
        // A white background leaves the controls bar as it was; any other color is stored and
        // applied to it, and the foreground color goes through applyColorTheme in both cases.
        if (backgroundColor != Color.WHITE) {
            toolbarBackgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarBackgroundColor);
            }
        }
        applyColorTheme(foregroundColor);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Group ids are the action codes handled in onContextItemSelected (6 info, 1 ringtone, 2
        // notification, 3 alarm, 4 share; 11 download and play, 12 download, 13 cancel, 19 delete for
        // a downloadable track). The item id carries the track index.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, matching the check setAsSound makes
            // before assigning a ringtone.
            if (allowRingtone && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationSound) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            if (item != null && item.isDownloadable()) {
                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, index, 0, R.string.audio_context_menu_download);
                menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    /**
     * Preferences file holding REPEAT_MODE and PLAYLIST_MODE; separate from getPreferences, which
     * holds the list scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev609878.app582424.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stored mode first, then the playlist's, then the service's, then OFF. Because loadRepeatMode
     * substitutes OFF for a missing key, the fallbacks are reached only when getSharedPreferences
     * returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Enum.valueOf throws IllegalArgumentException if the stored string is not a
            // RepeatMode constant name.
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the last fallback and as the default
     * for a missing PLAYLIST_MODE key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Enum.valueOf throws IllegalArgumentException if the stored string is not a
            // ShuffleMode constant name.
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    @Override
    public final void onTrackSelected(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        buildEventName();
        getString(R.string.Audio623157_activity_title);
    }

    /**
     * Builds the controls, restores saved state, and then either builds the playlist directly from
     * resource arrays or asks the playlist manager to load it; binding to the services waits for
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio623157_activity_title);

        // The music controls are inflated from a stub. With an inflated id of View.NO_ID, the
        // inflated root keeps the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // If inflation yields nothing the stub is hidden so it takes no space.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if not already cached, and each gets this activity as its
        // click listener; a missing button is skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null){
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

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The layout must contain the recycler: it is used without a null check here and in
        // playTrack, updateControls and the receivers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so it
        // can skip relayout of itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when the saved state shows the info dialog or an unfinished info lookup; it makes
        // the playlist load below ask for max age 0 instead of 24 hours.
        boolean restoringTrackInfo;

        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The key LastBad7Html must stay identical to the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState
                    .getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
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
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        final Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a recreated activity does not auto-play
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is not already busy the activity decides the playlist's origin itself;
        // otherwise it waits for the manager's broadcasts and shows the spinner only if an
        // expansion is running.
        if (!Audio623157_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio623157_track_types, R.array.Audio623157_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86,400,000 ms is 24 hours; while track info is being restored the value passed
                // is 0.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from four parallel resource
                // arrays, with the same id string as expandPlaylist and the stored shuffle and
                // repeat modes, then shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio623157/playlist_582424_609878_623157";
                Playlist.PlaylistExpander builder = expander.addTracks(this,
                        R.array.Audio623157_track_files,
                        R.array.Audio623157_track_titles,
                        R.array.Audio623157_track_descriptions,
                        R.array.Audio623157_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // On recreation the restored playlistExpandable and needRefreshAction are kept; on a
            // fresh start they are recomputed from the resources.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio623157_track_types, R.array.Audio623157_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio623157_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // White means no explicit color: applyColorTheme then takes the toolbar theme's text
        // color.
        applyColorTheme(Color.WHITE);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Share is kept as an always-shown icon or removed; the refresh item is kept only when
     * needRefreshAction is true, and a spinner requested earlier is started now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareOption) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is about to show; an unknown repeat mode checks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles share, refresh, stop, go-to-current and the shuffle and repeat submenus; anything
     * left unhandled goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                Intent intent = null;

                String description = "";
                AudioItem currentItem;
                int position;
                String trackTitle;
                // A prepared service supplies the text: its now-playing line unless empty or equal
                // to no_track, followed by the item's URI when the item is a URL. For now-playing
                // text T and a URL item, the result is the listening_to string with T, then a
                // space, then the URI.
                if (audioService != null && audioService.isPrepared()) {
                    trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle
                            .equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, trackTitle);
                    }
                    currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isUrl()) {
                            if (description.length() > 0) {
                                description += " ";
                            }
                            description += currentItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    position = playlist.getCurrentIndex();
                    if (position != -1) {
                        currentItem = playlist.getCurrentItem();
                        description = describeNowPlaying(currentItem);
                    }
                }
                // An empty description falls back to the title from MenuActionHandler for
                // trackIndex.
                if (description.length() == 0) {
                    description = getString(R.string.listening_to,
                            MenuActionHandler.getTitle(Audio623157.this, trackIndex));
                }
                // share the link we are playing
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so restoreListPosition can bring
                // the list back after the new playlist arrives.
                saveListState();
                expandPlaylist();
                handled = true;

                buildEventName();
                getString(R.string.Audio623157_activity_title);
                break;
            case R.id.stop:
                if (audioService != null) {
                    // The stop request goes to the service's own class with its stop action rather
                    // than through the binder.
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The shuffle entries leave handled false, so after setShuffleMode the item is also
            // passed to the base class.
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;

                setShuffleMode(mode, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

                setShuffleMode(mode, null);
                break;
            }
            // Repeat entries act only when a playlist exists; without one they fall through to the
            // base class.
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    final Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    final Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    final Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            default:
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Expanding the refresh item's action view shows the spinner; before the item exists, the
     * request is remembered for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // the action is not there yet; start when the menu is created
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred request too, so a later menu creation does not restart a spinner that is
     * no longer wanted.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The playlist is handed over through a static setter on the manager before the SAVE intent
     * starts, so the service finds it when it handles the request; the file name is the same one
     * that load and expand use.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev609878.app582424.Audio623157.PlaylistManager.action.SAVE",
                null, this, Audio623157_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", "Audio623157_playlist.json");
        Audio623157_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the JSON playlist; the outcome comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED to PlaylistManagerReceiver, and a not-loaded answer triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent intent = new Intent("com.mivorio.dev609878.app582424.Audio623157.PlaylistManager.action.LOAD",
                null, this, Audio623157_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", "Audio623157_playlist.json");
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist carrying the id, modes and owner class, then sends
     * the four resource array ids and asks it to save after expanding. The result arrives as
     * PLAYLIST_EXPANDED or ERROR, and the spinner runs until then.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev609878.app582424.Audio623157.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio623157_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio623157/playlist_582424_609878_623157";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio623157_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio623157_track_files);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio623157_track_titles);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio623157_track_descriptions);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio623157_track_types);

        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", "Audio623157_playlist.json");
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use or hands the new playlist to the existing one, restores the
     * scroll position, then handles any pending auto-play.
     */
    private void refreshList() {
        final RecyclerView recycler = recyclerView;
        if (recycler == null) {
            return;
        }
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio623157));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // Auto-play starts only when the service is stopped, or paused on a different
            // playlist, so playback of this list is not restarted. Example: AutoPlayTrack 3 while
            // the service is paused on this same list plays nothing, yet autoPlayTrack is still
            // reset to -1.
            if (autoPlayTrack >= 0) {
                final boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                final boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending the method returns here, before autoPlayPending is cleared.
                return;
            }
            autoPlayPending = false;
        }
    }

    // Keeps the service's current track when the freshly loaded playlist holds the same tracks
    private void syncServicePlaylist(Playlist list) {
        // When the service's list is the same object as the activity's playlist, no index is
        // searched. Otherwise, if its tracks differ from list, the method returns and the service
        // keeps its own list. When they match, the current index is carried over: the service's
        // index if its item equals the service's current item, else that item looked up in list by
        // item and then by URI.
        if (audioService != null && list != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(list)) {
                        return;
                    }
                    // Example: the service's index is -1 while its current item sits at position 4
                    // of list; indexOf finds 4 and list becomes current at 4. A failed lookup
                    // leaves -1, and isValidIndex then keeps list's own index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = list.indexOf(item);
                            if (index == -1) {
                                index = list.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (list.isValidIndex(index)) {
                        list.setCurrentIndex(index);
                    }
                }
                // The player state is copied even when the lists are the same object; the service
                // is then given list with startPosition reset, and with no service playlist at all
                // list is handed over unchanged.
                list.playerState = audioService.getState();
            }
            audioService.setPlaylist(list);
            audioService.startPosition = 0;
        }
    }

    private void restoreListPosition() {
        // Reads listIndex from the activity's own preferences, defaulting to the top row.
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * player state and current index; commit writes synchronously before returning.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scroll state is saved on each pause so it survives a refresh or a restart.
        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart: an expanded one is expanded again, a
        // saved one reloaded with a 24-hour max age; other statuses change nothing.
        if (playlistExpandable) {
            AdManager.reset();
            final PlaylistStatus playlistStatus = Audio623157_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // load the playlist anyway, in case anything has changed
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);

        // Binding happens once per start cycle: serviceBindRequested holds off a second bind until
        // onStop clears it.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            final Intent intent = new Intent("com.mivorio.dev609878.app582424.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE",
                    0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever its connection has not yet reported in.
        if (!cacheServiceBound)
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is created and registered only when its field is null; onStop unregisters
        // and nulls it, which keeps registrations paired across restarts.
        if (audioServiceReceiver == null) {
            final IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev609878.app582424.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev609878.app582424.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev609878.app582424.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev609878.app582424.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev609878.app582424.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter(
                    "com.mivorio.dev609878.app582424.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev609878.app582424.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev609878.app582424.Audio623157.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("com.mivorio.dev609878.app582424.Audio623157.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.mivorio.dev609878.app582424.Audio623157.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.mivorio.dev609878.app582424.Audio623157.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.mivorio.dev609878.app582424.Audio623157.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, broadcastFilter);
            }
        }

        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev609878.app582424.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev609878.app582424.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev609878.app582424.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev609878.app582424.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheServiceReceiver, filter);
        }
        // Controls are refreshed at the end of start, whether or not the service has connected
        // yet.
        updateControls();
    }

    /**
     * Builds the analytics event name of this activity type.
     */
    private static String buildEventName() {
        // Example: Audio lower-cased gives audio, so the result is audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Stopping also forces the time visible, since the blinker may have left it hidden.
     */
    private void stopBlinking() {
        if ((timeBlinker != null) && (currentTimeView != null)) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated before the view lookup, so the text is remembered even when the title
     * view is absent.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The pause button shows only when playing is true and the service is on this playlist;
     * otherwise play shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Marks the index as current, then asks the service to play it through a play intent carrying
     * the index. Nothing is sent when the adapter has no item at that index or the service is not
     * connected yet.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter rather than the playlist; recyclerView must exist.
        AudioItem selected = adapter != null ? adapter.getItem(index) : null;
        if (selected != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX", index);
            startService(intent);
            // The title view reference is dropped so the next update looks it up again.
            trackTitleView = null;
            // If the connection has not completed, the same intent is also used to bind, and
            // updateControls then waits for onServiceConnected.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    /**
     * Active shuffle keeps the current drawable and tints it primaryColor; sequential and any
     * other mode restore the shuffle drawable with secondaryColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's, shuffling the service's
     * list only when its order differs from the activity's, so a shared instance is not shuffled
     * twice. The mode is stored under PLAYLIST_MODE and a non-empty message is toasted; the
     * options menu passes null and shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Off shows the plain repeat icon in secondaryColor; one-track shows the repeat-one icon and
     * all-tracks the plain icon, both in primaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The following SRC_IN call replaces this filter, so all-tracks ends up tinted
                    // with primaryColor.
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Order: service, activity playlist, indicator, then the REPEAT_MODE preference, so
     * getRepeatMode reads the new value afterwards.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * without a button goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Below API 23 there is no runtime check for this setting, so true is returned; from API 23
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Remembers the request, then either asks for storage permission, first through a rationale
     * dialog when the platform says one should be shown, or, when permission is already granted,
     * assigns the sound at once and clears the pending state. The request code doubles as the
     * permission request code so onRequestPermissionsResult can map it back.
     */
    private void requestStoragePermissionThenSet(int requestCode, int trackIndex) {
        pendingSoundType = requestCode;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog's OK asks for the permission with pendingSoundType as
                // request code; Cancel or dismissing clears the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio623157.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingSoundType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener(){
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                    }
                                }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode
                );
            }
        } else {
            // Codes outside 1 to 3 assign nothing but still clear the pending request.
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Request codes 1 to 3 match the sound types, and the sound is set only if the first result is
     * a grant. The pending fields are cleared afterwards for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingSoundType = -1;
        pendingTrackIndex = -1;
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

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and telephony when a ringtone is requested; each failure shows its own toast. The
     * item, the playlist folder and the type then go to SetRingtoneService.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = (playlist.isValidIndex(trackIndex)) ?
                        playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used in this class are accepted; any other value
     * throws.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resId);
    }

    /**
     * A missing TelephonyManager counts as telephony present; otherwise a phone type of NONE means
     * no telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager
                = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * True only when the service and playlist exist and the service's playlist holds the same
     * tracks per isSamePlaylist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Looks up the seek bar afresh each call. Without a service on this playlist it disables the
     * bar and resets times, title and buttons; otherwise it loads duration, position and title
     * from a prepared service, schedules the one-second updates while playing and installs a seek
     * listener.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                // disable the seek bar
                final SeekBar sb = seekBar;
                if (sb != null) {
                    sb.setEnabled(false);
                    sb.setProgress(0);
                }
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();
                // Rows are rebound so they reflect the reset state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // enable the seek bar
                final SeekBar sb = seekBar;
                if (sb != null) {
                    sb.setEnabled(true);
                    if (audioService.isPrepared()) {
                        // Max and progress use the units of getDuration and getCurrentPosition,
                        // the same units seekTo receives from the listener below.
                        sb.setMax(audioService.getDuration());
                        // The service's text replaces the title only when there is no title yet or
                        // it shows no_track, so an error or status message already shown is kept.
                        if (trackTitleView == null || statusText == null ||
                                statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        int pos = audioService.getCurrentPosition();
                        String current;
                        if (pos != -1) {
                            sb.setProgress(pos);
                            current = TimeFormatter.format(pos);
                        } else {
                            sb.setProgress(0);
                            current = "0:00";
                        }
                        setCurrentTimeText(current);
                        String total;
                        pos = audioService.getDuration();
                        total = (pos != -1) ? TimeFormatter.format(pos) : "0:00";
                        setTotalTimeText(total);
                        if (audioService.isPlaying()) {
                            // update the progress display every second
                            sb.postDelayed(progressRunnable, 1000);
                        }
                    } else {
                        sb.setProgress(0);
                    }
                    // A new listener replaces the previous one on each call; user drags seek only
                    // while the service is on this playlist and update the time label in any case.
                    sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                        @Override
                        public final void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public final void onStopTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (fromUser && audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    // seek to new progress
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                    );

                    updatePlayPauseButtons(audioService.isPlaying());
                }
            }
        }
    }

    /**
     * Refills dialogs each time they are shown: id 2 is the track info dialog filled from the
     * trackInfo fields, and showing id 3, the progress dialog, starts the info lookup for
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = (trackInfoTitle != null && trackInfoTitle
                                .length() > 0) ? trackInfoTitle : getString(
                                R.string.track_has_no_title);
                        textView.setText(title);
                    }
                    // Each section has a heading, a divider line and a text; all three show only
                    // when the text is non-empty, otherwise all three are gone.
                    View lineView = trackInfoView.findViewById(R.id.artist_heading);
                    View labelLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (labelLine != null) {
                            labelLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (labelLine != null) {
                            labelLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    lineView = trackInfoView.findViewById(R.id.album_heading);
                    labelLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (labelLine != null) {
                            labelLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (labelLine != null) {
                            labelLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    lineView = trackInfoView.findViewById(R.id.year_heading);
                    labelLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (labelLine != null) {
                            labelLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (labelLine != null) {
                            labelLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    lineView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    labelLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null
                            && trackInfoShoutcast.length() > 0) {
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (labelLine != null) {
                            labelLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (labelLine != null) {
                            labelLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    lineView = trackInfoView.findViewById(R.id.description_heading);
                    labelLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null
                            && trackInfoDescription.length() > 0) {
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (labelLine != null) {
                            labelLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Scrolling is posted so it runs after the new text has been laid out;
                            // trackInfoScrollY restores the offset saved before recreation.
                            final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                scrollview.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (labelLine != null) {
                            labelLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                // The item is read once into a local so the branches below work on a stable value
                // while they reassign pendingItem.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream url is fetched unless it is the last one that returned bad
                        // html. A failed lookup shows empty info.
                        if (isNewLastBadHtml(item.uri)) {
                            // Get the info from the stream
                            pendingItem = item;
                            // A failed lookup keeps the stream's URL in lastBadHtml; onLoaded then follows.
                            final ShoutcastInfoTask.LoadListener callback = new Audio623157ShoutcastLoadListener(this, item);
                            ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                            pendingTask = task;
                            task.execute(item.uri);
                        } else {
                            // This url is known to return bad html, so it is not fetched again
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        // not a stream
                        pendingItem = item;
                        // The tags arrive in onTrackInfo, which shows them in the track info dialog.
                        final TrackInfoListener callback = new Audio623157TrackInfoListener(this, item);
                        if (item.isAsset()) {
                            // local asset
                            AssetInfoTask task = new AssetInfoTask(callback);
                            pendingTask = task;
                            try {
                                String assetName = item.uri;
                                // Assets inside a playlist folder are opened as folder/uri: folder
                                // music and uri a.mp3 open music/a.mp3; a null or empty folder
                                // leaves the uri as is.
                                String playlistFolder = playlist != null ? playlist.folder : null;
                                if (playlistFolder != null && !"".equals(playlistFolder)) {
                                    assetName = playlistFolder + "/" + assetName;
                                }
                                // openFd throws IOException for a missing asset and for one stored
                                // compressed in the package.
                                AssetFileDescriptor afd = getAssets().openFd(assetName);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                // When the asset cannot be opened, the request is dropped and the
                                // track's own title and description are shown through the handler,
                                // so the dialogs change after onPrepareDialog returns.
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio623157ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            // external asset
                            StreamInfoTask task = new StreamInfoTask(callback);
                            pendingTask = task;
                            // Non-asset items are read by URI in a StreamInfoTask that reports to
                            // the same listener as the asset branch.
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so the dialog is removed
                    // after this call and the "unable to get track info" toast is shown.
                    if (handler != null) {
                        handler.post(new Audio623157TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Called when a stream lookup ends; clears the pending request and posts the UI work so it
     * runs on the main thread. The posted code closes the progress dialog, fills the trackInfo
     * fields and opens the info dialog, whose contents onPrepareDialog then sets.
     */
    void showTrackInfo(final AudioItem item,
            final ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(3);
                    // A lookup result is used only when non-null and not the same object as
                    // ShoutcastInfo.empty(); otherwise only the item's title is shown.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // title
                        if (info.getSongTitle().length() > 0) {
                            // Example: item title Radio and song title Tune give Radio, a blank
                            // line, then Tune.
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // shoutcast
                        int resId = (info.status != 0) ? R.string.metadata_status_online
                                : R.string.metadata_status_offline;
                        String serverStatusText = getString(resId);
                        String currentListeners = getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, info.bitrate);

                        StringBuilder builder = new StringBuilder();
                        builder.append(serverStatusText);
                        builder.append(lineSeparator);

                        builder.append(currentListeners);
                        builder.append(lineSeparator);

                        builder.append(peakListeners);
                        builder.append(lineSeparator);

                        builder.append(maxListeners);
                        builder.append(lineSeparator);

                        builder.append(bitrate);

                        trackInfoShoutcast = builder.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Streams carry no tag fields here, so artist, album and year are emptied and
                    // their sections hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewLastBadHtml(item.uri);
                }
            });
        }
    }

    private void showToast(String message) {
        // Empty or null messages are dropped.
        if (message == null || message.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * The menu item's id is the track index and its group id is the action chosen in
     * onCreateItemContextMenu; index -1 goes straight to the base class, as do unknown groups.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent = null;

        final int index = item.getItemId();
        if (index == -1) {
            // no item
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();
        switch (groupId) {
            // Sets pendingItem before showDialog(3) so onPrepareDialog can start the lookup for
            // it.
            case 6: {
                // show track info dialog
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                handled = true;
                break;
            }
            // When the write-settings grant is missing, it is asked for first;
            // requestWriteSettingsPermission then resumes into the storage check through
            // onActivityResult.
            case 1: // ringtone
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                handled = true;
                break;
            case 2: // notification sound
                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                handled = true;
                break;
            case 3: // alarm sound
                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                handled = true;
                break;
            // Shares the row's own description rather than the service's now-playing text.
            case 4: // share
                if (allowShare) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String description = describeNowPlaying(audioItem);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to,
                                        MenuActionHandler.getTitle(this, trackIndex));
                            }
                            // share the link we are playing
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                handled = true;
                break;
            // Download then play: a PendingIntent for AudioService's PLAY action with the index,
            // playlist id, manager prefix, title and a second PendingIntent that reloads the
            // playlist JSON is handed to the cache service together with the track's URI.
            case 11: // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if ((audioItem != null) && (audioItem.isDownloadable())
                            && (!audioItem.type.isLiveStream())) {
                        // the cache service starts playback once the download is done
                        final int requestCode = IdGenerator.next();
                        final Playlist currentPlaylist = playlist;
                        final String itemTitle = audioItem.title;
                        intent = new Intent("com.mivorio.dev609878.app582424.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX",
                                index);
                        intent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE",
                                0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio623157_PlaylistManager.getPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            intent.putExtra("com.mivorio.dev609878.app582424.extra.TITLE", itemTitle);
                        }
                        final Intent loadIntent = Audio623157_PlaylistManager
                                .createLoadIntent(this, "Audio623157_playlist.json");
                        intent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(
                                this, requestCode, intent, 0);
                        // Uses the bound cache service when available; otherwise the same request
                        // is sent as a DOWNLOAD intent with AUTOPLAY true and the PendingIntent
                        // attached.
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri,
                                        false, true, pendingIntent);
                            } else {
                                intent = new Intent(
                                        "com.mivorio.dev609878.app582424.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY",
                                        true);
                                intent.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(intent);
                            }
                            buildEventName();
                            getString(R.string.Audio623157_activity_title);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                handled = true;
                break;
            // Caches the track without playing; live streams and non-downloadable items are
            // ignored.
            case 12: // cache track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if ((audioItem != null) && (audioItem.isDownloadable())
                            && (!audioItem.type.isLiveStream())) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            intent = new Intent(
                                    "com.mivorio.dev609878.app582424.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        }
                    }
                }
                handled = true;
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: // stop download
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                handled = true;
                break;
            // Groups 14 and 15 both play the row's track.
            case 14:
            case 15: // play
                playTrack(index);
                buildEventName();
                getString(R.string.Audio623157_activity_title);
                handled = true;
                break;
            // Pause and stop act only when the service is on this playlist and the row is the
            // current track; other rows are ignored.
            case 16: // pause
                if ((audioService != null) && (playlist != null)) {
                    boolean isSameList = playlist.isSamePlaylist(audioService
                            .getPlaylist())
                            && playlist.isCurrentIndex(index);
                    if (isSameList) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                handled = true;
                break;
            case 17: // stop
                if ((audioService != null) && (playlist != null)) {
                    boolean isSameList = playlist.isSamePlaylist(audioService
                            .getPlaylist())
                            && playlist.isCurrentIndex(index);
                    if (isSameList) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                handled = true;
                break;
            // On the current track of this list the service seeks to 0 and the cached progress is
            // zeroed; on any other row only the cached progress is zeroed, which needs the cache
            // service. Rows are rebound afterwards.
            case 18: // rewind to the start
                if ((audioService != null) && (playlist != null)) {
                    boolean isSameList = playlist.isSamePlaylist(audioService
                            .getPlaylist()) && playlist.isCurrentIndex(index);
                    boolean needRefresh = false;
                    if (isSameList) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        needRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        needRefresh = true;
                    }
                    if (needRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                handled = true;
                break;
            // Deletes through the bound service or a DELETE intent, whichever is available.
            case 19: // delete the cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            intent = new Intent(
                                    "com.mivorio.dev609878.app582424.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                handled = true;
                break;
            default:
                handled = super.onContextItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Builds title (artist, album, year) from whichever parts are non-empty, appends the URI for
     * URL items, falls back to the bare URI when there is no title, and wraps the result in
     * listening_to. Example: title Song, no artist, album Best, year 1999 gives Song (Best, 1999);
     * a null item gives an empty text inside listening_to.
     */
    private String describeNowPlaying(AudioItem item) {
        String titleText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                titleText = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    titleText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, titleText);
    }

    /**
     * Id 2 is the track info dialog and id 3 the indeterminate progress dialog shown during a
     * lookup; each is built once per id until removed with removeDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo so the dialog is not
                                // restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                String message = getString(R.string.getting_track_info);
                dialog.setMessage(message);
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup and removes the dialog so the next
                        // showDialog(3) builds it again; with no task running the dialog only
                        // dismisses.
                        TrackInfoTask task = pendingTask;
                        if (task != null) {
                            task.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);

        }
    }

    /**
     * Remembers the request and asks the user whether to open the system write-settings screen for
     * this package; that screen's result returns with request code 50.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingSoundType = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener(){
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" +
                                        "com.mivorio.dev609878.app582424"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener(){
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
        );
    }

    /**
     * The result code is not checked: canWriteSettings decides. With the grant, a still pending
     * request continues into the storage permission step; without it the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingSoundType != -1) && (pendingTrackIndex != -1)) {
                        requestStoragePermissionThenSet(pendingSoundType, pendingTrackIndex);
                    }
                } else {
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Undoes what onStart set up: unbinds both services and unregisters all four receivers,
     * nulling each so onStart recreates it. An expandable playlist is saved first unless the
     * manager is already saving, and a running cache sync is cancelled.
     */
    @Override
    public void onStop() {
        super.onStop();

        final boolean saving = Audio623157_PlaylistManager.isSaving(this);
        if (playlistExpandable && !saving) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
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
        // Cached views are dropped and the spinner stopped, which also clears any deferred spinner
        // request.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // A running info lookup is cancelled and forgotten before the activity goes away.
        final TrackInfoTask task = pendingTask;
        if (task != null) {
            task.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Keys must match those read in onCreate. The scroll offset is read from the live dialog only
     * while it is shown; otherwise no offset is written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // handled in onCreate
    }

    /**
     * Routes the player buttons: play, pause and stop become service intents; previous and next go
     * to the service when it is on this list, otherwise they only move the playlist's current
     * index; the indicators cycle shuffle and repeat.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        Intent intent;
        final int id = view.getId();
        switch (id) {
            case R.id.play:
                if (audioService != null) {
                    // Play hands the activity's playlist to the service and starts its current
                    // index, or index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    buildEventName();
                    getString(R.string.Audio623157_activity_title);
                }
                break;

            case R.id.pause:
                // Pause is sent to the service whichever playlist it is on.
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // With the service elsewhere, only the list's cursor moves and the rows are
                    // rebound; nothing plays.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode oldMode = getShuffleMode();
                if (oldMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            // Repeat cycles Off, one track, all tracks, back to Off, each step with its own toast.
            case R.id.indicator_repeat: {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * A non-white color becomes primaryColor; white means take the text color of the toolbar
     * theme, keeping the previous primaryColor if that attribute does not resolve. secondaryColor
     * starts as primaryColor and is replaced by the theme's secondary text color when the
     * attribute resolves. Transport buttons and times get primaryColor, the two indicators
     * secondaryColor.
     */
    private void applyColorTheme(int color) {
        if (color != Color.WHITE) {
            primaryColor = color;
        } else {
            int primaryColorResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (primaryColorResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, primaryColorResId));
                primaryColor = color;
            }
        }
        secondaryColor = primaryColor;
        int secondaryColorResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (secondaryColorResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, secondaryColorResId), primaryColor);
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
    }

    /**
     * Ignores each broadcast while the service is on another playlist. State changes update
     * buttons, seek bar, title and blinking and then rebind the rows; position, text and error
     * broadcasts update the seek bar or the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev609878.app582424.broadcast.STATE_CHANGED".equals(action)) {
                String name = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.STATE");
                intent.getIntExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is missing or not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(name);
                switch (state) {
                    case Playing: {
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Stopping blanks a real title but leaves no_track in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        // Preparing counts as playing for the buttons, so pause shows while the
                        // track loads.
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev609878.app582424.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are shown only once the seek bar has been looked up.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev609878.app582424.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.mivorio.dev609878.app582424.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; new text arriving while the service is stopped and
                // a real title is shown blanks the title instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitleText(text);
            } else if ("com.mivorio.dev609878.app582424.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev609878.app582424.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each cache broadcast restarts a full sync; cancel(true) may interrupt the previous
            // task's thread.
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask(Audio623157.this);
            cacheSyncTask.execute();
        }
    }

    /**
     * Returns false for null and for the URL stored in lastBadHtml; any other URL counts as new.
     * Example: with lastBadHtml holding a stream's URL, that same URL gives false and its lookup
     * is skipped.
     */
    private boolean isNewLastBadHtml(String url) {
        return url != null && !(url.equals(lastBadHtml));
    }

    /**
     * Reconciles the cache service's records with the playlist and with files on disk off the UI
     * thread, reading the activity's fields directly from the background thread through the stored
     * reference. A true result makes onPostExecute rebind the rows unless the task was cancelled.
     */
    private static class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        private Audio623157 activity;

        private CacheSyncTask(Audio623157 activity) {
            super();
            this.activity = activity;
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean updated = false;
            Playlist playlist = activity.playlist;
            // Nothing is done without a playlist and a bound cache service.
            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePolicy.isCacheEnabled();
                boolean autoCacheEnabled = CachePolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isSameList = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another list the empty item is compared instead, so isCurrentAudioItem
                    // depends on isSameAs against an empty item.
                    AudioItem currentAudioItem = (isSameList) ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean isCurrentAudioItem = audioItem.isSameAs(currentAudioItem);
                            if (activity.audioCacheService.containsItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(
                                        fromUri);
                                // A marked entry keeps its mark only while caching is enabled and
                                // its named file exists; otherwise the mark is cleared.
                                if (cacheItem.marked) {
                                    // drop a streamed copy whose file is gone or when caching is off
                                    boolean deleteIt = true;
                                    if (cacheEnabled && activity.audioCacheService != null) {
                                        String localUri = cacheItem.fileName;
                                        if ((localUri != null)
                                                && (localUri.length() > 0)) {
                                            String filename = activity.audioCacheService
                                                    .getFilePath(localUri);
                                            File cacheFile = new File(
                                                    filename);
                                            if (cacheFile.exists()) {
                                                deleteIt = false;
                                            }
                                        }
                                    }
                                    if (deleteIt) {
                                        activity.audioCacheService.setMarked(fromUri, false);
                                        updated = true;
                                    }
                                } else {
                                    CacheItem.CacheState cacheState = cacheItem.state;
                                    // A downloaded, unmarked entry is marked when caching is
                                    // enabled and its file exists, and reset to NONE otherwise;
                                    // either way the rows need rebinding.
                                    if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                        // validate the cache state
                                        boolean mark = true;
                                        if (cacheEnabled && activity.audioCacheService != null) {
                                            String localUri = cacheItem.fileName;
                                            if ((localUri != null)
                                                    && (localUri.length() > 0)) {
                                                String filename = activity.audioCacheService
                                                        .getFilePath(localUri);
                                                File cacheFile = new File(filename);
                                                if (!cacheFile.exists()) {
                                                    mark = false;
                                                }
                                            } else {
                                                mark = false;
                                            }
                                        } else {
                                            mark = false;
                                        }
                                        if (mark) {
                                            // mark it as cached
                                            activity.audioCacheService.setMarked(fromUri, true);
                                        } else {
                                            // mark it as not cached
                                            activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                                // The state checked here comes from the cacheItem fetched above:
                                // queued entries are downloaded when automatic caching is allowed,
                                // and playing or streaming entries that are not the current item
                                // on this list are set to STOPPED.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // should it be prefetched?
                                if (autoCacheEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable()
                                            && (!audioItem.type.isLiveStream())) {
                                        activity.audioCacheService.download(
                                                audioItem.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isSameList || !isCurrentAudioItem) {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current item's status then mirrors the service: STREAMING or
                            // PLAYING while playing, PAUSED when paused; a stopped service leaves
                            // it unchanged.
                            if (isSameList) {
                                if (isCurrentAudioItem) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                        }
                                        updated = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file checks run; no prefetch or playback
                    // states change.
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            // the file may have been deleted externally
                            if (activity.audioCacheService.containsItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.marked) {
                                    // it was streamed
                                    boolean deleteIt = true;
                                    if (cacheEnabled && activity.audioCacheService != null) {
                                        String localUri = cacheItem.fileName;
                                        if ((localUri != null)
                                                && (localUri.length() > 0)) {
                                            String filename = activity.audioCacheService
                                                    .getFilePath(localUri);
                                            File cacheFile = new File(filename);
                                            if (cacheFile.exists()) {
                                                deleteIt = false;
                                            }
                                        }
                                    }
                                    if (deleteIt) {
                                        activity.audioCacheService.setMarked(fromUri, false);
                                        updated = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // validate the cache state
                                        boolean mark = true;
                                        if (cacheEnabled && activity.audioCacheService != null) {
                                            String localUri = cacheItem.fileName;
                                            if ((localUri != null)
                                                    && (localUri.length() > 0)) {
                                                String filename = activity.audioCacheService
                                                        .getFilePath(localUri);
                                                File cacheFile = new File(filename);
                                                if (!cacheFile.exists()) {
                                                    mark = false;
                                                }
                                            } else {
                                                mark = false;
                                            }
                                        } else {
                                            mark = false;
                                        }
                                        if (mark) {
                                            // mark it as cached
                                            activity.audioCacheService.setMarked(fromUri, true);
                                        } else {
                                            // mark it as not cached
                                            activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Rows are rebound only for an uncancelled run that changed something, and only while
            // the recycler exists.
            if ((!isCancelled()) && (changed) && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles the manager's results: a loaded or expanded playlist replaces the activity's, gets
     * the stored modes, is synced to the service and shown; not loaded triggers an expansion; an
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean sameList;

            if ("com.mivorio.dev609878.app582424.Audio623157.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // sameList compares the service's list with the activity's old playlist, before it
                // is replaced; a service with no playlist counts as same.
                sameList = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes the playlist through its static current playlist rather than
                // the intent; a null value leaves everything as it was.
                Playlist list = Audio623157_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // After a load the playlist is saved again through the manager.
                    savePlaylist();
                    // When sameList held, the service is given the new playlist even if
                    // syncServicePlaylist returned early.
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();

                    if ((audioService != null) && isPlayingThisPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        // Start blinking
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }

            } else if ("com.mivorio.dev609878.app582424.Audio623157.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev609878.app582424.Audio623157.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                sameList = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist list = Audio623157_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops after an expansion whether or not a playlist arrived.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev609878.app582424.Audio623157.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev609878.app582424.Audio623157.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS");
                if (stateString != null) {
                    // valueOf throws if the STATUS extra is not a PlaylistStatus name; only
                    // ERROR_EXPANDING has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(stateString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

}
