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
 * Handles clicks from the control bar buttons and implements the two PlaylistAdapter interfaces,
 * through which the adapter reaches onTrackSelected for a tapped row and onCreateItemContextMenu
 * for a row's context menu.
 */
public class Audio623151 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.PlaylistAdapterCallback {
    private static boolean sAutoPlay = true;
    /**
     * Static, so one gate is shared by every instance of this screen; shouldShowAds asks it with
     * the key "none" whether ads may appear.
     */
    private static MivorioActivity.AdGate sDialogHelper = new MivorioActivity.AdGate();
    /**
     * Text for the track info dialog (id 2). setTrackInfo fills these fields, onPrepareDialog
     * copies them into the dialog's views, and onSaveInstanceState and onCreate carry them across
     * recreation so the dialog can be refilled without refetching. A null or empty field hides its
     * heading, divider line and text view.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState captures it from the
     * live scroll view, onPrepareDialog restores it with a posted scrollTo, and showTrackInfo
     * resets it to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * hasNewHtml treats a URL equal to this value as having nothing new, so a live stream with
     * that URL gets empty shoutcast info instead of a fresh fetch. It is saved and restored under
     * its own key; volatile makes a write from any thread visible to the others.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is meant to be on screen. showTrackInfo sets it, the dialog's OK and
     * cancel handlers clear it, and onPrepareDialog fills the dialog only while it is set. It is
     * saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched behind progress dialog 3. onPrepareDialog reads it to
     * choose a loader; it is cleared when results arrive, when dialog 3 is cancelled, when an
     * asset cannot be opened, and in onDestroy. onCreate also checks it to pick the playlist age
     * limit.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch (a ShoutcastInfoTask, AssetInfoTask or StreamInfoTask), kept so
     * cancelling dialog 3 or destroying the activity can cancel it; null when no fetch runs.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * Index handed to MenuActionHandler.getTitle to build the share text used when nothing else
     * yields any.
     */
    int lastIndex = -1;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to tell whether a real title is already on screen.
     */
    private String statusText;
    /**
     * Cached title view. onStop and playTrack set it to null, which makes setTrackTitle look it up
     * again and makes refreshControls replace the title with the service's now-playing text.
     */
    private TextView trackTitleView;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Holds the CacheSyncTask started most recently by AudioCacheServiceReceiver; each cache
     * broadcast cancels the previous run before starting a new one, and onStop cancels it.
     */
    private CacheSyncTask trackInfoTask;
    /**
     * When true, track 0 starts as soon as both the service and the playlist are available.
     * onCreate sets it to false, and onServiceConnected and refreshPlaylistView clear it after
     * acting on it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * serviceBinding is set when bindService is called and serviceBound when onServiceConnected
     * runs. onStart binds only while both are false, so a second bind is not issued while the
     * first is still pending; onStop resets both after unbinding.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    /**
     * Bound playback service, taken from the binder's serviceRef, which can yield null. Most paths
     * check it before use, and onDestroy drops it.
     */
    private AudioService audioService;
    /**
     * Bound cache service. While it is null, download and delete requests fall back to
     * start-service intents so they still reach the service.
     */
    private AudioCacheService audioCacheService;
    /**
     * In-process broadcast bus. All four receivers register and unregister through it, so they see
     * only broadcasts sent within this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Refresh action from the options menu. It exists only while needRefreshAction is true, and
     * startRefreshing expands its action view to show progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh was asked for before the menu item existed. onCreateOptionsMenu replays
     * startRefreshing for it, and the flag is saved across recreation.
     */
    private boolean refreshing;
    /**
     * Whether the options menu keeps the refresh item. It follows playlistExpandable whenever the
     * playlist is loaded through the manager.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable for this screen's resource arrays. It decides whether
     * onRestart reloads and whether onStop saves the playlist.
     */
    private boolean playlistExpandable;
    /**
     * Playlist shown in the list. When it and the service's playlist are the same playlist, the
     * activity may adopt the service's instance, so changes made through one are then seen by the
     * other.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView;
    private PendingTask progressTask;
    private View trackInfoView;
    private ImageButton playButton, pauseButton;
    private boolean cacheBound;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    /**
     * Connection for AudioService. On connect it adopts or seeds the service's playlist and then
     * carries out any requested autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder, or the cast throws ClassCastException.
            // serviceRef.get() can yield null, which the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Controls are refreshed first, against whatever playlist the service already holds,
            // before the playlist hand-over below.
            refreshControls();
            if (audioService != null) {
                // When the service is paused on this screen's playlist, the current-time label
                // starts blinking, as AudioServiceReceiver does on a Paused broadcast.
                if (isPlayingPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A missing or empty service playlist is replaced by this screen's playlist, with
                // the start position reset to 0 and auto resume turned off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // No playlist in the service
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    // service has a playlist
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A track index from the launch intent's AutoPlayTrack extra takes priority over
                // autoPlayPending. Both are consumed here, so the track is started only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are updated after the playlist decision because getShuffleMode and
            // getRepeatMode may fall back to the playlist's or the service's values.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the audioService field keeps its last reference.
            serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService. On connect, switchCache is called with "audio_cache.dat"
     * and then mergeCache with this screen's own cache file name.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio623151_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            progressTask = null;
        }
    };
    /**
     * Vertical list layout; saveListPosition reads the first fully visible row from it and
     * restoreListPosition scrolls it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and playlist index of a sound request
     * waiting on a permission; -1 in both means nothing is pending. They survive the trip to the
     * system settings screen (request code 50) and the runtime permission dialog, and every path
     * that finishes or abandons the request resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    /**
     * Reused by showToast, so rapid mode changes replace the visible message instead of queuing
     * new toasts.
     */
    private Toast toast = null;
    /**
     * Control tints. This initial value lasts only until applyThemeColors runs at the end of
     * onCreate; inactiveColor tints shuffle and repeat while they are off.
     */
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Control bar background, kept from the last applyColors call that passed a color other than
     * -1.
     */
    private int toolbarColor;
    protected RecyclerView recyclerView;
    /**
     * Flags that gate which context-menu actions appear and whether the share action is shown;
     * nothing in this class changes them from true.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareActionVisible = true;
    /**
     * Blink phase for titleBlinker; each tick shows or hides the current-time label and then flips
     * this flag.
     */
    private boolean titleVisible = false;

    /**
     * Blinks the current-time label while playback is paused. showCurrentTime stops it and forces
     * the label visible, and the Playing, Preparing and Stopped broadcasts all call
     * showCurrentTime.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });
    /**
     * Handler created with the activity on the main thread, used to post dialog work from loader
     * results and error paths.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service position once a second. It reposts itself through the seek bar only while
     * isPlaying is true, so a pause or stop ends the loop without removing it; refreshControls
     * starts it again. It does nothing once audioService is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                // A position of -1 means the service reports none; the bar is given the value as
                // is and the label shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    private int rotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1 when none. It is used by
     * whichever of onServiceConnected and refreshPlaylistView first finds both a service and a
     * playlist, and reset to -1 there.
     */
    private int autoPlayTrack = -1;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio623151_activity_title);

        // The control bar is inflated from a stub. With the inflated id set to NO_ID, the inflated
        // root keeps whatever id its own layout gives it instead of taking one from the stub;
        // applyColors looks the bar up by R.id.music_controls afterwards.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only when not yet cached; updatePlayPauseButtons uses the same
        // lazy lookup, so both paths share one reference.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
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

        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size,
        // so it can skip relaying itself out on each data change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restoring these lets a rotation keep the track info dialog, the refresh progress and the
        // title without fetching anything again.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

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
            // Restores the flag onCreateOptionsMenu uses to restart the refresh progress once the
            // menu item exists.
            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent activityIntent = getIntent();
        // Launch extras are read only on a fresh start; after recreation autoPlayTrack stays -1,
        // so a rotation does not start the track again.
        if (activityIntent != null && savedInstanceState == null) {
            autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            activityIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is already loading or expanding, no new request is sent; the result
        // arrives later through PlaylistManagerReceiver, and refresh progress is shown only while
        // it expands.
        if (Audio623151_PlaylistManager.isLoadingOrExpanding(this)) {
            // On recreation playlistExpandable and needRefreshAction come from saved state; they
            // are recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio623151_track_types, R.array.Audio623151_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio623151_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        } else {
            boolean needLoad = Playlist.isExpandable(this,
                    R.array.Audio623151_track_types, R.array.Audio623151_track_files);
            playlistExpandable = needLoad;
            if (needLoad) {
                needRefreshAction = true;
                // Accept any saved playlist age while restoring track info
                long desiredAge = (showingTrackInfo || pendingTrackInfoItem != null)
                        ? 0 : 1000L * 60 * 60 * 24;
                // The age limit is 0 while a track info dialog is being restored and otherwise
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. The manager answers with
                // PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes
                // PlaylistManagerReceiver expand the playlist instead.
                loadPlaylistFromFile(desiredAge);
            } else {
                // A non-expandable playlist is built at once from the four resource arrays, using
                // the same id string and modes that expandPlaylist gives the manager's playlist.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio623151/playlist_582424_609878_623151";

                // addTracks returns the builder to go on with, and that result replaces the local
                // reference.
                builder =
                        builder.addTracks(this,
                                R.array.Audio623151_track_files, R.array.Audio623151_track_titles, R.array.Audio623151_track_descriptions, R.array.Audio623151_track_types
                        );

                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Shuffle and repeat are taken from the saved player preferences first; see
                // getShuffleMode and getRepeatMode.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();
                refreshPlaylistView();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front, even
        // before anything plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display is checked for null; rotation stays -1 without one.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Passing -1 makes applyThemeColors take the accent from the toolbar theme rather than
        // from an explicit color.
        applyThemeColors(-1);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio623151_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Delegates to the static gate shared by all instances, with "none" as its key.
        return sDialogHelper.isAllowed(this, "none");
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * A toolbarColor of -1 leaves the control bar background as it was. buttonColor is passed on
     * unchanged, so -1 there again means use the theme's color.
     */
    @Override
    protected final void applyColors(int toolbarColor, int buttonColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(buttonColor);
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Works out the accent and inactive tints and applies them. Play, pause, previous, next, the
     * title and both time labels get the accent; shuffle and repeat get the inactive tint until
     * updateShuffleIndicator or updateRepeatIndicator recolors them. If the toolbar_theme
     * attribute resolves to 0 with desiredColor -1, the accent keeps its previous value.
     */
    @SuppressWarnings("deprecation")
    private void applyThemeColors(int desiredColor) {
        if (desiredColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            accentColor = desiredColor;
        }
        // inactiveColor starts equal to the accent and is replaced by the theme's secondary text
        // color, derived from the accent, when a toolbar theme exists.
        inactiveColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is visible the share item is forced onto the action bar with its own icon;
        // otherwise it is removed from the menu.
        if (shareActionVisible) {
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

        // The refresh item is kept only while needRefreshAction is set. Holding the reference lets
        // startRefreshing expand it, and a refresh asked for earlier (refreshing true) is replayed
        // now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshing) {
                startRefreshing();
            }
        } else {
            // Clearing the field keeps startRefreshing and stopRefreshing from touching an item no
            // longer in the menu.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu entries that match the current modes each time the menu opens, so they
     * also reflect changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                int menuId = R.id.shuffle_mode_off;
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL counts as shuffle on.
                if (mode != Playlist.ShuffleMode.SEQUENTIAL) {
                    menuId = R.id.shuffle_mode_on;
                }
                MenuItem checkable = shuffleMenu.findItem(menuId);
                if (checkable != null) {
                    checkable.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                // repeat_mode_off stays the default if the mode matches none of the three cases.
                int menuId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem checkable = repeatMenu.findItem(menuId);
                if (checkable != null) {
                    checkable.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Saving the list position first lets refreshPlaylistView scroll back to the same row
            // once the expanded playlist arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                handled = true;
                getEventName();
                getString(R.string.Audio623151_activity_title);
                break;
            // Share text comes from one of three sources in order: the service when it has a
            // prepared track, the playlist's current item when it has one, and finally
            // MenuActionHandler's title for lastIndex.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    // Now-playing text equal to the no_track placeholder is not shared. For a URL
                    // item with text "Song" and uri U, the result is listening_to("Song") followed
                    // by a space and U; with no usable text, only the uri is used.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, MenuActionHandler.getTitle(this, lastIndex));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            // Only shows a no_current_track toast; the list is not scrolled.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Shuffle changes leave handled false, so the base class also receives the selection.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // Repeat changes count as handled only with a playlist; without one the repeat mode is
            // not changed and the item goes to the base class.
            case R.id.repeat_mode_off:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Stop is sent as a start-service intent with the service's stop action, the same
            // route the control bar takes; it is handled even without a service.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // The base class sees only items this switch did not claim.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Adds actions for the playlist row at index itemId. Each action is gated by its flag, the
     * ringtone entry also by telephony, and the track info and download entries by the item
     * itself.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, final int itemId) {
        // Group ids encode the action: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info,
        // and 11 download and play, 12 download, 13 cancel, 19 delete for a downloadable track.
        // The item id carries the playlist index. onContextItemSelected switches on the same
        // numbers.
        if (playlist == null || !playlist.isValidIndex(itemId)) {
            // An invalid index adds nothing, so no header or entries are set.
            return;
        }
        // A null item still gets the generic header and the sound and share entries; only track
        // info and the download entries need an item.
        AudioItem item = playlist.getItem(itemId);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // hasTelephony also counts a device whose TelephonyManager is missing as having telephony.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, itemId, 0, R.string.audio_context_menu_share);
        }
        // Download entries appear only for downloadable items; the handlers check again for live
        // streams before downloading.
        if (item != null && item.isDownloadable()) {
            menu.add(11, itemId, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, itemId, 0, R.string.audio_context_menu_download);
            menu.add(13, itemId, 0, R.string.audio_context_menu_cancel_download);
            menu.add(19, itemId, 0, R.string.audio_context_menu_delete_download);
        }
    }

    /**
     * Dispatches on the group id, with the item id as the playlist index. Unknown groups fall
     * through to the base class. Groups 14 to 18 act on playback and cached progress for the
     * chosen row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // An item id of -1 carries no playlist index, so the base class handles the selection.
        if (itemId == -1) return super.onContextItemSelected(menuItem);
        AudioItem item;
        boolean retry;
        boolean handled = true;
        switch (menuItem.getGroupId()) {
            // For the three sound groups: with settings-write permission the storage-permission
            // step runs at once; otherwise the user is first sent to the system settings screen
            // and onActivityResult resumes the request.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            // Builds the share text for the chosen row rather than for the playing track, with the
            // same MenuActionHandler fallback as the options-menu share. A missing playlist or
            // item is reported in a toast and nothing is shared.
            case 4:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        item = playlist.getItem(itemId);
                        if (item != null) {
                            String shareText = buildNowPlayingText(item);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, MenuActionHandler.getTitle(this, lastIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            int messageId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        int messageId = R.string.error_no_playlist;
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Remembering the item and showing progress dialog 3 starts the fetch, because
            // onPrepareDialog for id 3 picks and launches the loader.
            case 6:
                if (playlist != null) {
                    item = playlist.getItem(itemId);
                    if (item != null) {
                        pendingTrackInfoItem = item;
                        showDialog(3);
                    }
                }
                break;
            // Downloads without playing. Live streams are skipped; without a bound cache service
            // the request goes as a DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    item = playlist.getItem(itemId);
                    if (item != null && item.isDownloadable()) {
                        if (!item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev609878.app582424.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            // Groups 14 and 15 both start playback of the chosen row.
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getString(R.string.Audio623151_activity_title);
                break;
            // Acts only when the row is the current track of the playlist the service is playing:
            // the start position is reset, auto resume is turned off and the pause action is sent.
            case 16:
                retry = false;
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            retry = true;
                        }
                    }
                }
                if (retry) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            // Same check as group 16, but sends the stop action.
            case 17:
                retry = false;
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            retry = true;
                        }
                    }
                }
                if (retry) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            // Restarts a track. For the service's current track it seeks to 0 and, with a bound
            // cache service, clears its cached progress; for any other row only the cached
            // progress is cleared, which needs the cache service. The list is redrawn only when
            // one of these ran.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean behaving = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        behaving = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        behaving = true;
                    }
                    if (behaving) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Downloads and then plays. A PLAY intent for this row, with player type 0, the
            // playlist id, the manager's prefix and the title, is wrapped in a PendingIntent and
            // handed to the cache service as the autoplay intent. Live streams are skipped.
            case 11:
                if (playlist != null) {
                    item = playlist.getItem(itemId);
                    if (item != null && item.isDownloadable()) {
                        if (!item.type.isLiveStream()) {
                            int messageId;
                            Intent intent;

                            // Play the track the user clicked
                            int requestCode = IdGenerator.next();

                            // This local shadows the playlist field for the rest of the block.
                            Playlist playlist = this.playlist;
                            String trackTitle = item.title;
                            intent = new Intent("com.mivorio.dev609878.app582424." + "audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX", itemId);
                            intent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                intent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_MANAGER_PREFIX", Audio623151_PlaylistManager.getPrefix());
                            if (!(trackTitle == null || trackTitle.isEmpty())) {
                                intent.putExtra("com.mivorio.dev609878.app582424.extra.TITLE", trackTitle);
                            }
                            // Load the saved playlist in case the app was killed
                            Intent loadIntent = Audio623151_PlaylistManager.createLoadIntent(this, "Audio623151_playlist.json");
                            // The load intent is wrapped in its own PendingIntent with a second
                            // fresh request code and travels inside the play intent as an extra.
                            intent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(),
                                            loadIntent, 0));
                            // requestCode came from IdGenerator.next(), so this PendingIntent is
                            // not matched with an earlier one built from an equal intent under the
                            // same code.
                            PendingIntent autoPlayIntent = PendingIntent.getService(
                                    this, requestCode, intent, 0);
                            // A null PendingIntent is reported with a toast, and no download is
                            // started.
                            if (autoPlayIntent == null) {
                                messageId = R.string.error_unable_to_start_audio_service;
                                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                            } else {
                                // With a bound cache service the download starts directly;
                                // otherwise a DOWNLOAD intent with AUTOPLAY true and the same
                                // autoplay PendingIntent is sent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(item.uri, false, true, autoPlayIntent);
                                } else {
                                    intent = new Intent("com.mivorio.dev609878.app582424.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getString(R.string.Audio623151_activity_title);
                            }
                        }
                    }
                }
                break;
            // Cancelling a download needs the bound cache service; there is no intent route for
            // it.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    item = playlist.getItem(itemId);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // Deleting a cached file falls back to a DELETE intent while the cache service is not
            // bound.
            case 19:
                if (playlist != null) {
                    item = playlist.getItem(itemId);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev609878.app582424.AudioCache.action.DELETE", null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                handled = false;
        }
        return handled || super.onContextItemSelected(menuItem);
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int vId = v.getId();

        // Player controls
        if (vId == R.id.play) {
            if (audioService == null) {
                // Error: No service
            } else {
                // Play gives the whole playlist to the service and starts at the playlist's
                // current index, or at 0 without a playlist, with player type 0. Without a service
                // the click does nothing.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX", (playlist != null ?
                        playlist.getCurrentIndex() : 0));
                intent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getString(R.string.Audio623151_activity_title);
            }

        } else if (vId == R.id.pause) {
            if (audioService == null) {
                // Error: No service
            } else {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }

        } else if (vId == R.id.stop) {
            if (audioService == null) {
                // Error: No service
            } else {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }

        } else if (vId == R.id.prev) {
            // Previous and next go to the service only while it plays this playlist. Otherwise
            // they move the playlist's own current index and redraw the list so the rows show the
            // new index; without a playlist a toast reports it.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (vId == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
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

        } else if (vId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and announces the new state in a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (vId == R.id.indicator_repeat) {
            // Cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a toast.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Builds the two managed dialogs: id 2 is the track info sheet and id 3 the indeterminate
     * progress shown while info loads. Managed dialogs are created once and then reused, so
     * per-show content is filled in onPrepareDialog; removeDialog(3) forces dialog 3 to be
     * rebuilt.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK and on cancel stops onPrepareDialog from
                                // refilling the dialog and stops saved state from marking it as
                                // showing.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            case 3: {
                String msg = getString(R.string.getting_track_info);
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(msg);
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running loader, forgets the pending
                // item and removes dialog 3 so it is rebuilt next time; with no loader running
                // nothing happens.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled from the trackInfo fields only while showingTrackInfo is set and the
        // view exists.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView fullTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (fullTitle != null) {
                    // An empty or null title falls back to the track_has_no_title string.
                    fullTitle.setText(
                            (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                    ? trackInfoTitle
                                    : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional field shows its heading, divider line and text only when it is
                // non-empty, and hides all three otherwise; album, year, shoutcast and description
                // follow the same pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artist != null) artist.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (album != null) album.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (year != null) year.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcast != null) shoutcast.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description =
                        (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, once the scroll view
                            // knows its content height; only the description branch restores the
                            // saved offset.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (description != null)
                        description.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Track info
            if (pendingTrackInfoItem != null) {
                // Live streams fetch shoutcast data only when their URL differs from lastBadHtml;
                // otherwise the dialog is shown at once with ShoutcastInfo.empty().
                AudioItem item = pendingTrackInfoItem;
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        ShoutcastInfoTask.LoadListener callback = new Audio623151ShoutcastLoadListener(this, item);
                        ShoutcastInfoTask loader = new ShoutcastInfoTask(callback);
                        trackInfoLoader = loader;
                        String[] params = new String[]{item.uri};
                        loader.execute(params);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    // Other items read their tag data: assets through a file descriptor opened
                    // from the app's assets, anything else from its URI on a StreamInfoTask.
                    pendingTrackInfoItem = item;
                    TrackInfoListener callback = new Audio623151TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask loader = new AssetInfoTask(callback);
                        trackInfoLoader = loader;
                        try {
                            String assetName = item.uri;
                            String path = playlist != null ? playlist.folder : null;
                            // Example: folder "audio" and uri "a.mp3" give the asset name
                            // "audio/a.mp3"; a null or empty folder leaves the uri as it is.
                            if (path != null && !"".equals(path)) {
                                assetName = path + "/" + assetName;
                            }
                            loader.execute(getAssets().openFd(assetName));
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoLoader = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio623151ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask loader = new StreamInfoTask(callback);
                        trackInfoLoader = loader;
                        String[] params = new String[]{item.uri};
                        loader.execute(params);
                    }
                }
            } else if (handler != null) {
                // Without a pending item, Audio623151TrackInfoErrorRunnable is posted instead of
                // starting a fetch.
                handler.post(new Audio623151TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Only expandable playlists are refreshed on restart: an EXPANDED status runs the expansion
     * again and a SAVED status reloads the saved file with a one-day age limit; other statuses
     * change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (!playlistExpandable) {
            return;
        }
        AdManager.onRestart();
        PlaylistStatus status = Audio623151_PlaylistManager.loadStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            loadPlaylistFromFile(1000L * 60 * 60 * 24);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The START intent binds with BIND_AUTO_CREATE, which creates the service if needed;
        // onServiceConnected finishes the setup later.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(
                    "com.mivorio.dev609878.app582424" +
                            ".audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever it is not already bound.
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);

        // Each receiver is registered only while its field is null, and onStop nulls the field
        // after unregistering, so each is registered at most once per start.
        if (audioServiceReceiver == null) {
            final String broadcast = "com.mivorio.dev609878.app582424" + ".broadcast.";
            // Playback broadcasts are the package prefix, ".broadcast." and an event name;
            // AudioServiceReceiver compares against the same strings.
            IntentFilter filter = new IntentFilter(broadcast + "STATE_CHANGED");
            filter.addAction(broadcast + "NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(broadcast + "POSITION_CHANGED");
            filter.addAction(broadcast + "TRACK_CHANGED");
            filter.addAction(broadcast + "ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            final String broadcast = "com.mivorio.dev609878.app582424.SetRingtoneService" + ".";
            IntentFilter filter = new IntentFilter(broadcast + "RINGTONE_SET");
            filter.addAction(broadcast + "ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // This prefix must match the strings PlaylistManagerReceiver compares, including the
            // manager's action names built in expandPlaylist, loadPlaylistFromFile and
            // savePlaylistToFile.
            final String broadcast = "com.mivorio.dev609878.app582424.Audio623151" + "" + ".PlaylistManager.broadcast.";
            IntentFilter filter = new IntentFilter(broadcast + "PLAYLIST_LOADED");
            filter.addAction(broadcast + "PLAYLIST_NOT_LOADED");
            filter.addAction(broadcast + "PLAYLIST_SAVED");
            filter.addAction(broadcast + "PLAYLIST_EXPANDED");
            filter.addAction(broadcast + "ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev609878.app582424.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev609878.app582424.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev609878.app582424.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev609878.app582424.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
        }

        // Controls are refreshed at once from whatever service reference is held; the bind
        // completes later and refreshes them again.
        refreshControls();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() { }

    /**
     * Saves everything onCreate reads back; the key strings here and there must stay in step, or
     * the value is silently lost.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog only while it shows; otherwise the key
        // is left out and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshing);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the list scroll position, the current track and the player state on each pause, so
     * restoreListPosition can return to the same row.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding, so
        // the next load can use it.
        if (playlistExpandable) {
            if (!Audio623151_PlaylistManager.isSavingOrExpanding(this)) {
                // The playlist isn't saved yet
                savePlaylistToFile();
            }
        }

        // The cache sync task is cancelled before its receiver is unregistered below.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // Unbinding happens only after a completed connection; both binding flags are reset
        // together so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        // Dropping cached views makes setTrackTitle and refreshControls look them up again after a
        // restart. stopRefreshing collapses any refresh progress and clears the pending flag.
        trackTitleView = null;
        seekBar = null;
        stopRefreshing();
    }

    /**
     * Cancels any info loader and forgets the pending item and the service reference before the
     * base class finishes destruction.
     */
    @Override
    public void onDestroy() {
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Request codes 1 to 3 are the sound types, passed as the permission request code by
     * setSoundWithPermission. A grant sets that sound for pendingItemId; the pending pair is
     * cleared whatever the outcome, even for codes handled by the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array, which happens when the request is interrupted,
                // counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the return from the system write-settings screen. The grant is
        // checked again with canWriteSettings instead of reading resultCode; with it the saved
        // request goes on to the storage-permission step, and without it the request is dropped.
        if (requestCode == 50) {
            boolean canModify = canWriteSettings();
            if (canModify) {
                if (pendingRequestCode != -1 &&
                        pendingItemId != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingItemId);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Negative positions are ignored; any other starts playback of that row.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getString(R.string.Audio623151_activity_title);
    }

    /**
     * Starts the manager's EXPAND action. A playlist with this screen's id and modes but no tracks
     * added is first placed in the manager's static slot; the intent then carries the resource ids
     * of the four track arrays, the JSON file name and a flag to save after expanding. The result
     * arrives as PLAYLIST_EXPANDED, and refresh progress shows until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev609878.app582424.Audio623151" + "" + ".PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio623151_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio623151/playlist_582424_609878_623151";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio623151_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio623151_track_files);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio623151_track_titles);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio623151_track_descriptions);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio623151_track_types);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", "Audio623151_playlist.json");
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshing();
    }

    /**
     * Points the list at the current playlist, creating the adapter on first use, scrolls back to
     * the saved row and then runs any pending autoplay. Autoplay fires only if the service is
     * stopped, or paused on a different playlist, so a track already playing or paused on this
     * playlist is not restarted.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio623151));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // A requested track index takes priority over autoPlayPending.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The requested index is consumed even when playback was skipped.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist, with maxAge as the age limit in
     * milliseconds; the reply comes as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistFromFile(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev609878.app582424." + "Audio623151" + "" + ".PlaylistManager.action.LOAD", null, this,
                Audio623151_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", "Audio623151_playlist.json");
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Formats an item inside the listening_to string. With a title, any of artist, album and year
     * are added in parentheses, separated by commas, and a URL item adds its uri after a space.
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". Without a
     * title the uri is used, and a null item gives listening_to with an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title = "";
        boolean hasArtist = false;
        boolean hasAlbum = false;
        boolean hasYear = false;
        if (item != null) {
            String titleTemp = item.title;
            String artistTemp = item.artist;
            String albumTemp = item.album;
            String yearTemp = item.year;
            if (titleTemp != null && titleTemp.length() > 0) {
                if (artistTemp != null && artistTemp.length() > 0) {
                    hasArtist = true;
                }
                if (albumTemp != null && albumTemp.length() > 0) {
                    hasAlbum = true;
                }
                if (yearTemp != null && yearTemp.length() > 0) {
                    hasYear = true;
                }
                if (hasArtist || hasAlbum || hasYear) {
                    titleTemp = titleTemp + " (";
                    if (hasArtist) {
                        titleTemp += artistTemp;
                        if (hasAlbum) {
                            titleTemp += ", " + albumTemp;
                        }
                        if (hasYear) {
                            titleTemp += ", " + yearTemp;
                        }
                    } else if (hasAlbum) {
                        titleTemp += albumTemp;
                        if (hasYear) {
                            titleTemp += ", " + yearTemp;
                        }
                    } else if (hasYear) {
                        titleTemp += yearTemp;
                    }
                    titleTemp += ")";
                }
                if (item.isUrl()) {
                    if (titleTemp.length() > 0) {
                        titleTemp += " ";
                    }
                    titleTemp += item.uri;
                }
                title = titleTemp;
            } else {
                titleTemp = item.uri;
                if (titleTemp != null && titleTemp.length() > 0) {
                    title = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Fills the dialog fields from an item and optional shoutcast info; artist, album and year are
     * set to empty here, so their rows are hidden. ShoutcastInfo.empty() is compared by identity
     * and treated like null.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            // With shoutcast data, a non-empty song title is added after two line separators, and
            // the shoutcast text has five lines: online or offline (status 0 is offline), current
            // and unique listeners, peak listeners, maximum listeners and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the loader state at once; the rest runs through the handler on the main thread,
     * whichever thread calls this. It removes progress dialog 3 so it is rebuilt next time, fills
     * the fields, resets the scroll and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoLoader = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only with a bound cache service and a non-empty name whose file, at the path the
     * service returns, exists on disk.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Keeps the current track and player state when the service already plays this playlist
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Used with a freshly loaded or expanded playlist before it replaces the list's data.
        // Without a service or a new playlist nothing happens.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist is not identical to the one shown, the new list
                // takes its current index from the service: the service playlist's own index if
                // that item is the one playing, otherwise a search of the new list for the playing
                // item, first by equality and then by uri.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    // A service playing some other playlist is left untouched; the method returns
                    // before setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service had no playlist or a matching one; the service then holds
            // the new instance with start position 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, so callers pass only the three types used here.
     */
    private String getSoundTypeName(int ringtoneType) {
        int nameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(nameId);
    }

    /**
     * False for a null URL or one equal to lastBadHtml, true otherwise.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Saves through the manager: the playlist goes into its static slot and the SAVE intent names
     * the JSON file. The PLAYLIST_SAVED reply needs no action here.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent(
                "com.mivorio.dev609878.app582424." + "Audio623151" + "" + ".PlaylistManager.action.SAVE", null, this,
                Audio623151_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME",
                "Audio623151_playlist.json");
        Audio623151_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blinking and leaves the time label visible; does nothing until setCurrentTimeText
     * has looked the label up.
     */
    private void showCurrentTime() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the control bar from the service. Without a service playing this playlist it shows
     * a disabled bar, zero times, no_track and the play button. Otherwise it enables seeking and,
     * for a prepared track, sets the bar's maximum to the duration, shows position and duration,
     * and starts progressUpdater while playing.
     */
    private void refreshControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                showCurrentTime();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The service's now-playing text replaces the title only when the title view
                    // was dropped or no real title is shown yet.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        // No title set
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    String timeString = null;
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTimeText(timeString);
                    timeString = null;
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        timeString = TimeFormatter.format(duration);
                    } else {
                        timeString = "0:00";
                    }
                    setTotalTimeText(timeString);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call. It seeks only for user drags and only while
                // this playlist is the one playing; the time label still follows the thumb as long
                // as a service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                String timeString = TimeFormatter.format(progress);
                                setCurrentTimeText(timeString);
                            }
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Shows exactly one of play and pause: pause only when playing and the service's playlist is
     * this one, play in every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && isPlayingPlaylist()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Scrolls to the row saved by saveListPosition in this activity's own preferences, or to row 0
     * when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0 /* default */);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, 0 when no row is fully visible, plus the playlist's
     * player state and current index. commit writes before returning.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Makes itemId the playlist's current index and, when the adapter has an item there and a
     * service is bound, gives the service this playlist and sends PLAY with the index. If the
     * connection has not completed, bindService is called with the play intent; otherwise the
     * controls are refreshed at once. Without a service only the index changes.
     */
    private void playTrack(int itemId) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemId);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(itemId);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX", itemId);
                startService(intent);
                // Dropping the title view reference makes refreshControls fetch the new
                // now-playing text.
                trackTitleView = null;

                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                } else {
                    refreshControls();
                }
            }
        }
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * True unless a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing manager counts
     * as telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        //noinspection RedundantIfStatement
        if (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Records the request and asks the user to open the system write-settings screen for this
     * package, which returns to onActivityResult with request code 50. Cancel, back or a tap
     * outside clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int soundType, final int itemId) {
        pendingRequestCode = soundType;
        pendingItemId = itemId;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev609878.app582424"));
                                startActivityForResult(intent, 50);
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
                });
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Second step of the sound request: checks the storage permission, asking through a rationale
     * dialog when the platform says one is due. The sound type is used as the permission request
     * code and read back in onRequestPermissionsResult. With the permission already held it sets
     * the sound at once and clears the pending pair.
     */
    private void setSoundWithPermission(int soundType, int itemId) {
        pendingRequestCode = soundType;
        pendingItemId = itemId;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat
                                                .requestPermissions(
                                                        Audio623151.this,
                                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                        pendingRequestCode);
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
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        pendingRequestCode);
            }
        } else {
            switch (soundType) {
                case 1:
                    setSoundFromItem(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSoundFromItem(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSoundFromItem(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Hands the item, the playlist folder and the ringtone type to SetRingtoneService. It refuses
     * with a toast when external storage is not mounted, the item is a live stream, a ringtone is
     * asked for on a device without telephony, or the index or playlist is missing.
     */
    private void setSoundFromItem(int itemId, int ringtoneType) {
        Intent intent;
        String message;
        if (!isExternalStorageMounted()) {
            message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(itemId)) {
                item = playlist.getItem(itemId);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    message = getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(ringtoneType));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                } else {
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                message = getString(R.string.error_could_not_get_selected_item);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            message = getString(R.string.error_no_playlist);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * statusText is recorded before the view is touched, so it holds the title even while no title
     * view can be found.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Null or empty messages are ignored; the single toast is reused and only its text replaced.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0) {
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
     * Applies a shuffle mode to both the local and the service playlists, updates the indicator,
     * stores the mode under PLAYLIST_MODE and shows the toast text when there is any.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service's playlist is shuffled only when hasSameOrder reports that its order differs
        // from the local playlist's.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean samePlaylist = false;
                if (playlist != null) {
                    samePlaylist = servicePlaylist.hasSameOrder(playlist);
                }
                if (!samePlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Sets the mode on the service and on the local playlist, updates the indicator, stores it
     * under REPEAT_MODE and shows the toast text when there is any.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * A preferences file opened by name, unlike getPreferences in saveListPosition, which is tied
     * to this activity class.
     */
    private SharedPreferences getPlayerPreferences() {
        String preferencesName = "com.mivorio.dev609878.app582424." + "AudioActivity";
        return getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
    }

    /**
     * Because loadShuffleMode returns SEQUENTIAL when nothing is stored, the playlist and service
     * fallbacks apply only when no preferences object is available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * As with shuffle, the playlist and service fallbacks apply only without a preferences object,
     * since loadRepeatMode returns OFF when nothing is stored.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * valueOf needs the stored string to name a RepeatMode constant exactly, or it throws
     * IllegalArgumentException; the name of OFF is used when the key is missing.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences preferences = getPlayerPreferences();
        Playlist.RepeatMode mode = null;
        if (preferences != null) {
            String savedMode = preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(savedMode);
        }
        return mode;
    }

    /**
     * Same as loadRepeatMode for the shuffle mode, with SEQUENTIAL as the default name.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences preferences = getPlayerPreferences();
        Playlist.ShuffleMode mode = null;
        if (preferences != null) {
            String savedMode = preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        return mode;
    }

    /**
     * True when a service is bound and its playlist is the same playlist as the one shown,
     * whatever the playback state; the UI paths use it to ignore service state that belongs to
     * another playlist.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * SHUFFLE keeps the current icon with the accent tint; SEQUENTIAL and any other mode reset the
     * icon and use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = accentColor;
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon with the accent tint; OFF uses the plain icon with
     * the inactive tint, and ALL_TRACKS the plain icon ending with the accent tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatButton.setColorFilter(color);
                    color = accentColor;
                    break;

                default:
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Shows the refresh progress now, or once the menu item exists
    private void startRefreshing() {
        // refreshing ends true only when the menu item was missing, so onCreateOptionsMenu can try
        // again once it exists.
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        refreshing = pending;
    }

    /**
     * Collapses the progress view if the item exists and drops any pending refresh request.
     */
    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshing = false;
    }

    /**
     * Registered for the ringtone service's RINGTONE_SET and ERROR broadcasts; both are matched
     * but lead to no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev609878.app582424.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev609878.app582424.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the manager's replies: a loaded or expanded playlist replaces the shown one, a
     * failed load starts expansion, and an expansion error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (("com.mivorio.dev609878.app582424.Audio623151" + "" + ".PlaylistManager.broadcast.PLAYLIST_LOADED").equals(action)) {
                // wasPlaying is worked out before the swap: true when the service has no playlist
                // or the same one as the old list. In that case the service is then switched to
                // the new instance.
                boolean wasPlaying = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist)) {
                        wasPlaying = true;
                    }
                }
                // Modes are read before the swap, so they come from saved preferences or from the
                // old playlist, and are then applied to the new one.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio623151_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // After a load the playlist is saved again through the manager.
                    savePlaylistToFile();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshControls();
                    // As on connect, the time label starts blinking if the service is paused on
                    // this playlist.
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (titleBlinker != null) {
                                    titleBlinker.start();
                                }
                            }
                        }
                    }
                }

            } else if (("com.mivorio.dev609878.app582424.Audio623151" + "" + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED")
                    .equals(action)) {
                // A PLAYLIST_NOT_LOADED reply falls back to expanding the playlist from the
                // resource arrays.
                expandPlaylist();
            } else if (("com.mivorio.dev609878.app582424.Audio623151" + "" + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED").equals(action)) {
                // Follows the load path except that nothing is saved here, since expandPlaylist
                // already asked the manager to save after expanding, and the controls are not
                // refreshed; the refresh progress stops whether or not a playlist arrived.
                boolean wasPlaying = false;
                if (audioService != null) {
                    if ((audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist))) {
                        wasPlaying = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio623151_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshing();
            } else if (("com.mivorio.dev609878.app582424.Audio623151" + "" + ".PlaylistManager.broadcast.PLAYLIST_SAVED").equals(action)) {
            } else if (("com.mivorio.dev609878.app582424.Audio623151" + "" + ".PlaylistManager.broadcast.ERROR").equals(action)) {
                // valueOf needs the status extra to name a PlaylistStatus constant; only
                // ERROR_EXPANDING needs handling, and a missing status is ignored.
                String statusString = intent
                        .getStringExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                    }
                }
            }
        }

    }

    /**
     * Background pass that reconciles AudioCacheService entries for each playlist item with the
     * files on disk and with what the service is playing. It returns true when anything changed,
     * so onPostExecute redraws the list. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio623151 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                int count, i;
                // Cache and download policies are read once per pass.
                boolean cacheAudio = CachePolicy.isCacheEnabled();
                boolean downloadAudio = CachePolicy.isDownloadAllowed();

                result = false;
                if (activity.audioService != null) {
                    AudioItem currentItem;
                    // Rows are matched against the service's current item only when it plays this
                    // playlist; otherwise the comparison uses AudioItem.empty().
                    boolean playingCurrentList = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (playingCurrentList) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    count = playlist.size();
                    for (i = 0; i < count; ++i) {
                        // Cancellation is checked before each item, so a cancelled pass stops
                        // between items.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean playingCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A marked entry is unmarked when caching is off or its file is
                                // missing. An unmarked DOWNLOADED entry is marked when caching is
                                // on and its file exists, and reset to NONE otherwise.
                                if (cacheItem.marked) {
                                    if (!(cacheAudio && activity.cacheFileExists(cacheItem.fileName))) {
                                        // The cached file is gone
                                        activity.audioCacheService.setMarked(uri, false);
                                        result = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (cacheAudio && activity.cacheFileExists(cacheItem.fileName)) {
                                            activity.audioCacheService.setMarked(uri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED entries start downloading when downloads are allowed and
                                // the item is a downloadable, non-live track.
                                if (downloadAudio && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Kick off the download
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.audioCacheService.download(item.uri);
                                        }
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!playingCurrentList || !playingCurrentItem) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The current item's status is set to STREAMING, PLAYING or PAUSED
                            // from the service, whether or not it already had a cache entry; a
                            // stopped service leaves it as it was.
                            if (playingCurrentList && playingCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file reconciliation runs.
                    count = playlist.size();
                    for (i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.marked) {
                                    if (!(cacheAudio && activity.cacheFileExists(cacheItem.fileName))) {
                                        // The cached file is gone
                                        activity.audioCacheService.setMarked(uri, false);
                                        result = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (cacheAudio && activity.cacheFileExists(cacheItem.fileName)) {
                                            activity.audioCacheService.setMarked(uri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // With no cache service bound or no playlist, the pass changes nothing and reports
                // false.
                if (activity.playlist != null) {
                    AudioCacheService audioCacheService = activity.audioCacheService;
                }
                result = false;
            }
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only for an uncancelled pass that changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean dirty = (Boolean) result;
            if (!isCancelled() && dirty && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Updates the controls from playback broadcasts; every broadcast is ignored unless the service
     * is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }
            String pkgName = "com.mivorio.dev609878.app582424";
            String broadcast = ".broadcast.";
            if ((pkgName + broadcast + "STATE_CHANGED").equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.STATE");
                intent.getIntExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
                // STATE must name a PlaybackState constant, or valueOf throws
                // IllegalArgumentException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    // Stopped resets the bar and time, shows play, stops the blinking and blanks
                    // the title unless it is still the no_track placeholder.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showCurrentTime();
                        if (statusText == null
                                || statusText.equals(getString(R.string.no_track))) {
                            // No status text yet
                        } else {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing already shows the pause button and the now-playing text before any
                    // audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing runs refreshControls again to pick up the duration and restart the
                    // position polling.
                    case Playing:
                        refreshControls();
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        break;
                    // Paused starts the blinking time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                }

                // Rows are redrawn after each state change so they can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            } else if ((pkgName + broadcast + "POSITION_CHANGED").equals(action)) {
                // Seek broadcasts move the bar and label only once a seek bar has been found.
                if (seekBar != null) {
                    int position = intent
                            .getIntExtra("com.mivorio.dev609878.app582424.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    String timeString = TimeFormatter.format(position);
                    setCurrentTimeText(timeString);
                }
            } else if ((pkgName + broadcast + "NOW_PLAYING_TEXT_CHANGED").equals(action)) {
                // Empty text shows no_track. While stopped, a title that is not the placeholder is
                // blanked instead of replaced, as in the Stopped case.
                String nowPlayingText =
                        intent.getStringExtra("com.mivorio.dev609878.app582424.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText == null || statusText
                                .equals(getString(R.string.no_track))) {
                            // Do nothing
                        } else {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ((pkgName + broadcast + "TRACK_CHANGED").equals(action)) {
            } else if ((pkgName + broadcast + "ERROR").equals(action)) {
                // An error message replaces the title; a broadcast without one changes nothing.
                String message =
                        intent.getStringExtra("com.mivorio.dev609878.app582424.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Any cache broadcast cancels the running sync pass and starts a fresh CacheSyncTask with this
     * activity attached, so only the newest pass reports its result.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            if (trackInfoTask != null) {
                trackInfoTask.cancel(true);
            }
            trackInfoTask = new CacheSyncTask();
            trackInfoTask.activity = Audio623151.this;
            trackInfoTask.execute();
        }
    }
}
