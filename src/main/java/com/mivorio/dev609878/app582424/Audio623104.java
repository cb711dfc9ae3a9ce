/*
 * Shows a fixed set of audio tracks in a RecyclerView and drives their playback through a bound
 * AudioService, with a second bound AudioCacheService handling downloads and cache state. The
 * playlist is built straight from resource arrays, or, when it is expandable, loaded from or
 * expanded into a JSON file by the playlist manager service, whose results come back as local
 * broadcasts. onStart binds both services and registers four receivers, and onStop saves the
 * playlist, unbinds and unregisters them again; the receivers, menu handlers and CacheSyncTask all
 * read the shared playlist, audioService and audioCacheService fields. Context-menu entries open a
 * track info dialog, set a track as ringtone, notification or alarm sound through a
 * settings-then-storage permission chain, share text, or start cache downloads and deletions.
 * Shuffle and repeat modes persist in a named SharedPreferences file and are pushed to both the
 * local playlist and the service's copy.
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
 * Acts as the click listener for the transport buttons and as the adapter's callback for row taps
 * and long-press context menus, so PlaylistAdapter calls back into onTrackSelected and
 * onCreateItemContextMenu.
 */
public class Audio623104 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.PlaylistAdapterCallback {
    private static boolean firstRun = true;
    /**
     * Static, so every instance of this activity shares one gate; shouldShowAds asks it with the
     * key "none".
     */
    private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();

    /**
     * Evaluates to "audio_event"; callers build the same value each time from the constant
     * "Audio".
     */
    private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

    protected LinearLayoutManager layoutManager;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog's scroll view, captured in
     * onSaveInstanceState and reapplied by a posted scrollTo in onPrepareDialog so a rotated
     * dialog reopens where the user left it; showTrackInfo and resetTrackInfoViews set it back to
     * 0.
     */
    int trackInfoScrollY;
    /**
     * This field and the five after it hold the texts of the track info dialog; showTrackInfo
     * fills them, onPrepareDialog reads them, and they travel through the saved-state bundle so a
     * recreated activity can redraw the dialog without a new lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being looked up; set before the progress dialog shows and cleared when a
     * result arrives or the lookup is cancelled. A non-null value at save time makes onCreate
     * treat the lookup as abandoned.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task, kept so the progress dialog's cancel handler and onDestroy can cancel
     * it.
     */
    TrackInfoTask infoTask;
    /**
     * Compared by isNewBadHtml against a live-stream uri: a uri equal to this value skips the
     * network lookup and shows empty stream info directly. It is saved and restored under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts the spinner once the item is found.
     */
    private boolean refreshSpinning;
    /**
     * Keeps the refresh action in the options menu; set only for expandable playlists.
     */
    private boolean needRefresh;
    boolean showingTrackInfo;
    int selectedIndex = -1;
    /**
     * Pending ringtone request between the permission dialogs and their results:
     * permissionRequestCode holds 1, 2 or 3 (ringtone, notification, alarm) and
     * permissionRingtoneType holds the track index. Both use -1 for no pending request and are
     * cleared when the chain ends.
     */
    private int permissionRequestCode = -1;
    private int permissionRingtoneType = -1;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    private int accentColor;
    private CacheSyncTask cacheSyncTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private String statusText;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean retainingInstance;
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * These four flags decide which context-menu entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; shareActionEnabled keeps or removes the share icon in
     * the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private AudioService audioService;
    /**
     * serviceBinding is set as soon as bindService is called and stops onStart from binding a
     * second time while the first connection is still pending; onStop clears both flags after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
        /**
         * On connect, takes the service from the binder and reconciles playlists: a service
         * already holding the same playlist has its instance adopted here, so activity and service
         * share one current index and state, while an empty service is given ours. A service
         * holding a different non-empty playlist is left alone.
         */
        private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            updateControls();

            // A service paused on this playlist makes the current-time label blink, the same cue
            // the STATE_CHANGED receiver gives.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) blinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist tmp = audioService.getPlaylist();
                if (tmp != null && tmp.size() != 0) {
                    if (playlist.isSamePlaylist(tmp)) {
                        playlist = tmp;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        // The adapter is switched to the adopted instance so its highlighted row
                        // follows the service.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(tmp);
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // A track requested by the launching intent wins over the refresh-on-resume
                // replay; both are cleared so refreshList cannot start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshOnResume = false;
                }
                else if (refreshOnResume) {
                    playTrack(0);
                    refreshOnResume = false;
                }
            }

            // Icons show the persisted modes, which getShuffleMode and getRepeatMode read before
            // falling back to the playlist or service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    private int displayRotation = -1;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    /**
     * On connect the cache service is first switched to the shared file "audio_cache.dat" and then
     * merged with this activity's own cache file, so entries from both are visible to
     * CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio623104_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            playbackListener = null;
        }
    };
    private PendingTask playbackListener;
    private boolean blinkVisible = false;
    /**
     * Each tick flips the current-time label between visible and invisible while paused;
     * showCurrentTimeLabel stops the timer and leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible
                        ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Created with the activity on the main thread, so work posted from task callbacks
     * (showTrackInfo, the error runnable) runs on the UI thread where dialogs may be touched.
     */
    private final Handler handler = new Handler();

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio623104_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adGate.isAllowed(this, "none");
    }

    /**
     * A color of -1 keeps the previous accent; otherwise the music controls bar takes it as
     * background. The contrasting color goes to applyThemeColors, which treats -1 as "resolve from
     * the toolbar theme".
     */
    @Override
    protected final void applyColors(int color, int contrastingColor) {
        if (color != -1) {
            accentColor = color;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(accentColor);
            }
        }

        applyThemeColors(contrastingColor);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED; setAsRingtone refuses to run
     * otherwise.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Inflates the music controls, wires the buttons, restores dialog and spinner state from the
     * bundle, then either starts loading the saved playlist or builds it straight from resource
     * arrays, and finally applies theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        int title = R.string.Audio623104_activity_title;
        setActivityTitle(title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            // With the inflated id set to NO_ID the inflated root keeps the id from its own layout
            // instead of taking the stub's id.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                // in case we can't inflate, make sure there's no empty visual space
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles them often;
        // the other buttons only need their click listener.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        //Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        {
            // True when a track info lookup was running at save time; it removes the one-day age
            // limit on the playlist load below.
            boolean abandoned = false;

            if (savedInstanceState != null) {
                showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
                lastBadHtml = savedInstanceState.getString("LastBad7Html");
                pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
                abandoned = (pendingItem != null);
                trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
                trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
                trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
                trackInfoYear = savedInstanceState.getString("TrackInfoYear");
                trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
                trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
                trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
                statusText = savedInstanceState.getString("StatusText");
                if (statusText != null) {
                    setTitleText(statusText);
                }
                // The spinner and refresh flags are restored here and only recomputed in the
                // loading branch for a fresh start, so a rotation mid-expansion keeps the refresh
                // action and its spinner.
                refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
                needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
                playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            }

            boolean fromNotification = false;
            Intent intent = getIntent();
            // Intent extras are read only on a fresh start; after a rotation the bundle is
            // non-null and the launch request is not replayed.
            if (intent != null && savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
                fromNotification = intent.getBooleanExtra("fromNotification", false);
            }

            refreshOnResume = false;
            // When the playlist manager is idle, an expandable playlist is loaded from its JSON
            // file (and expanded if that fails), while a plain one is built at once from the
            // title, description, file and type arrays with the persisted modes.
            if (!Audio623104_PlaylistManager.isLoading(this)) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio623104_track_types,
                        R.array.Audio623104_track_files);
                if (playlistExpandable) {
                    needRefresh = true;

                    // no age limit while the track info dialog is shown or being retrieved
                    long maxAge = (showingTrackInfo || abandoned)
                        ? 0L
                        : 24 * 60 * 60 * 1000L; // one day

                    // maxAge is 0 while the track info dialog is shown or was being fetched,
                    // otherwise 24 * 60 * 60 * 1000 = 86,400,000 ms; loadPlaylist passes it to the
                    // manager as MAX_AGE_MILLISECS.
                    loadPlaylist(maxAge);
                }
                else {
                    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                    // Same id string expandPlaylist uses, so a built and an expanded copy of this
                    // playlist share one id.
                    expander.id = "Audio623104/playlist_582424_609878_623104";
                    Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio623104_track_files,
                            R.array.Audio623104_track_titles, R.array.Audio623104_track_descriptions,
                            R.array.Audio623104_track_types);
                    tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                    tracks.shuffleMode = getShuffleMode();
                    tracks.repeatMode = getRepeatMode();
                    tracks.ownerClassName = getClass().getName();
                    playlist = tracks.build();
                    refreshList();
                }
            }
            else {
                // The manager is already loading, so no second request is sent;
                // PlaylistManagerReceiver will deliver the result. Only a fresh start recomputes
                // the flags that the bundle would otherwise supply.
                if (savedInstanceState == null) {
                    playlistExpandable = Playlist.isExpandable(this, R.array.Audio623104_track_types,
                            R.array.Audio623104_track_files);
                    needRefresh = playlistExpandable;
                }

                if (Audio623104_PlaylistManager.isExpanding(this))
                    startRefreshSpinner();
            }

            // Hardware volume keys adjust the music stream while this activity is in front.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);

            AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        }
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        this.applyThemeColors(-1);
    }

    /**
     * Reads the player type, binds the playback and cache services if not bound, and registers the
     * four local receivers. Each receiver field is nulled in onStop, so each start registers a
     * fresh one exactly once.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action with PLAYER_TYPE 0 is sent as the bind intent; BIND_AUTO_CREATE
            // creates the service if needed.
            Intent bindIntent = new Intent("com.mivorio.dev609878.app582424.audio.action.START",
                    null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev609878.app582424.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev609878.app582424.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev609878.app582424.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev609878.app582424.Audio623104.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev609878.app582424.Audio623104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev609878.app582424.Audio623104.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev609878.app582424.Audio623104.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev609878.app582424.Audio623104.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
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

        // Runs before the service connection completes on a first start, so the controls show the
        // idle state until onServiceConnected calls updateControls again.
        updateControls();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Re-finds the seek bar each time because onStop nulls it. When the service is absent or holds
     * another playlist the controls are reset to an idle "0:00" state; otherwise, once the service
     * is prepared, the bar gets the duration and position, and a once-per-second refresh is
     * scheduled while playing.
     */
    private void updateControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                showCurrentTimeLabel();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

                return;
            }

            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced with the service's now-playing text only when no title
                // view is cached yet or the shown status is empty or "no track", so an error
                // message set by the receiver stays visible.
                if (titleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTitleText(audioService.getNowPlayingText());
                }
                String pos = null;
                int progress = audioService.getCurrentPosition();
                // The service reports -1 for an unknown position or duration; those cases show
                // "0:00" instead of formatting the value.
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    pos = TimeFormatter.format(progress);
                } else {
                    seekBar.setProgress(0);
                    pos = "0:00";
                }
                setCurrentTimeText(pos);

                int duration = audioService.getDuration();
                pos = (duration != -1)
                        ? TimeFormatter.format(duration)
                        : "0:00";
                setTotalTimeText(pos);

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else {
                seekBar.setProgress(0);
            }
            // Dragging the bar seeks only when the service is playing this playlist, but the
            // current-time label follows the drag in either case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist())
                            audioService.seekTo(progress);

                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Re-posts itself every 1000 ms while the service is playing, so it stops on its own after a
     * pause or stop; it also ends once onStop has nulled the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null)
                return;

            int pos = audioService.getCurrentPosition();
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTimeText(TimeFormatter.format(pos));
            }
            else {
                seekBar.setProgress(pos);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
    };

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the dialog state, the status text and the refresh flags under the keys onCreate reads;
     * pendingItem is written only when set, so a missing key restores as null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog's scroll view, because the field only
        // holds the value from the last restore.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                int pos = view.getScrollY();
                trackInfoScrollY = pos;
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Persists the list position and current track to the activity's preferences before the
     * activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels any cache sync,
     * unbinds both services and unregisters all receivers so none outlives the visible period. The
     * cached title and seek bar views are dropped so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio623104_PlaylistManager.isSaving(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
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

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        // A null titleView also tells updateControls to overwrite the title with the service's
        // now-playing text.
        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * Checks in order: storage mounted, playlist present, index valid, not a live stream, and a
     * phone radio present for the ringtone type only; then hands the item, the playlist folder and
     * the type to SetRingtoneService. Each failed check shows its own toast and stops.
     */
    private void setAsRingtone(int item, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(item)
                        ? playlist.getItem(item)
                        : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // getRingtoneTypeName throws for any type other than the three
                        // RingtoneManager constants; every caller in this class passes one of
                        // those.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent svc = new Intent(this, SetRingtoneService.class);
                    svc.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.AUDIO_ITEM", audioItem);
                    svc.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    svc.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(svc);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as available; only a phone type of PHONE_TYPE_NONE makes
     * this false, which hides the ringtone menu entry and blocks the ringtone type.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() !=
                TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Request code 50 is the write-settings screen opened by requestSettingsPermission. If writing
     * settings is now allowed, the chain continues with the storage permission step for the
     * remembered request; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRingtoneType != -1) {
                    requestStoragePermission(permissionRequestCode, permissionRingtoneType);
                }
            }
            else {
                permissionRequestCode = -1;
                permissionRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before Android 6.0 (API 23) there is no runtime grant for system settings, so writing is
     * treated as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Codes 1, 2 and 3 are those passed to requestPermissions by requestStoragePermission.
     * Example: long-press on track 4, choose alarm sound, grant the permission: code 3 arrives,
     * permissionRingtoneType is 4, and setAsRingtone(4, TYPE_ALARM) runs. A denial or empty result
     * skips the call, and the pending state is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionRingtoneType = -1;
    }

    /**
     * Seeds the manager's static current playlist with an empty playlist carrying this playlist's
     * id and the persisted modes, then asks the manager to expand it from the resource arrays and
     * save it to the JSON file afterwards. The answer arrives as PLAYLIST_EXPANDED or ERROR, both
     * of which stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent svc = new Intent("com.mivorio.dev609878.app582424.Audio623104.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio623104_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio623104/playlist_582424_609878_623104";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio623104_PlaylistManager.setCurrentPlaylist(expander.build());

        svc.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio623104_track_files);
        svc.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio623104_track_titles);
        svc.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio623104_track_descriptions);
        svc.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio623104_track_types);
        svc.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", "Audio623104_playlist.json");
        svc.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(svc);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call and later only swaps its playlist, then restores the
     * saved scroll position. A pending auto-play starts only when the service is stopped, or
     * paused on a different playlist, so playback already running is not interrupted; the pending
     * index is cleared whether or not it played.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio623104));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreScrollPosition();
        if (playlist == null || audioService == null)
            return;

        if (autoPlayTrack >= 0) {
            boolean playlistIsDifferent = !playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && playlistIsDifferent))
                playTrack(autoPlayTrack);
            autoPlayTrack = -1;
        }
        else {
            if (!refreshOnResume)
                return;
            boolean playlistIsDifferent = !playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && playlistIsDifferent))
                playTrack(0);
        }
        refreshOnResume = false;
    }

    /**
     * True whenever the service holds a playlist that isSamePlaylist matches, whether it is
     * playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * If the menu item is not inflated yet, the request is remembered in refreshSpinning and
     * onCreateOptionsMenu starts the spinner once the item exists.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null)
            refreshMenuItem.expandActionView();
        // start the spinner later once the menu item exists
        refreshSpinning = (refreshMenuItem == null);
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null)
            refreshMenuItem.collapseActionView();
        refreshSpinning = false;
    }

    /**
     * Keeps the share action as an always-shown icon when enabled, and keeps the refresh item only
     * for expandable playlists, starting a spinner that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshSpinning)
                startRefreshSpinner();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu entries that match the persisted shuffle and repeat modes each time the
     * menu opens; any repeat mode other than the two named cases checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Cancels a running info lookup and drops the service reference before the activity is torn
     * down.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Each entry stores the track index as its item id and the action as its group id;
     * onContextItemSelected decodes both. Download, cancel and delete entries (groups 11, 12, 13
     * and 19) are added only for downloadable tracks, and the ringtone entry only when a phone
     * radio is present.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int selected) {
        if (playlist == null || !playlist.isValidIndex(selected))
            return;

        AudioItem item = playlist.getItem(selected);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(MENU_TRACK_INFO_GROUP_ID, selected, Menu.NONE, R.string.audio_context_menu_track_info);
        } else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (ringtoneMenuEnabled && isPhoneAvailable())
            menu.add(RINGTONE_GROUP_ID, selected, Menu.NONE, R.string.audio_context_menu_ringtone);
        if (notificationMenuEnabled)
            menu.add(NOTIFICATION_GROUP_ID, selected, Menu.NONE, R.string.audio_context_menu_notification_sound);
        if (alarmMenuEnabled)
            menu.add(ALARM_GROUP_ID, selected, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        if (shareMenuEnabled)
            menu.add(SHARE_MENU_GROUP_ID, selected, Menu.NONE, R.string.audio_context_menu_share);
        if (item != null && item.isDownloadable()) {
            menu.add(11, selected, Menu.NONE, R.string.audio_context_menu_download_and_play);
            menu.add(12, selected, Menu.NONE, R.string.audio_context_menu_download);
            menu.add(13, selected, Menu.NONE, R.string.audio_context_menu_cancel_download);
            menu.add(19, selected, Menu.NONE, R.string.audio_context_menu_delete_download);
        }
    }

    /**
     * Handle user interaction on the playlist
     *
     * @param trackIndex the index of the track which one received a user interaction
     */
    @Override
    public final void onTrackSelected(int trackIndex) {
        // Negative indices, such as RecyclerView.NO_POSITION, are ignored.
        if (trackIndex < 0)
            return;

        playTrack(trackIndex);

        String eventName = getEventName();
        String label = getString(R.string.Audio623104_activity_title);
    }

    /**
     * Moves the activity playlist's current index first so the list highlight follows even if
     * playback cannot start. Playback needs both an adapter item and a bound service; the service
     * then gets this playlist and a play intent with the index through startService, so playback
     * continues as a started service after unbinding. When not bound, the same intent is used to
     * bind and onServiceConnected refreshes the controls.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null)
                ? adapter.getItem(trackIndex)
                : null;
        if (audioItem == null || audioService == null)
            return;
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoResume(false);
        Intent svc = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
        svc.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX", trackIndex);
        startService(svc);

        // Clearing the cached title view makes the following updateControls replace the title with
        // the new track's now-playing text.
        titleView = null;
        if (!serviceBound) {
            serviceBinding = true;
            bindService(svc, playbackConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateControls();
        }
    }

    /**
     * Play resends the playlist's current index (0 without a playlist); prev and next go to the
     * service when it holds this playlist, otherwise they only move the local index and repaint
     * the list. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
     * each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent svc = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                svc.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                svc.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
                startService(svc);

                getEventName();
                getString(R.string.Audio623104_activity_title);
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            switch (getRepeatMode()) {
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

    /**
     * The item id carries the track index and the group id the action, as set in
     * onCreateItemContextMenu; an id of -1 belongs to some other menu and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {// item not associated with a track
            return super.onContextItemSelected(item);
        }

        boolean handled = true;
        switch (item.getGroupId()) {
            case MENU_TRACK_INFO_GROUP_ID:
                // The progress dialog shown here starts the actual lookup in onPrepareDialog,
                // which reads pendingItem.
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(trackIndex);
                    if (infoItem != null) {
                        pendingItem = infoItem;
                        showDialog(STREAM_METADATA);
                    }
                }
                break;

            // With write-settings access the chain goes straight to the storage permission step;
            // without it the settings request comes first and resumes through onActivityResult
            // with code 50. The codes 1, 2 and 3 select ringtone, notification and alarm.
            case RINGTONE_GROUP_ID:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, trackIndex);
                    }
                    else {
                        requestSettingsPermission(1, trackIndex);
                    }
                }
                break;

            case NOTIFICATION_GROUP_ID:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, trackIndex);
                    }
                    else {
                        requestSettingsPermission(2, trackIndex);
                    }
                }
                break;

            case ALARM_GROUP_ID:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, trackIndex);
                    }
                    else {
                        requestSettingsPermission(3, trackIndex);
                    }
                }
                break;

            case SHARE_MENU_GROUP_ID:
                if (shareMenuEnabled) {
                    String shareString = "";

                    Intent sendIntent = null;

                    if (playlist != null) {
                        AudioItem tmp = playlist.getItem(trackIndex);

                        if (tmp != null) {
                            shareString = formatNowPlaying(tmp);

                            // The fallback text uses MenuActionHandler.getTitle with
                            // selectedIndex.
                            if (shareString.length() == 0) {
                                shareString = getString(R.string.listening_to,
                                        MenuActionHandler.getTitle(this, selectedIndex));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(trackIndex);
                getEventName();
                getString(R.string.Audio623104_activity_title);
                break;

            // Pause (16) and stop (17) act only when the long-pressed track is the current track
            // of the playlist the service holds; other rows are ignored.
            case 16:
                if (audioService != null && playlist != null &&
                                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent svc = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(svc);
                }
                break;

            case 17:
                if (audioService != null && playlist != null &&
                                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent svc = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(svc);
                }
                break;

            // Resets the stored listening progress of the track to 0: the current track is also
            // seeked to the start, while any other track only has its cache progress cleared,
            // which needs the cache service bound. The list repaints only when something was
            // reset.
            case 18:
                boolean updated = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        updated = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        updated = true;
                    }

                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Plain download without auto-play: sent to the cache service through an intent when
            // it is not bound, called directly otherwise. Missing, non-downloadable and
            // live-stream tracks are skipped.
            case 12:
                if (playlist == null)
                    break;

                AudioItem track = playlist.getItem(trackIndex);

                if (track == null)
                    break;

                if (!track.isDownloadable() || track.type.isLiveStream())
                    break; // trying to download a non-file will not make sense

                if (audioCacheService == null) {
                    Intent svc = new Intent("com.mivorio.dev609878.app582424.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    svc.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", track.uri);
                    svc.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY", false);
                    startService(svc);
                }
                else {
                    audioCacheService.download(track.uri);
                }
                break;

            // Cancelling needs the bound cache service; when it is not bound the request is
            // silently dropped.
            case 13:
                if (playlist == null || audioCacheService == null)
                    break;

                AudioItem trackToCancel = playlist.getItem(trackIndex);
                if (trackToCancel != null)
                    audioCacheService.cancelDownload(trackToCancel.uri);
                break;

            // Download-and-play: builds a PendingIntent that asks AudioService to play this index
            // once the download finishes, carrying the playlist id, the manager's action prefix,
            // the title and a second PendingIntent that reloads the JSON playlist on the service
            // side. Each PendingIntent gets its own IdGenerator request code, so the two are kept
            // apart rather than matched to one another.
            case 11:
                if (playlist == null)
                    break;

                AudioItem trackToDownload = playlist.getItem(trackIndex);

                if (trackToDownload == null)
                    break;

                if (!trackToDownload.isDownloadable() || trackToDownload.type.isLiveStream())
                    break; // trying to download a non-file will not make sense

                int autoPlayRequestCode = IdGenerator.next();
                Playlist currentPlaylist = this.playlist;
                String title = trackToDownload.title;
                Intent playIntent = new Intent("com.mivorio.dev609878.app582424.audio.action.PLAY", null, this,
                        AudioService.class);
                playIntent.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null)
                    playIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_ID", currentPlaylist.id);
                playIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio623104_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.mivorio.dev609878.app582424.extra.TITLE", title);
                }

                // need to reload playlist on service
                Intent loadIntent = Audio623104_PlaylistManager.createLoadIntent(this,
                        "Audio623104_playlist.json");

                playIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(),
                                loadIntent, 0));

                PendingIntent autoPlayIntent = PendingIntent.getService(this,
                        autoPlayRequestCode, playIntent, 0);

                if (autoPlayIntent != null) {
                    if (audioCacheService != null) {
                        audioCacheService.startDownload(trackToDownload.uri, false, true, autoPlayIntent);
                    }
                    else {
                        Intent svc = new Intent("com.mivorio.dev609878.app582424.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        svc.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", trackToDownload.uri);
                        svc.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY", true);
                        svc.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY_INTENT", autoPlayIntent);
                        startService(svc);
                    }
                    getEventName();
                    getString(R.string.Audio623104_activity_title);
                }
                else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                }
                break;

            // Deletes the cached file through a DELETE intent when the cache service is not bound,
            // or directly otherwise.
            case 19:
                if (playlist == null)
                    break;

                AudioItem trackToDelete = playlist.getItem(trackIndex);

                if (trackToDelete == null)
                    break;

                if (audioCacheService == null) {
                    Intent svc = new Intent("com.mivorio.dev609878.app582424.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    svc.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", trackToDelete.uri);
                    startService(svc);
                }
                else {
                    audioCacheService.deleteCachedFile(trackToDelete.uri);
                }
                break;

            default:
                handled = super.onContextItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * Refresh saves the scroll position and re-expands; share builds a "listening to" text from
     * the service when it is prepared, else from the playlist's current item, else from
     * MenuActionHandler.getTitle. handled stays false for the shuffle items, so
     * super.onOptionsItemSelected also receives them; repeat items count as handled only with a
     * playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh: {
                saveScrollPosition();
                expandPlaylist();

                String eventName = getEventName();
                String label = getString(R.string.Audio623104_activity_title);
                handled = true;
                break;
            }

            case R.id.share: {
                String title = "";
                if (audioService != null && audioService.isPrepared()) {
                    String current = audioService.getNowPlayingText();
                    if (current != null && current.length() > 0 && !current.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, current);
                    }
                    AudioItem tmp = audioService.getCurrentItem();
                    // URL tracks get their uri appended after a space, so the shared text links to
                    // the stream.
                    if (tmp != null && tmp.isUrl()) {
                        if (title.length() > 0)
                            title += " ";
                        title += tmp.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = formatNowPlaying(playlist.getCurrentItem());
                }

                String shareString = (title.length() == 0)
                        ? getString(R.string.listening_to, MenuActionHandler.getTitle(this, selectedIndex))
                        : title;

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                startActivity(sendIntent);
                handled = true;
                break;
            }

            // Always answers with the "no current track" toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent svc = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(svc);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        null);
                break;

            case R.id.repeat_mode_off:
                handled = (playlist != null);
                if (handled) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                handled = (playlist != null);
                if (handled) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                handled = (playlist != null);
                if (handled) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * autoPlayTrack is the index requested by the launching intent, -1 when none; refreshOnResume
     * asks for track 0 to start once the playlist and service are both ready.
     */
    private boolean refreshOnResume;
    private int autoPlayTrack = -1;

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's player state name and current index, in the activity's private preferences;
     * commit writes synchronously before onPause returns.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE); // not MODE_MULTI_PROCESS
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
    }

    /**
     * Only the list index is read back; the stored player state and current track are left in the
     * preferences.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE); // not MODE_MULTI_PROCESS
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Shuffle and repeat modes live in this named file rather than the activity preferences, so
     * every activity using the same file name sees the same modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev609878.app582424.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored enum name, SEQUENTIAL when none is stored; a stored name that matches no
     * constant makes valueOf throw. null comes only from a null preferences object, and then
     * getShuffleMode falls back to the playlist, the service and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode readShuffleMode() {
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String mode = preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(mode);
        }
        return null;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readShuffleMode();
        if (shuffleMode == null){
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Same scheme as readShuffleMode with key "REPEAT_MODE" and default OFF.
     */
    private Playlist.RepeatMode readRepeatMode() {
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String mode = preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(mode);
        }
        return null;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readRepeatMode();
        if (repeatMode == null){
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Shuffling reorders the local playlist and the service's copy; a service playlist that
     * isIdenticalTo the local one is not shuffled a second time. Switching to SEQUENTIAL only
     * changes the mode field here and leaves the current order as it is. The mode is then
     * persisted and announced by toast when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist svcPlaylist = (audioService != null)
                ? audioService.getPlaylist()
                : null;

        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean identical = false;
                if (playlist != null)
                    identical = svcPlaylist.isIdenticalTo(playlist);
                if (!identical)
                    svcPlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Pushes the mode to the service through its setter and to the playlist through its field,
     * then updates the icon, persists it and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL restores the plain drawable in the dim secondary color and SHUFFLE tints the
     * current drawable in the primary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button == null)
            return;

        int color;
        switch (mode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = secondaryColor;
                break;
            case SHUFFLE:
                color = primaryColor;
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * OFF shows the plain drawable dimmed, ONE_TRACK swaps to the "repeat one" drawable, and
     * ALL_TRACKS keeps the plain drawable; both active modes end tinted with primaryColor by the
     * final filter.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView == null)
            return;

        int color;
        switch (mode) {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = secondaryColor;
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = primaryColor;
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = primaryColor;
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * The manager reads the playlist from its static current-playlist slot, so it is set before
     * the SAVE intent is started.
     */
    private void savePlaylist() {
        Intent svc = new Intent("com.mivorio.dev609878.app582424.Audio623104.PlaylistManager.action.SAVE", null,
                this, Audio623104_PlaylistManager.class);
        svc.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", "Audio623104_playlist.json");
        Audio623104_PlaylistManager.setCurrentPlaylist(playlist);
        startService(svc);
    }

    /**
     * Asks the manager to load the JSON file if it is no older than maxAgeMillisecs; the reply is
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand instead.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent svc = new Intent("com.mivorio.dev609878.app582424.Audio623104.PlaylistManager.action.LOAD", null,
                this, Audio623104_PlaylistManager.class);
        svc.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", "Audio623104_playlist.json");
        svc.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(svc);
    }

    /**
     * Hands the freshly loaded playlist to the audio service, keeping the track it is playing.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null)
            return;

        // When the service holds another version of the same playlist, the index it is on is
        // carried into the new copy: the service's own index is kept when its item matches the
        // playing item, otherwise the playing item is searched by item and then by uri. Example:
        // service at index 2 on a track that sits at index 5 in the new copy gives index 5. A
        // service playlist for a different playlist is left untouched.
        Playlist svcPlaylist = audioService.getPlaylist();
        if (svcPlaylist != null) {
            Playlist.prepare();
            if (!svcPlaylist.isIdenticalTo(playlist)) {
                if (!svcPlaylist.isSamePlaylist(newPlaylist))
                    return;

                int index = svcPlaylist.getCurrentIndex();
                if (index == -1
                        || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem nowPlaying = audioService.getCurrentItem();
                    if (nowPlaying != null) {
                        index = newPlaylist.indexOf(nowPlaying);
                        if (index == -1)
                            index = newPlaylist.indexOfUri(nowPlaying.uri);
                    }
                    else {
                        index = -1;
                    }
                }
                if (newPlaylist.isValidIndex(index))
                    newPlaylist.setCurrentIndex(index);
            }
            // The service's playback state is copied so the list shows playing or paused rows
            // right away.
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    /**
     * Checks the cache file on disk; CacheSyncTask calls this from its background thread.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Ignores every broadcast while the service holds another playlist, so a second playlist's
     * playback cannot change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev609878.app582424.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws on any other
                // string.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Preparing:
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        showCurrentTimeLabel();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        showCurrentTimeLabel();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;

                    // A stopped service clears the title unless it already reads "no track", and
                    // the seek bar is looked up again because onStop may have dropped it.
                    case Stopped:
                        if (seekBar==null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showCurrentTimeLabel();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track)))
                            setTitleText("");
                        break;
                }

                // Every state change repaints the list so row icons match the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev609878.app582424.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev609878.app582424.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev609878.app582424.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes "no track"; while the service is stopped and a real title is
                // showing, the title is cleared instead of replaced.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            nowPlayingText = "";
                    }
                }
                setTitleText(nowPlayingText);
            }
            else if ("com.mivorio.dev609878.app582424.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev609878.app582424.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.ERROR_MESSAGE");
                if (error != null)
                    setTitleText(error);
            }
        }
    }

    /**
     * Any cache broadcast restarts the sync: a running CacheSyncTask is cancelled first so only
     * the newest pass reports.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (cacheSyncTask != null)
                cacheSyncTask.cancel(true);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio623104.this;
            cacheSyncTask.execute();
        }
    }

    /**
     * LOADED and EXPANDED take the manager's playlist, apply the persisted modes, sync it to the
     * service and redraw; NOT_LOADED starts an expansion; ERROR stops the spinner only for
     * ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev609878.app582424.Audio623104.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares against the old
                // playlist; a service with no playlist counts as using this one.
                boolean serviceUsesThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio623104_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A loaded playlist is written back, which saves the modes just applied to it.
                    savePlaylist();

                    if (serviceUsesThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) blinker.start();
                    }
                }
            }
            else if ("com.mivorio.dev609878.app582424.Audio623104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev609878.app582424.Audio623104.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceUsesThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio623104_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // EXPANDED does not save here, because expandPlaylist already asked the
                    // manager to save after expanding.
                    if (serviceUsesThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev609878.app582424.Audio623104.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do here
            }
            else if ("com.mivorio.dev609878.app582424.Audio623104.PlaylistManager.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS");
                if (error != null) {
                    // The STATUS extra must name a PlaylistStatus constant; valueOf throws on any
                    // other string.
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev609878.app582424.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev609878.app582424.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Looks the view up once and caches it; with no such view in the layout the call does nothing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * With -1 the primary color is the toolbar theme's text color, or the previous value when no
     * toolbar theme is set; the secondary color is derived from the primary. Transport buttons and
     * texts use the primary color, while the shuffle and repeat indicators start dimmed until
     * their update methods recolor them.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                primaryColor = themeColor;
            }
        }
        else
            primaryColor = themeColor;
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(primaryColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(primaryColor);

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(primaryColor);
    }

    /**
     * Exactly one of play and pause is visible once both are found: pause only when the service is
     * playing and holds this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Managed dialogs are created once per id and reused by showDialog. The track info dialog
     * keeps its view in trackInfoView for filling and scroll saving, and both OK and cancel clear
     * showingTrackInfo so a recreated activity does not reopen it. Cancelling the progress dialog
     * cancels the lookup and removes the dialog so the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case ALERT_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case STREAM_METADATA:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(STREAM_METADATA);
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
     * Runs on every showDialog. For the track info dialog each optional field (heading, divider
     * and text) is shown only when its text is non-empty, and the title falls back to "track has
     * no title". For the progress dialog it starts the lookup that matches the pending item's
     * type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case ALERT_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    String text;
                    View row;

                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        text = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title);
                        textView.setText(text);
                    }

                    row = trackInfoView.findViewById(R.id.artist_heading);
                    View divider = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (row != null)
                            row.setVisibility(View.VISIBLE);
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (artistTextView != null)
                            artistTextView.setText(trackInfoArtist);
                        if (artistTextView != null)
                            artistTextView.setVisibility(View.VISIBLE);
                    }
                    else {
                        if (row != null)
                            row.setVisibility(View.GONE);
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                        if (artistTextView != null)
                            artistTextView.setVisibility(View.GONE);
                    }

                    row = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (row != null)
                            row.setVisibility(View.VISIBLE);
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (albumTextView != null)
                            albumTextView.setText(trackInfoAlbum);
                        if (albumTextView != null)
                            albumTextView.setVisibility(View.VISIBLE);
                    }
                    else {
                        if (row != null)
                            row.setVisibility(View.GONE);
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                        if (albumTextView != null)
                            albumTextView.setVisibility(View.GONE);
                    }

                    row = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (row != null)
                            row.setVisibility(View.VISIBLE);
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (yearTextView != null)
                            yearTextView.setText(trackInfoYear);
                        if (yearTextView != null)
                            yearTextView.setVisibility(View.VISIBLE);
                    }
                    else {
                        if (row != null)
                            row.setVisibility(View.GONE);
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                        if (yearTextView != null)
                            yearTextView.setVisibility(View.GONE);
                    }

                    row = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (row != null)
                            row.setVisibility(View.VISIBLE);
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null)
                            shoutcastTextView.setText(trackInfoShoutcast);
                        if (shoutcastTextView != null)
                            shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                    else {
                        if (row != null)
                            row.setVisibility(View.GONE);
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                        if (shoutcastTextView != null)
                            shoutcastTextView.setVisibility(View.GONE);
                    }

                    row = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (row != null)
                            row.setVisibility(View.VISIBLE);
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted because the scroll view has not laid out its new text
                                // yet; scrolling now would be clamped to the old content height.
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
                        if (row != null)
                            row.setVisibility(View.GONE);
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                        if (descriptionTextView != null)
                            descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
            }

            case STREAM_METADATA: {
                AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams query the stream's status page through ShoutcastInfoTask unless
                    // the uri equals lastBadHtml, in which case empty info is shown at once.
                    if (item.type.isLiveStream()) {
                        String html = item.uri;
                        if (isNewBadHtml(html)) {
                            pendingItem = item;

                            ShoutcastInfoTask.LoadListener callback = new Audio623104ShoutcastLoadListener(this, item);
                            ShoutcastInfoTask streamTask = new ShoutcastInfoTask(callback);
                            infoTask = streamTask;
                            streamTask.execute(html);
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = item;

                        // The tags arrive in onTrackInfo, which shows them in the track info dialog.
                        final TrackInfoListener infoCallback = new Audio623104TrackInfoListener(this, item);
                        // Assets are opened as file descriptors, with the playlist folder prefixed
                        // when non-empty: folder "audio" and uri "song.mp3" give "audio/song.mp3".
                        // An asset that cannot be opened shows the dialog with empty info, posted
                        // so it runs after onPrepareDialog returns.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                            infoTask = assetTask;
                            try {
                                String filename = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                    filename = folder + "/" + filename;
                                assetTask.execute(getAssets().openFd(filename));
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                infoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item,
                                                    ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other track type is read from its uri by StreamInfoTask.
                            StreamInfoTask streamTask = new StreamInfoTask(infoCallback);
                            infoTask = streamTask;
                            streamTask.execute(item.uri);
                        }
                    }
                } else {
                    // Without a pending item there is nothing to look up. The posted removal and
                    // toast run after onPrepareDialog returns.
                    if (handler != null) {
                        handler.post(new Audio623104TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Clears the lookup state at once, then on the UI thread removes the progress dialog, composes
     * the texts and shows the track info dialog. Artist, album and year are set to empty here, so
     * their rows stay hidden.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingItem = null;

        if (handler == null)
            return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(STREAM_METADATA);

                String shoutcast = null;
                String titleText = null;
                String artistText = "";
                String albumText = "";
                String yearText = "";
                String descriptionText = item.description;

                final String NL = System.getProperty("line.separator");

                // Stream info is used only when it is not the ShoutcastInfo.empty() object
                // (compared by reference). Example: item "Radio One" with song "Track A" gives
                // "Radio One", two line breaks, "Track A"; the stream block lists online status
                // (status non-zero), listener counts and bitrate, one per line.
                if (info != null && info != ShoutcastInfo.empty()) {
                    titleText = (info.getSongTitle().length() > 0)
                            ? (item.title + NL + NL + info.getSongTitle())
                            : item.title;

                    shoutcast = getString(info.status != 0
                      ? R.string.metadata_status_online
                      : R.string.metadata_status_offline);

                    shoutcast += NL;
                    shoutcast += getString(R.string.metadata_current_listeners,
                              info.currentListeners, info.uniqueListeners);

                    shoutcast += NL;
                    shoutcast += getString(R.string.metadata_peak_listeners,
                              info.peakListeners);

                    shoutcast += NL;
                    shoutcast += getString(R.string.metadata_max_listeners,
                              info.maxListeners);

                    shoutcast += NL;
                    shoutcast += getString(R.string.metadata_bitrate,
                            info.bitrate);
                }
                else {
                    shoutcast = "";
                    titleText = item.title;
                }

                trackInfoTitle = titleText;
                trackInfoShoutcast = shoutcast;
                trackInfoArtist = artistText;
                trackInfoAlbum = albumText;
                trackInfoYear = yearText;
                trackInfoDescription = descriptionText;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(ALERT_TRACK_INFO);

                String badHtml = item.uri;
                isNewBadHtml(badHtml);
            }
        });
    }

    /**
     * Returning from the background re-syncs an expandable playlist: status EXPANDED triggers a
     * new expansion, SAVED reloads the file with the one-day limit, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio623104_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000L;
                loadPlaylist(maxAge);
            }
        }
    }

    /**
     * Needs currentTimeView already looked up by setCurrentTimeText; before that the blinker is
     * not stopped.
     */
    private void showCurrentTimeLabel() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText is kept even when the view is missing, because updateControls and the receivers
     * compare against it and it is saved in the bundle.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(text);
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    /**
     * One Toast is reused, so quick mode toggles replace the shown text instead of queueing
     * several toasts.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0)
            return;

        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Builds "title (artist, album, year)" from the parts present, plus the uri for URL tracks.
     * Examples: title "Song", artist "A", year "1999" gives "Song (A, 1999)"; no title gives the
     * uri alone; a null item gives an empty string. Every result is wrapped in the "listening to"
     * format.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";
        String itemTitle, artist, album, year;

        if (item != null) {
            itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                boolean hasArtist, hasAlbum, hasYear;

                artist = item.artist;
                hasArtist = (artist != null && artist.length() > 0);

                album = item.album;
                hasAlbum = (album != null && album.length() > 0);

                year = item.year;
                hasYear = (year != null && year.length() > 0);

                nowPlaying = itemTitle;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum)
                            nowPlaying += ", " + album;
                        if (hasYear)
                            nowPlaying += ", " + year;
                    }
                    else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear)
                            nowPlaying += ", " + year;
                    }
                    else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }

                if (item.isUrl()) {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";
                    nowPlaying += item.uri;
                }
            }
            else {
                artist = item.uri;
                if (artist != null && artist.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    /**
     * Ends the track-info lookup before its result is shown: the task and pending item are dropped.
     */
    void prepareTrackInfo() {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * The track info dialog opens at the top of its text.
     */
    void resetTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Writes the track-info texts into the dialog's views when the dialog was made before.
     * onPrepareDialog then shows or hides each row as the dialog opens.
     */
    void refreshTrackInfoViews() {
        TrackInfo.showIn(trackInfoView, trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear,
                trackInfoShoutcast, trackInfoDescription);
    }

    /**
     * false for a null uri, so such a live stream shows empty info without a lookup.
     */
    private boolean isNewBadHtml(String badHtml) {
        return badHtml != null && !badHtml.equals(lastBadHtml);
    }

    /**
     * Context-menu group ids, shared between onCreateItemContextMenu and onContextItemSelected;
     * the dialog ids below are a separate numbering used only with showDialog and onCreateDialog.
     */
    private static final int RINGTONE_GROUP_ID = 1;
    private static final int NOTIFICATION_GROUP_ID = 2;
    private static final int ALARM_GROUP_ID = 3;
    private static final int SHARE_MENU_GROUP_ID = 4;
    private static final int MENU_TRACK_INFO_GROUP_ID = 6;

    private static final int ALERT_TRACK_INFO = 2;
    private static final int STREAM_METADATA = 3;

    /**
     * Marks that the instance is being retained across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Records the pending request, then: without the storage permission it either explains in a
     * confirm dialog whose OK asks with the stored code, or asks directly;
     * onRequestPermissionsResult continues from there. With the permission already granted it sets
     * the sound at once and clears the pending state.
     */
    private void requestStoragePermission(final int permissionType, int trackIndex) {
        permissionRequestCode = permissionType;
        permissionRingtoneType = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio623104.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // drop the pending request
                                permissionRequestCode = -1;
                                permissionRingtoneType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRingtoneType = -1;
                    }
                };
                showConfirmDialog(message, clickListener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
            }
        }

        else {
            switch (permissionType) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            permissionRingtoneType = -1;
        }
    }

    /**
     * OK opens the system write-settings screen for this package with request code 50, so
     * onActivityResult resumes the chain; cancel or back drops the pending request.
     */
    private void requestSettingsPermission(final int permissionType, int trackIndex) {
        permissionRequestCode = permissionType;
        permissionRingtoneType = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev609878.app582424"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // drop the pending request
                        permissionRequestCode = -1;
                        permissionRingtoneType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionRingtoneType = -1;
            }
        };
        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument; the
     * cancel listener covers back and outside taps.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder dlg = new android.support.v7.app.AlertDialog.Builder(this);

        dlg.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Brings the cache states of the playlist tracks in line with the files on disk
     * and the playback state of the audio service.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; doInBackground reads the activity's playlist and services from a
         * worker thread through this reference.
         */
        Audio623104 activity;

        /**
         * With the playback service bound, each track's marked flag is reconciled with the file on
         * disk, queued downloads start when allowed, stale PLAYING or STREAMING states on tracks
         * that are not current become STOPPED, and the current track takes its state from the
         * service. Without it only the disk reconciliation runs. Cancellation is checked before
         * each track, and the result tells onPostExecute whether to repaint.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = DeviceState.isStorageAvailable();
                boolean downloadAllowed = DeviceState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem current = playingThisPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = currentPlaylist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem track = currentPlaylist.getItem(index);
                        if (track == null)
                            continue;

                        String uri = track.uri;
                        boolean isCurrent = track.isSameAs(current);
                        if (activity.audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A marked entry whose file is gone, or whose storage is unavailable,
                            // is unmarked; an unmarked DOWNLOADED entry is marked when its file
                            // exists and reset to NONE otherwise. Example: a downloaded file
                            // deleted by the user turns the entry back to NONE.
                            if (cacheItem.marked) {
                                if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.audioCacheService.setMarked(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setMarked(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (track.isDownloadable() && !track.type.isLiveStream()) {
                                    activity.audioCacheService.download(track.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!playingThisPlaylist || !isCurrent)) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track is shown as STREAMING or PLAYING while the service
                        // plays it, and PAUSED while paused.
                        if (playingThisPlaylist && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                changed = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    int count = currentPlaylist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem track = currentPlaylist.getItem(index);
                        if (track == null)
                            continue;

                        String uri = track.uri;
                        if (!activity.audioCacheService.containsItem(uri))
                            continue;

                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                        if (cacheItem.marked) {
                            if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                                continue;
                            activity.audioCacheService.setMarked(uri, false);
                        }
                        else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                continue;
                            if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                activity.audioCacheService.setMarked(uri, true);
                            }
                            else {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
