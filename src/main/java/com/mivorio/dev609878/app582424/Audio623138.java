/*
 * Shows a playlist of audio tracks in a RecyclerView under a music control bar, and drives
 * playback by sending intents to a bound AudioService while mirroring its state from local
 * broadcasts. The playlist is either built at once from string-array resources or, when it is
 * expandable, loaded, expanded and saved through the Audio623138_PlaylistManager service, whose
 * broadcasts replace the playlist field and push it to the audio service. A second bound service,
 * AudioCacheService, handles downloads, and each of its broadcasts starts a CacheSyncTask that
 * reconciles cache entries with the playlist and the playback state. Row context menus lead to a
 * track info dialog, ringtone, notification and alarm assignment behind a permission flow,
 * sharing, and download actions. Binding and receiver registration happen in onStart and are
 * undone in onStop, and audioService stays null until the first connection, so most uses check it
 * first.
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
 * Audio activity.
 *
 */
@SuppressWarnings("unused")
public class Audio623138 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.PlaylistAdapterCallback {

    /**
     * Background color of the control bar, stored only when applyColors receives a value other
     * than -1.
     */
    private int controlsColor;

    /**
     * Last text passed to setTrackTitle, kept even while the view is missing; it is saved as
     * "StatusText" and compared against the no_track string to decide whether a new title may
     * overwrite it.
     */
    private String trackTitle;

    /**
     * Set from the binder in serviceConnection and cleared only in onDestroy, so after an unbind
     * in onStop it can still point at the old service until the next connection.
     */
    private AudioService audioService;

    /**
     * The three receivers below, and cacheServiceReceiver, are created and registered in onStart
     * and unregistered and nulled in onStop; the null checks in onStart keep a receiver from being
     * registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained once in onCreate; every receiver in this class is registered with it, so they only
     * see broadcasts sent through the same local manager.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    protected RecyclerView recyclerView;

    /**
     * Also used by saveListPosition and restoreListPosition to read and set the scroll position by
     * row index.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * At most one sync runs at a time: AudioCacheServiceReceiver cancels the previous task before
     * starting a new one, and onStop cancels and drops it.
     */
    private CacheSyncTask syncTask;

    /**
     * refreshMenuItem is null until the options menu is built with the refresh action;
     * refreshInProgress remembers a requested spinner until that item exists, and is saved across
     * recreation.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshInProgress;

    /**
     * Inflated when dialog 2 is first created; onPrepareDialog fills it from the trackInfo fields
     * below.
     */
    private View trackInfoView;

    /**
     * Contents of the track info dialog, filled by showTrackInfo and saved and restored with the
     * instance state so the dialog can be rebuilt after recreation without a new fetch.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog; showTrackInfo resets it to 0 and
     * onSaveInstanceState captures it only while the dialog is open.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up; a non-null value
     * restored in onCreate means the fetch was interrupted by recreation.
     */
    AudioItem pendingInfoItem;
    /**
     * The running info fetch; cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared by showTrackInfo once a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * Compared by isNewStatusText against a live stream's uri; a match makes onPrepareDialog skip
     * the network fetch and show empty metadata. Saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * True when the track arrays describe a playlist that the manager has to expand; it decides
     * whether onStop saves and onRestart reloads or re-expands.
     */
    private boolean playlistExpandable;

    /**
     * Keeps the refresh action in the options menu; onCreateOptionsMenu removes it when false.
     */
    private boolean needRefreshAction;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainedInstance;

    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private PendingTask playlistState;
    /**
     * Set only in the cache connection callbacks; onStart binds again while it is false and onStop
     * unbinds only when it is true.
     */
    private boolean cacheBound;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    /**
     * Reset to false in onCreate; when true, refreshList and onServiceConnected start track 0 and
     * then clear it.
     */
    private boolean autoPlayPending;
    /**
     * Row index handed to MenuActionHandler.getTitle as the fallback share label when no
     * description can be built.
     */
    int trackIndex = -1;
    /**
     * Ringtone request waiting on a permission, with -1 meaning none; the type is 1 ringtone, 2
     * notification or 3 alarm and doubles as the runtime permission request code, so
     * onRequestPermissionsResult can map it back.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    private static boolean firstRun = true;

    private AudioCacheService cacheService;

    /**
     * Re-read from PodcastPreferences in every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * A single toast reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The text views and the seek bar are looked up lazily and cached; onStop nulls trackTitleView
     * and seekBar so the next update finds them again.
     */
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;

    /**
     * Both colors are overwritten by applyThemeColors in onCreate; activeIconColor marks enabled
     * modes and inactiveIconColor disabled ones in the shuffle and repeat indicators.
     */
    private int activeIconColor = -536870913;
    private int inactiveIconColor = -536870913;
    private SeekBar seekBar;
    /**
     * serviceBound is set in onServiceConnected; bindRequested is set before bindService so a
     * second onStart or playTrack does not bind again while the first connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Switches for the row context menu entries; the ringtone entry also needs telephony hardware.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Shared by every instance of this activity and consulted by shouldShowAds.
     */
    private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();

    /**
     * Created on the main thread with the activity, so runnables posted to it, for example from
     * fetch callbacks, run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * True while the track info dialog is open; saved across recreation and cleared by the
     * dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;

    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Track index from the "AutoPlayTrack" extra of a fresh launch, or -1; it is consumed once by
     * onServiceConnected or refreshList, whichever sees the service and the playlist first.
     */
    private int autoPlayTrack = -1;

    /**
     * Dispatches the control-bar buttons by view id; play, pause and stop go to the service as
     * intents, while previous and next move only the local index unless the service is playing
     * this playlist.
     */
    @Override
    public void onClick(View v) {
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is pointed at this playlist and told to start from the beginning
                    // of the track before the play action is sent.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    // The intent uses the service's own play action and class, so the started
                    // service is the same one that is bound.
                    final Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // Plays the playlist's current index, or track 0 when no playlist has been
                    // built yet.
                    int track;
                    if (playlist != null) {
                        track = playlist.getCurrentIndex();
                    } else {
                        track = 0;
                    }
                    intent.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX", track);
                    intent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventKey();
                    getString(R.string.Audio623138_activity_title);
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
                // When the service already plays this playlist, previous is delegated to it;
                // otherwise only the local current index moves and the list is redrawn to
                // highlight the new row.
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else
                {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                // Same split as previous: the service advances itself, or the local index advances
                // with MANUAL as the reason.
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else
                {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; setShuffleMode also stores the choice
                // and shows the given toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each new mode
                // in a toast.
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
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Ads are shown only when the shared gate allows them for this activity.
     */
    @Override
    protected final boolean shouldShowAds() { return adGate.isAllowed(this, "none"); }

    @Override
    protected final String getActivityTitle() { return getString(R.string.Audio623138_activity_title); }

    @Override protected final void setContentLayout() { setContentView(R.layout.audio_main); }

    /**
     * Reloads the banner into the content ad layout after the base class refresh.
     */
    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the info dialog state and UI flags so onCreate can restore them after a configuration
     * change.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is written only when a fetch was in progress, so its presence on
        // restore means the progress dialog must be shown again.
        if (pendingInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live ScrollView only while the info dialog is open;
        // otherwise the key is left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        // Stored under this key so a spinner requested before the menu existed still starts once
        // onCreateOptionsMenu runs after recreation.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", trackTitle);
    }

    /**
     * A controlsColor of -1 leaves the control bar background as it is; iconsColor goes to
     * applyThemeColors, where -1 means taking the color from the toolbar theme.
     */
    @Override
    protected final void applyColors(int controlsColor, int iconsColor) {
        if (controlsColor != -1) {
            this.controlsColor = controlsColor;
            final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(this.controlsColor);
        }
        applyThemeColors(iconsColor);
    }

    @Override
    public final String[] getActivityClasses() { return getResources().getStringArray(R.array.activity_000_classes); }

    /**
     * Request code 50 comes from the write-settings screen opened by requestSettingsPermission.
     * The permission is checked again instead of trusting resultCode; if granted, the stored
     * request resumes through handleRingtoneRequest, and otherwise the pending values are cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1)
                    handleRingtoneRequest(pendingRequestType, pendingTrackIndex);
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the control bar, the list and the playlist; the playlist comes from resources, from
     * the playlist manager, or from a load already in progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The current display rotation is recorded when a display is available.
        WindowManager wManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wManager.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio623138_activity_title);

        boolean restoredInstance = savedInstanceState != null;

        // The control bar lives in a ViewStub that is inflated with the music_controls layout
        // here; if inflation yields nothing, the stub is hidden so it takes no space.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);

            // With View.NO_ID the inflated root keeps the id from its own layout file instead of
            // taking one from the stub.
            stub.setInflatedId(View.NO_ID);

            final View controlsView = stub.inflate();
            if (controlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons may already have been found by updatePlayPauseButtons; each listener is attached
        // only when the view exists in the inflated layout.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The recycler must exist in audio_main; refreshList and the receivers use it without
        // further lookups.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Row size changes do not resize the RecyclerView itself, which lets it skip full layout
        // passes when items change.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set when a fetch was interrupted by recreation; together with showingTrackInfo it
        // selects a max age of 0 below.
        boolean showTrackInfo = false;
        // Restores the info dialog contents, the status text and the menu flags written by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null)
                showTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            trackTitle = savedInstanceState.getString("StatusText");
            // Puts the restored status text back into the title view, since
            // refreshPlaybackControls keeps it while it is not the no_track string.
            if (trackTitle != null)
                setTrackTitle(trackTitle);
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Extras are read only on a fresh creation, so a rotation does not replay the autoplay
        // request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            final boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Checks whether the playlist manager is already loading this playlist; if so, this
        // activity waits for its broadcast instead of starting another load.
        if (!Audio623138_PlaylistManager.isLoading(this)) {
            // Playlist is not loading

            playlistExpandable =
                    Playlist.isExpandable(
                            this,
                            R.array.Audio623138_track_types,
                            R.array.Audio623138_track_files);

            // An expandable playlist is loaded through the manager, so the refresh action is
            // offered.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Get the playlist from the manager with a refresh time
                // of 24 hours - which basically means just load it.
                long maxAgeMsecs = showingTrackInfo || showTrackInfo ?
                        0  // Prevent reload right after orientation change
                        : 86400000L; // 24 hours

                // The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
                // playlistReceiver, which is registered in onStart.
                loadPlaylist(maxAgeMsecs);
            }
            else {
                // A plain playlist is built synchronously from the files, titles, descriptions and
                // types arrays, using the stored shuffle and repeat modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio623138/playlist_582424_609878_623138";
                Playlist.PlaylistExpander tracks =
                        expander.addTracks(this,
                                R.array.Audio623138_track_files,
                                R.array.Audio623138_track_titles,
                                R.array.Audio623138_track_descriptions,
                                R.array.Audio623138_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }

        } else {
            // With a load in progress, a fresh instance derives its flags from the resources,
            // while a restored instance keeps the flags read from the saved state.
            if (!restoredInstance) {
                playlistExpandable =
                        Playlist.isExpandable(
                                this,
                                R.array.Audio623138_track_types,
                                R.array.Audio623138_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If the manager is expanding, the spinner is started now or deferred until the menu
            // is built.
            if (Audio623138_PlaylistManager.isExpanding(this)) {
                updateRefreshAnimation();
            }
        }

        // Routes the hardware volume keys to the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Passing -1 makes applyThemeColors resolve the icon color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Records the pending request first, so the rationale dialog and onRequestPermissionsResult
     * can pick it up. Without storage permission it asks for it, after a rationale dialog when the
     * system recommends one, using the type as request code; with permission it maps type 1, 2 or
     * 3 to the matching RingtoneManager type, starts the assignment and clears the pending values.
     */
    private void handleRingtoneRequest(int type, final int index) {
        pendingRequestType = type;
        pendingTrackIndex = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // showConfirmDialog attaches this listener to both buttons, so
                                // which tells them apart; only OK goes on to the system permission
                                // request.
                                switch (which) {
                                    case Dialog.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case Dialog.BUTTON_POSITIVE:
                                        // The request code is the pending type (1 to 3), which
                                        // onRequestPermissionsResult maps back to a ringtone,
                                        // notification or alarm assignment.
                                        ActivityCompat.requestPermissions(
                                                Audio623138.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType
                                        );
                                        break;
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // We can request it directly.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type
                );
            }
        } else {
            // We have permission
            switch (type) {
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Stores the request, then offers the system write-settings page for this package; the answer
     * comes back to onActivityResult with request code 50, which resumes or drops the stored
     * request.
     */
    private void requestSettingsPermission(final int type, final int index) {
        pendingRequestType = type;
        pendingTrackIndex = index;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // A "package:" uri opens the settings page for this one app
                                // instead of the list of all apps.
                                intent.setData(Uri.parse("package:com.mivorio.dev609878.app582424"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Builds the share text for an item: the title with artist, album and year in parentheses, the
     * uri appended for URL items, or the bare uri when there is no title. For example, title
     * "Song", artist "A", no album and year "2001" gives "Song (A, 2001)", and with only an album
     * "B" it gives "Song (B)". The result is always formatted through the listening_to string.
     */
    private String describeTrack(final AudioItem item) {
        String trackDescription = "";

        if (item != null) {
            final String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Commas appear only between fields that exist, so a missing artist or album never
                // leaves a leading ", ".
                if (hasArtist || hasAlbum || hasYear) {
                    trackDescription = title + " (";
                    if (hasArtist) {
                        trackDescription = trackDescription + artist;
                        if (hasAlbum) {
                            trackDescription = trackDescription + ", " + album;
                        }
                        if (hasYear) {
                            trackDescription = trackDescription + ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackDescription = trackDescription + album;
                        if (hasYear) {
                            trackDescription = trackDescription + ", " + year;
                        }
                    } else if(hasYear) {
                        trackDescription = trackDescription + year;
                    }
                    trackDescription = trackDescription + ")";
                } else {
                    trackDescription = title;
                }

                // For streamed URL items the address is appended after a space so the recipient
                // can open it.
                if (item.isUrl()) {
                    if (trackDescription.length() > 0)
                        trackDescription = trackDescription + " ";
                    trackDescription = trackDescription + item.uri;
                }

            } else {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    trackDescription = item.uri;
            }
        }
        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Builds the managed dialogs: id 2 shows the track info and id 3 is an indeterminate progress
     * dialog shown while info is fetched. The system calls this only the first time an id is
     * shown, then reuses the dialog and calls onPrepareDialog before every display; removeDialog
     * forces a new build.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;
        switch(dialogId) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag stops onSaveInstanceState from recording the
                                // dialog as open and keeps onPrepareDialog from filling it.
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
            case 3:
                // Get audio info and show this progress dialog until it's ready.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the fetch, forgets the item and removes the dialog, so the next
                // showDialog(3) rebuilds it and onPrepareDialog starts a fresh fetch. Nothing
                // happens when no task is running.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch(dialogId) {
            case 2: // Track info
                // If the user has moved from this activity, we won't have this view

                if (showingTrackInfo && trackInfoView != null) {
                    TextView tvTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tvTitle != null) {
                        // An empty or missing title falls back to the track_has_no_title string,
                        // so the title row is never blank.
                        tvTitle.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    final View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView tvArtist = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Each section is a heading, a divider line and a text view; all three are
                    // hidden together when the value is empty, and album, year, station and
                    // description follow the same pattern.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeader != null) artistHeader.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (tvArtist != null) {
                            tvArtist.setText(trackInfoArtist);
                            tvArtist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeader != null) artistHeader.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (tvArtist != null) tvArtist.setVisibility(View.GONE);
                    }

                    final View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView tvAlbum = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeader != null) albumHeader.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (tvAlbum != null) {
                            tvAlbum.setText(trackInfoAlbum);
                            tvAlbum.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeader != null) albumHeader.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (tvAlbum != null) tvAlbum.setVisibility(View.GONE);
                    }

                    final View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView tvYear = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeader != null) yearHeader.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (tvYear != null) {
                            tvYear.setText(trackInfoYear);
                            tvYear.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeader != null) yearHeader.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (tvYear != null) tvYear.setVisibility(View.GONE);
                    }

                    final View stationHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View stationLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView tvStationInfo = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (stationHeader != null) stationHeader.setVisibility(View.VISIBLE);
                        if (stationLine != null) stationLine.setVisibility(View.VISIBLE);
                        if (tvStationInfo != null) {
                            tvStationInfo.setText(trackInfoShoutcast);
                            tvStationInfo.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (stationHeader != null) stationHeader.setVisibility(View.GONE);
                        if (stationLine != null) stationLine.setVisibility(View.GONE);
                        if (tvStationInfo != null) tvStationInfo.setVisibility(View.GONE);
                    }

                    final View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView tvDescription = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeader != null) descriptionHeader.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (tvDescription != null) {
                            tvDescription.setText(trackInfoDescription);
                            tvDescription.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text; trackInfoScrollY is 0 for a newly fetched track and the saved
                            // offset after recreation.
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
                    } else {
                        if (descriptionHeader != null) descriptionHeader.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (tvDescription != null) tvDescription.setVisibility(View.GONE);
                    }
                }
                break;
            case 3: // Getting track info
                // Starts the fetch that matches the item type; each task gets a listener tied to
                // this activity and the item, and infoTask keeps it so cancelling the dialog or
                // onDestroy can stop it.
                if (pendingInfoItem != null) {
                    AudioItem item = pendingInfoItem;
                    // Live streams query station metadata from the stream uri, unless the uri
                    // matches lastBadHtml, in which case the dialog opens at once with empty
                    // metadata.
                    if (item.type.isLiveStream()) {
                        if (isNewStatusText(item.uri)) {
                            pendingInfoItem = item;
                            final ItemDownloadListener listener =
                                    new ItemDownloadListener(Audio623138.this, item);
                            ShoutcastInfoTask liveTask = new ShoutcastInfoTask(listener);
                            infoTask = liveTask;
                            liveTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingInfoItem = item;
                        final TrackInfoLoadListener listener =
                                new TrackInfoLoadListener(Audio623138.this, item);
                        // Bundled assets are opened through the asset manager under the playlist
                        // folder; folder "audio" and file "a.mp3" give "audio/a.mp3", and a null
                        // or empty folder uses "a.mp3" alone.
                        if (item.isAsset()) {
                            AssetInfoTask aTask = new AssetInfoTask(listener);
                            infoTask = aTask;
                            try {
                                String folder = playlist != null ? playlist.folder : null;
                                String file = item.uri;
                                String path = folder != null && !"".equals(folder) ? folder + "/" + file : file;
                                AssetFileDescriptor fileDescriptor = getAssets().openFd(path);
                                aTask.execute(new AssetFileDescriptor[]{fileDescriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingInfoItem = null;
                                if (handler != null) {
                                    handler.post(new ShowItemRunnable(this, item));
                                }
                            }

                        } else {
                            // Other items are read from their uri by StreamInfoTask.
                            StreamInfoTask sTask = new StreamInfoTask(listener);
                            infoTask = sTask;
                            sTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, for example after cancellation, an error runnable is
                    // posted instead of starting a fetch.
                    if (handler != null) {
                        handler.post(new Audio623138TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Request codes 1 to 3 are the ringtone types passed by handleRingtoneRequest; grantResults
     * can be empty when the request is interrupted, so the length is checked before the first
     * entry. The pending request is cleared for every code, including codes handed to the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Receives the fetch result, possibly off the main thread, clears the fetch state at once, and
     * posts the UI work to the handler. The posted code closes the progress dialog, fills the
     * trackInfo fields and opens the info dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {
        infoTask = null;
        pendingInfoItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3); // Progress dialog

                    String shoutcastDetails = "";
                    // Metadata counts as missing when it is null or is the very object
                    // ShoutcastInfo.empty() returns, since the comparison is by reference.
                    if (metadata != null && metadata != ShoutcastInfo.empty()) {
                        final String lineSep = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            // A non-empty stream song title is placed under the item title after a
                            // blank line.
                            trackInfoTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 means offline, and any other value means online.
                        String onlineStatus =
                                metadata.status != 0 ?
                                        getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline);
                        // The station details form one multi-line block: status, current and
                        // unique listeners, peak, maximum and bitrate, each from a formatted
                        // string resource.
                        shoutcastDetails = onlineStatus + lineSep;
                        shoutcastDetails = shoutcastDetails
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSep;
                        shoutcastDetails = shoutcastDetails
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep;
                        shoutcastDetails = shoutcastDetails
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSep;
                        shoutcastDetails = shoutcastDetails
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastDetails;
                    // Artist, album and year are emptied so onPrepareDialog hides those sections
                    // for this kind of result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Reset so a new result always opens at the top, while a restored dialog keeps
                    // its saved offset.
                    trackInfoScrollY = 0; // Scroll to top each time
                    showingTrackInfo = true;
                    showDialog(2); // Track info

                    isNewStatusText(item.uri);
                }
            });
        }
    }

    /**
     * Negative positions are ignored; others start playback through playTrack.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0)
            return;
        playTrack(position);
        getEventKey();
        getString(R.string.Audio623138_activity_title);
    }

    /**
     * Builds the long-press menu for a valid row; each entry's group id selects the action and its
     * item id carries the row position to onContextItemSelected.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The group id selects the action in onContextItemSelected (6 info, 1 ringtone, 2
                // notification, 3 alarm, 4 share; 11 download and play, 12 download, 13 cancel, 19 delete
                // for a downloadable track). The item id is the row position.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                // A missing item still gets a generic header, and the entries below are still
                // added for that position.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with telephony hardware.
            if (ringtoneEnabled && hasPhoneHardware())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if(shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            // Download entries appear only for items the cache can download.
            if (item != null && item.isDownloadable()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    /**
     * Reads the row position from the item id and the action from the group id; unknown groups and
     * id -1 go to the base class, while every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem;
        Intent intent;
        int message;
        int type;

        final int index = item.getItemId();
        if(index == -1)
            return super.onContextItemSelected(item);

        int category = item.getGroupId();
        switch (category) {
            // Stop, pause and reset act on the service only when it plays this playlist and the
            // row is its current track, so another list's playback is never touched.
            case 17: // Stop
                if (audioService != null) {
                    if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        intent =
                                new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Reset rewinds the current track and clears its stored progress in the cache; for any
            // other row with the cache bound only the stored progress is cleared. The list is
            // redrawn when something changed.
            case 18: // Reset
                if (audioService != null && playlist != null) {
                    boolean needsRefresh = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        needsRefresh = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        needsRefresh = true;
                    }
                    if (needsRefresh) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 16: // Pause
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 15: // Play
            // Group 14 starts playback the same way as group 15.
            case 14:
                playTrack(index);
                getEventKey();
                getString(R.string.Audio623138_activity_title);
                break;
            // Queues a download whose completion plays the track. The play intent carries the
            // track index, the playlist id, the manager prefix, the title and a PendingIntent that
            // loads the saved playlist file, so the player has what it needs without this
            // activity.
            case 11: // Play after download
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        PendingIntent playPendingIntent;

                        String uri = audioItem.uri;

                        // Each PendingIntent gets a fresh request code from IdGenerator, because
                        // the system would otherwise treat PendingIntents with equal intents and
                        // equal codes as the same one.
                        type = IdGenerator.next();
                        intent = new Intent("com.mivorio.dev609878.app582424.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX", index);
                        intent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);

                        final Playlist thePlaylist = playlist;

                        if (thePlaylist != null)
                            intent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_ID", thePlaylist.id);
                        intent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_MANAGER_PREFIX", Audio623138_PlaylistManager.getPrefix());

                        final String title = audioItem.title;
                        if (title != null && !title.isEmpty())
                            intent.putExtra("com.mivorio.dev609878.app582424.extra.TITLE", title);
                        Intent loadIntent =
                                Audio623138_PlaylistManager.createLoadIntent(this, "Audio623138_playlist.json");
                        intent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        playPendingIntent = PendingIntent.getService(this, type, intent, 0);

                        if (playPendingIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with the autoplay extras starts the service.
                            if (cacheService != null) {
                                cacheService.startDownload(uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent =
                                        new Intent("com.mivorio.dev609878.app582424.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", uri);
                                downloadIntent.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventKey();
                            getString(R.string.Audio623138_activity_title);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Downloads without playing; live streams and non-downloadable items are skipped.
            case 12: // Download only
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        String uri = audioItem.uri;

                        if (cacheService != null) {
                            cacheService.download(uri);
                        } else
                        {
                            Intent downloadIntent =
                                    new Intent("com.mivorio.dev609878.app582424.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", uri);
                            downloadIntent.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; nothing happens without it.
            case 13: // Download cancel
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }
                break;
            // Deletes the cached file directly or through a DELETE intent when the service is not
            // bound.
            case 19: // Delete
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null)
                            cacheService.deleteCachedFile(audioItem.uri);
                        else {
                            intent = new Intent("com.mivorio.dev609878.app582424.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // Shares the row's description as plain text through the system chooser, with a toast
            // when the playlist or the item is missing.
            case 4: // Share
                if (shareEnabled) {
                    String label;
                    intent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            label = describeTrack(audioItem);
                            if (label.length() == 0)
                                label = getString(R.string.listening_to, MenuActionHandler.getTitle(this, this.trackIndex));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, label);
                        }
                        else {
                            message = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        message = R.string.error_no_playlist;
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Ringtone, notification and alarm first need the write-settings permission (only
            // checked at runtime on API 23 and later) and then the storage permission checked
            // inside handleRingtoneRequest.
            case 1: // Ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        handleRingtoneRequest(1, index);
                    } else {
                        requestSettingsPermission(1, index);
                    }
                }
                break;
            case 2: // Notification
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handleRingtoneRequest(2, index);
                    } else {
                        requestSettingsPermission(2, index);
                    }
                }
                break;
            case 3: // Alarm
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handleRingtoneRequest(3, index);
                    } else {
                        requestSettingsPermission(3, index);
                    }
                }
                break;
            // Storing the item and showing the progress dialog is enough: onPrepareDialog for id 3
            // starts the fetch.
            case 6: // Track info
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingInfoItem = audioItem;
                        showDialog(3); // Progress dialog
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * For an expandable playlist, the manager's saved status decides what happens after a restart:
     * EXPANDED starts a new expansion, SAVED reloads the file with a 24-hour age limit, and other
     * statuses leave the playlist alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();
            final PlaylistStatus status = Audio623138_PlaylistManager.readStatus(this);
            switch (status) {
                case EXPANDED:
                    launchPlaylistExpand();
                    return;
                case SAVED:
                    // Reload the playlist if it's older than 24 hours.
                    long maxAgeInMillis = 86400000; // 24 hours
                    loadPlaylist(maxAgeInMillis);
                    break;
            }
        }
    }

    /**
     * Binds both services, registers the four local receivers and refreshes the controls; onStop
     * undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type is re-read on every start so a change made elsewhere applies.
        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind intent carries the START action and player type 0.
            final Intent intent = new Intent("com.mivorio.dev609878.app582424.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, android.content.Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, android.content.Context.BIND_AUTO_CREATE);

        // Register for broadcasts from the AudioService
        if (audioReceiver == null) {
            // The audio receiver listens for state, now-playing text, position, track change and
            // error broadcasts.
            final IntentFilter filter = new IntentFilter("com.mivorio.dev609878.app582424.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev609878.app582424.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev609878.app582424.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev609878.app582424.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev609878.app582424.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            // The ringtone receiver listens for the success and error broadcasts of
            // SetRingtoneService.
            final IntentFilter filter = new IntentFilter("com.mivorio.dev609878.app582424.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev609878.app582424.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            // The playlist receiver listens for the manager's loaded, not-loaded, saved, expanded
            // and error broadcasts.
            final IntentFilter filter = new IntentFilter("com.mivorio.dev609878.app582424.Audio623138.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev609878.app582424.Audio623138.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev609878.app582424.Audio623138.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev609878.app582424.Audio623138.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev609878.app582424.Audio623138.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        if (cacheServiceReceiver == null) {
            // The cache receiver listens for status, downloaded, deleted and error broadcasts,
            // each of which starts a sync.
            IntentFilter filter = new IntentFilter("com.mivorio.dev609878.app582424.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev609878.app582424.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev609878.app582424.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev609878.app582424.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheServiceReceiver, filter);
        }

        // Before the service connects this shows the idle state; onServiceConnected calls it again
        // with real data.
        refreshPlaybackControls();
    }

    /**
     * Saves an expandable playlist unless a save is already running, then stops the sync, unbinds
     * both services and unregisters every receiver.
     */
    @Override
    public void onStop() {
        super.onStop();

        if(playlistExpandable && !Audio623138_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Both flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        // Nulling seekBar stops progressTicker from rescheduling itself, and nulling
        // trackTitleView makes the next title update look the view up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * The list scroll position and playlist state are saved on every pause, so restoreListPosition
     * can return to the same rows.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainedInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Stops any info fetch so its callback does not target this finished activity.
     */
    @Override
    public void onDestroy()
    {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Records that a configuration change is retaining this instance before deferring to the base
     * class.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Inflates the options menu; the share action is pinned to the bar when enabled, and the
     * refresh action is kept only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            // Once the refresh item exists, a spinner requested earlier is started now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                updateRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class finishes the menu with the same inflater, and its result is returned.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the current modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem subItem;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    subItem = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    subItem = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int subItemId;
                switch (mode) {
                    case OFF:
                        subItemId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        subItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        subItemId = R.id.repeat_mode_single;
                        break;
                    default:
                        subItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subItem = subMenu.findItem(subItemId);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. Shuffle entries leave result false, and repeat entries do so when
     * no playlist exists, so those also reach the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean result = false;
        switch (item.getItemId()) {
            // Saves the scroll position, then starts a new expansion; its result comes back as a
            // PLAYLIST_EXPANDED broadcast.
            case R.id.refresh:
                saveListPosition();
                launchPlaylistExpand();
                getEventKey();
                getString(R.string.Audio623138_activity_title);
                result = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.share:
                String label = "";
                // A prepared service supplies the label: its now-playing text unless it is the
                // no_track string, plus the uri for URL items. Otherwise the playlist's current
                // item is described; if both give nothing, the title from MenuActionHandler for
                // trackIndex is used.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        label = getString(R.string.listening_to, title);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.isUrl()) {
                        if (label.length() > 0)
                            label = label + " ";
                        label = label + trackItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    final AudioItem audioItem = playlist.getCurrentItem();
                    label = describeTrack(audioItem);
                }

                if (label.length() == 0)
                    label = getString(R.string.listening_to, MenuActionHandler.getTitle(this, trackIndex));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, label);
                startActivity(intent);
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Builds the event key "audio_event" from the activity type lowercased.
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True only when the service is bound and holds the same playlist as this activity; playback
     * state is not checked.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The view is found lazily and cached; text is dropped when the layout has no total-time view.
     */
    private void setTotalTimeText(String text) {
        if (timeTotalView == null)
            timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setText(text);
    }

    /**
     * Sets the active icon color from the argument, or from the toolbar theme when it is -1; if
     * the theme attribute is missing, the previous color stays. The inactive color is the theme's
     * secondary text color with the active color as default. Playback buttons and times use the
     * active color, while shuffle and repeat start inactive until their indicators are updated.
     */
    private void applyThemeColors(int fromIconColor) {

        if (fromIconColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                fromIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                activeIconColor = fromIconColor;
            }
        } else {
            activeIconColor = fromIconColor;
        }

        inactiveIconColor = activeIconColor;

        int inactiveThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (inactiveThemeResId != 0) {
            int defaultColorFilter = activeIconColor;
            inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, inactiveThemeResId), defaultColorFilter);
        }

        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeIconColor);
        }
        final TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeIconColor);
        }
        final ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeIconColor);
        }
    }

    /**
     * Syncs the seek bar, times, title and play/pause buttons with the service. When the service
     * is not playing this playlist, everything is reset to the no-track state; otherwise the
     * values come from the service and a one-second ticker starts while playing.
     */
    private void refreshPlaybackControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The reset state also stops the paused blink and redraws the list so no row stays
            // highlighted.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0); // No track playing
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title is taken only when nothing meaningful is shown, so a
                    // restored status or an error message is not overwritten.
                    if ((trackTitleView == null || trackTitle == null) || trackTitle.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int pos = audioService.getCurrentPosition();
                    String timeString;
                    // A position of -1 means unknown, and the bar and clock then show zero.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        timeString = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTimeText(timeString);
                    pos = audioService.getDuration();
                    if (pos != -1) {
                        timeString = TimeFormatter.format(pos);
                    } else {
                        timeString = "0:00";
                    }
                    setTotalTimeText(timeString);

                    // Update on the next second.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                } else {
                    seekBar.setProgress(0); // No track playing
                }

                // The listener is attached again on every refresh; only user drags seek, and only
                // when the service still plays this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBarView, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // Need to make sure we have the same one playing.
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBarView) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBarView) {
                    }

                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Shows exactly one of play or pause: pause only while playing this playlist, play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {

        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * Updates the seek bar and clock once a second and posts itself again only while the service
     * is playing; it stops once playback stops or onStop nulls seekBar.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        // No update - clear this time.
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    // Update the progress bar during the next tick if we are playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };

    /**
     * Lazily finds and caches the current-time view, silently skipping when the layout lacks it.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * trackTitle is updated even when no view exists, so saved state and the no_track comparisons
     * use the latest text.
     */
    private void setTrackTitle(String text) {
        trackTitle = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * When the audio service connects, the controls are synced, the playlist is reconciled between
     * activity and service, and a pending autoplay starts.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is this app's ServiceBinder, whose serviceRef leads to the service
            // instance.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            refreshPlaybackControls();

            if (audioService != null)
            {
                // A paused track from this playlist starts the blinking clock right away.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one takes this activity's playlist
                // without playing.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else
                {
                    // For the same list, the activity adopts the service's instance so index and
                    // player state are shared, and the adapter is pointed at it so the playing row
                    // shows.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        // Force refresh to pick up playing position.
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A launch-time track index wins over the generic autoplay flag; both are cleared
                // once used.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is reset; audioService keeps its old reference until the next connection
        // or onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On every connection the cache service switches to "audio_cache.dat" and then merges
     * "Audio623138_cache.dat" into it, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeCache("Audio623138_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistState = null;
        }
    };

    /**
     * True only when the cache service is bound, the name is non-empty and the file exists at the
     * path the service gives for it.
     */
    private boolean hasCachedCopy(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Reconciles cache entries with the playlist in the background, reading the activity's
     * playlist and services from that thread, and returns whether any entry changed. Downloaded
     * files are marked or reset depending on the cache policy and the file on disk. With the audio
     * service bound, queued downloads may resume and playing states follow the service.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
        Audio623138 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist activityPlaylist = activity.playlist;
            boolean changed = false;

            if (activityPlaylist != null && activity.cacheService != null) {
                boolean keepDownloads = CachePolicy.isCacheEnabled();
                boolean resumeQueued = CachePolicy.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isSameAsService = activityPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty placeholder serves as the
                    // current item, and the isSameAsService checks below keep that case from
                    // changing any item's playback state.
                    AudioItem currentItem = isSameAsService ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activityPlaylist.size();
                    // The loop checks cancellation on each row so a newer sync can take over
                    // quickly.
                    for (int ix = 0; ix < size && !isCancelled(); ix++) {
                        AudioItem item = activityPlaylist.getItem(ix);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);
                        if (activity.cacheService.containsItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // A marked entry keeps its mark only while downloads are kept and the
                            // file still exists; otherwise the mark is removed.
                            if (cacheItem.marked) {
                                if (!(keepDownloads && activity.hasCachedCopy(cacheItem.fileName))) {
                                    activity.cacheService.setMarked(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // An unmarked downloaded entry is marked when kept and present on
                                // disk, or reset to NONE otherwise; either way a change is
                                // reported.
                                if (keepDownloads && activity.hasCachedCopy(cacheItem.fileName)) {
                                    activity.cacheService.setMarked(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued downloads resume only when the policy allows downloads and
                            // the item is a non-live downloadable file.
                            if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
                                // Resume queued downloads of cacheable, non-live items.
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isSameAsService || !isCurrent)) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // Mirror the service's playback state on the current item.
                        if (isSameAsService && isCurrent) {
                            CacheItem.CacheState statusToUpdate;
                            if (activity.audioService.isPlaying()) {
                                statusToUpdate = activity.audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else {
                                // When the current item is neither playing nor paused, its entry
                                // is left as is and no change is counted.
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                statusToUpdate = CacheItem.CacheState.PAUSED;
                            }
                            activity.cacheService.setStatus(uri, statusToUpdate);
                            changed = true;
                        }
                    }
                } else {
                    // Without the audio service only the download marks are reconciled; playback
                    // states are left untouched.
                    int size = activityPlaylist.size();
                    for (int ix = 0; ix < size && !isCancelled(); ix++) {
                        AudioItem item = activityPlaylist.getItem(ix);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        if (activity.cacheService.containsItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.marked) {
                                if (keepDownloads && activity.hasCachedCopy(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setMarked(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (keepDownloads && activity.hasCachedCopy(cacheItem.fileName)) {
                                    activity.cacheService.setMarked(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread and redraws the list only when the task finished uncancelled
            // and changed something.
            Boolean changed = (Boolean) result;
            // Refresh the view, if the task was not canceled and
            // there were changes.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Each tick toggles the current-time label; blinkVisible starts false, so the first tick hides
     * it and the next shows it. It runs while playback is paused.
     */
    private BlinkTimer blinker = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (timeCurrentView != null) {
                        timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );

    private boolean blinkVisible = false;

    /**
     * The playlist is handed to the manager before the SAVE intent starts, so the service finds it
     * when it writes "Audio623138_playlist.json".
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev609878.app582424.Audio623138.PlaylistManager.action.SAVE", null, this, Audio623138_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", "Audio623138_playlist.json");
        Audio623138_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blink and makes the time visible again; nothing happens before the time view has
     * been found.
     */
    private void stopTitleBlink() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies playback broadcasts to the controls, ignoring all of them while the service is not
     * playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev609878.app582424.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName =
                        intent.getStringExtra("com.mivorio.dev609878.app582424.extra.STATE");
                int playerType =
                        intent.getIntExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the name of a PlaybackState constant, since
                // Enum.valueOf throws for a null or unknown name.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // On stop the title is blanked, unless it already shows the no_track
                        // string.
                        if (trackTitle != null && !trackTitle.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Playing restarts the full refresh, which also schedules the progress ticker.
                    case Playing:
                        refreshPlaybackControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if(blinker != null) {
                            blinker.start();
                        }
                        break;
                    // While preparing, the pause button already shows and the clock resets to 0:00
                    // under the new title.
                    case Preparing:
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                }
                // The list is redrawn after every state change so the row highlight follows
                // playback.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            }
            else if ("com.mivorio.dev609878.app582424.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null) {
                    final int pos = intent.getIntExtra("com.mivorio.dev609878.app582424.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    final String timeText = TimeFormatter.format(pos);
                    setCurrentTimeText(timeText);
                }
            }
            else if ("com.mivorio.dev609878.app582424.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text becomes the no_track string. If the service is stopped and the title
                // shows something other than no_track, new text is replaced by an empty title.
                String trackText = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.NOW_PLAYING_TEXT");
                if (trackText == null || trackText.length() == 0) {
                    trackText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (trackTitle != null && !trackTitle.equals(getString(R.string.no_track)))
                                trackText = "";
                        }
                    }
                }
                setTrackTitle(trackText);
            }
            else if ("com.mivorio.dev609878.app582424.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev609878.app582424.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }

        }

    }

    /**
     * Every cache broadcast cancels the running sync and starts a fresh one, so only the latest
     * reconciliation reaches onPostExecute.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (syncTask != null) {
                syncTask.cancel(true);
            }
            syncTask = new CacheSyncTask();
            syncTask.activity = Audio623138.this;
            syncTask.execute();
        }
    }

    /**
     * Receives the ringtone service's success and error broadcasts; both branches take no action.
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
     * Maps a RingtoneManager type to its label string and throws for any other value;
     * setAsRingtone passes only the three supported types.
     */
    private String getTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    /**
     * Hands the newly loaded playlist to the service, carrying over the
     * current position and playback state from the service's playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // The new playlist is handed over even when the service has none. When the service plays a
        // different instance of the same list, the current index is carried over from the
        // service's index if it still points at the playing item, else by finding the item in the
        // new list, then by its uri. Example: the service's index is 4, but the playing item is
        // now at 6, so the new list's index becomes 6. A service playing an unrelated list keeps
        // it.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's current playback state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded playlist replaces the field and goes
     * to the service, a missing one starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev609878.app582424.Audio623138.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Autoplay eligibility is decided against the old playlist, before the field is
                // replaced below.
                boolean doAutoplay = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                    doAutoplay = true;
                // Modes are read before the replacement so the new playlist keeps the user's
                // current shuffle and repeat settings.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio623138_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is written back through the manager right away.
                    savePlaylist();

                    // The service gets this playlist without an explicit play action when it had
                    // none or held the same list.
                    if (doAutoplay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackControls();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev609878.app582424.Audio623138.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand it in this activity.
                launchPlaylistExpand();

            } else if ("com.mivorio.dev609878.app582424.Audio623138.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, without the save and the controls refresh; the
                // spinner stops even when no playlist came back.
                boolean doAutoplay = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                    doAutoplay = true;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio623138_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (doAutoplay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev609878.app582424.Audio623138.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev609878.app582424.Audio623138.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING stops
                // the spinner here.
                String statusText = intent.getStringExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }

        }
    }

    /**
     * Moves the local current index even when playback cannot start. The item is looked up through
     * the adapter; only with both an item and a bound service does the service get the playlist
     * and a play intent for the index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = adapter != null ? ((PlaylistAdapter) adapter).getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX", index);

            startService(intent);
            // Nulling the cached title view makes the next title update find it again.
            trackTitleView = null; // Doing this is to trigger a title refresh in service update.
            // If the service is not yet bound, it is bound with the same intent, and the
            // connection callback refreshes the controls; otherwise they refresh now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, android.content.Context.BIND_AUTO_CREATE);
            }
            else
                refreshPlaybackControls();
        }
    }

    /**
     * The refresh action may not exist yet when an expansion starts, for example from onCreate
     * before the options menu is built. In that case refreshInProgress stays true, and
     * onCreateOptionsMenu calls this again once refreshMenuItem is set. That second call applies
     * expandActionView and clears the flag.
     */
    private void updateRefreshAnimation() {
        // Expanding the refresh item's action view shows the spinner, after which the pending flag
        // is cleared.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            // Start the animation once the menu item exists.
            refreshInProgress = true;
        }
    }

    /**
     * Clearing the flag also cancels a spinner that was only pending, so a later menu rebuild does
     * not start it.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Registers an empty playlist built with this list's id, modes and owner as the manager's
     * loaded playlist, then starts EXPAND with the four track arrays and asks for a save
     * afterwards. The result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void launchPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev609878.app582424.Audio623138.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio623138_PlaylistManager.class);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio623138/playlist_582424_609878_623138";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // This will override any loaded playlist.
        Audio623138_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILES_RES_ID", R.array.Audio623138_track_files);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio623138_track_titles);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio623138_track_descriptions);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio623138_track_types);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", "Audio623138_playlist.json");
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        updateRefreshAnimation();
    }

    /**
     * Shows the current playlist, creating the adapter on first use and swapping its playlist
     * later, then restores the scroll position and handles pending autoplay.
     */
    private void refreshList() {
        if(recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio623138
                    )
            );
        } else {
            // We only want to refresh the adapter
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // Example: autoPlayTrack is 3 and the service is paused on another list, so track 3
            // plays and the index becomes -1. If the service was playing, the index is dropped
            // without playing.
            if (autoPlayTrack >= 0) {
                boolean isMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay starts when the service is stopped, or when it is paused on another
                // list. A pending track index is consumed even if it did not play.
                if (audioService.isStopped() || (audioService.isPaused() && !isMatch)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isMatch)) {
                    playTrack(0);
                }
            }
            else
                return;
            // Reached after either autoplay branch, so a pending generic autoplay is tried only
            // once.
            autoPlayPending = false;
        }
    }

    /**
     * Empty or null messages are ignored; others replace the text of the single reused toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(Audio623138.this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A named preferences file holds the shuffle and repeat modes; saveListPosition uses the
     * activity's own preferences file instead.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev609878.app582424.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * The stored preference wins and defaults to OFF; the playlist, then the service, then OFF are
     * used only when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                mode = audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = loadShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else {
                result = audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * The stored string must be a RepeatMode constant name, because Enum.valueOf throws otherwise;
     * a missing key falls back to "OFF".
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode result =
                prefs != null ?
                        Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                        : null;
        return result;
    }

    /**
     * Same pattern for shuffle: a missing key falls back to SEQUENTIAL, and an unknown stored name
     * throws.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode result =
                prefs != null ?
                        Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
        return result;
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator, stores it
     * with a synchronous commit so the next getRepeatMode sees it, and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF uses the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the
     * active color, and ALL_TRACKS the plain icon in the active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int color = 0;
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeIconColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeIconColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    break;
            }
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The same listener handles OK and Cancel, so callers branch on which; closing with back or
     * outside the dialog calls cancelAction.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener action, DialogInterface.OnCancelListener cancelAction) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, action)
                .setNegativeButton(android.R.string.cancel, action)
                .setOnCancelListener(cancelAction)
                .create()
                .show();
    }

    /**
     * False for a null uri or one equal to lastBadHtml, which makes onPrepareDialog skip the
     * metadata fetch.
     */
    private boolean isNewStatusText(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Only API 23 and later need the runtime write-settings grant; older versions return true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Checks that external storage is mounted, the index is valid, the item is not a live stream
     * and, for ringtones, that the device has telephony, showing a toast when a check fails. Then
     * SetRingtoneService receives the item, its folder and the type; its results come back as
     * broadcasts to SetRingtoneReceiver.
     */
    private void setAsRingtone(int index, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        if (playlist != null) {
            final AudioItem item =
                    playlist.isValidIndex(index) ?
                            playlist.getItem(index) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                            Toast.LENGTH_LONG
                    ).show();
                    return;
                }

                if (!hasPhoneHardware() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG
                    ).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG
                ).show();
            }
        } else  {
            Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * A missing TelephonyManager counts as phone hardware; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasPhoneHardware() {
        boolean hasPhone = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            hasPhone = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhone;
    }

    /**
     * True only while the external storage state is MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Sets the mode on the local playlist and shuffles it, then does the same for the service's
     * playlist unless isIdenticalTo matches it to the local one, the case after onServiceConnected
     * adopts the service's instance, so a shared list is not shuffled twice. Stores the mode and
     * shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isIdenticalTo(playlist) : true))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only switches to the active color; other modes reset
     * the shuffle icon and use the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;
                case SHUFFLE:
                    color = activeIconColor;
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;
            }
            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Asks the manager to load the saved playlist file, passing the age limit in milliseconds;
     * playlistReceiver handles the answer.
     */
    private void loadPlaylist(long maxAgeInMillis) {
        Intent intent = new Intent("com.mivorio.dev609878.app582424.Audio623138.PlaylistManager.action.LOAD", null, this, Audio623138_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", "Audio623138_playlist.json");
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(intent);
    }


    /**
     * Stores the first fully visible row, or 0 when there is none, with the playlist's player
     * state name and current track index, in the activity's private preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        int trackIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", trackIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls back to the row saved by saveListPosition, or to the top when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }
}
