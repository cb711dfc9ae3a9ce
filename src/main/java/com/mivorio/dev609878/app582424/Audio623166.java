/*
 * Runs an Android screen that lists audio tracks in a RecyclerView and controls playback through a
 * bound AudioService, with a second bound AudioCacheService for downloads and cache state. onStart
 * binds both services and registers four local broadcast receivers, and onStop saves the playlist,
 * cancels the cache sync, unbinds and unregisters, so every callback that reads audioService or
 * audioCacheService must handle null between those points. A fixed playlist is built in onCreate
 * from four resource arrays. An expandable one is loaded or expanded by
 * Audio623166_PlaylistManager and arrives through PlaylistManagerReceiver, which swaps it in and
 * reconciles it with the service's copy. Context-menu actions fetch track info into managed
 * dialogs, manage downloads, or set a track as a system sound after a permission chain whose state
 * is held in pendingType and pendingTrackIndex.
 */
package com.mivorio.dev609878.app582424;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.graphics.drawable.Drawable;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
import java.lang.ref.WeakReference;

public class Audio623166
        extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.PlaylistAdapterCallback {

    private static boolean sFirstRun = true;
    /**
     * Static, so one ad policy is shared by every instance of this screen; shouldShowAds asks it
     * whether ads may run for this activity.
     */
    private static MivorioActivity.AdGate adPolicy = new MivorioActivity.AdGate();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list this screen shows. It can be replaced by the instance the service is already
     * playing in onServiceConnected, or by a list the playlist manager delivers, so code should
     * re-read the field after any callback rather than keep its own reference.
     */
    private Playlist playlist;
    private PendingTask playlistLoadTask;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Passed to MenuActionHandler.getTitle to build fallback share text when neither the service
     * nor the playlist yields a description.
     */
    int trackIndex = -1;
    /**
     * Sound type waiting on a permission: 1 ringtone, 2 notification sound, 3 alarm sound, and -1
     * for nothing pending. It is always set together with pendingTrackIndex and cleared together
     * with it once a request finishes, is refused or is cancelled, so both being -1 means no
     * pending work.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Ids for the legacy managed dialogs. onCreateDialog builds each one once, and onPrepareDialog
     * fills or starts its content every time showDialog is called.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * True while the track info dialog is on screen. The OK and cancel handlers clear it, and it
     * is saved so that a recreated activity knows the dialog was showing.
     */
    boolean showingTrackInfo;
    /**
     * The track info text fields are written by showTrackInfo, read by onPrepareDialog and saved
     * and restored with the instance state, so a dialog rebuilt after rotation shows the same text
     * without fetching it again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's scroll view. It is captured only while the
     * dialog is showing and reapplied after layout by a post in onPrepareDialog.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Track whose info is being fetched. It is non-null from the context-menu choice until
     * showTrackInfo or a cancel clears it, and it is saved so that a recreated activity repeats
     * the fetch when the progress dialog comes back.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * A live stream whose URI equals this value skips the Shoutcast lookup in onPrepareDialog and
     * shows empty stream info. Because the field is volatile, a write from any thread is seen by
     * the next read on another.
     */
    volatile String lastBadHtml;
    /**
     * Info lookup currently running. It is kept so that cancelling the progress dialog or
     * destroying the activity can cancel it with interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last text given to setTrackTitle. It is kept even when the title view cannot be found, so it
     * can be saved, restored and compared with the no_track placeholder.
     */
    private String statusText;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean serviceBound = false;
    /**
     * Keeps onStart from issuing a second bindService while the first connection is still pending.
     * onStop resets it together with serviceBound so the next start binds again.
     */
    private boolean serviceBindRequested = false;
    private boolean cacheServiceBound;
    private AudioCacheServiceReceiver cacheServiceReceiver;

    /**
     * Records that the refresh spinner was requested before the options menu existed.
     * onCreateOptionsMenu starts the spinner when this is true and refreshMenuItem has become
     * known.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is true only for expandable playlists
     * and is saved across recreation so the menu keeps the same shape.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe a playlist that the manager must load or expand. It
     * gates the load in onCreate, the reload in onRestart and the save in onStop.
     */
    private boolean playlistIsExpandable;
    private MenuItem refreshMenuItem;

    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Visibility to apply on the next blink tick. It is flipped after each tick, so the
     * current-time label alternates between hidden and shown.
     */
    private boolean blinkVisible = false;
    /**
     * Makes the current-time label blink while playback of this list is paused. stopBlinkingStatus
     * stops the timer and forces the label visible again, so the label is never left hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The view is cached lazily by setCurrentTimeText. Until that has run, a tick does
            // nothing instead of failing.
            if (currentTimeView != null) {
                int visibility;
                // Because blinkVisible starts false, the first tick hides the label, the second
                // shows it, and so on.
                if (blinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created during construction on the main thread, so runnables posted from background info
     * callbacks run on the UI thread, where dialogs can be shown and removed.
     */
    private final Handler handler = new Handler();
    /**
     * When true, whichever of refreshPlaylistView or onServiceConnected first sees both a playlist
     * and a service starts track 0 and then clears the flag.
     */
    private boolean playOnStart;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause. It marks that the
     * activity is being torn down for a configuration change.
     */
    private boolean retainingConfig;
    /**
     * One Toast is reused, so a new mode message replaces the text of the same toast instead of
     * stacking another one.
     */
    private Toast toast = null;
    /**
     * applyThemeColors overwrites accentColor when it is given a color or can resolve a toolbar
     * theme, and it always resets inactiveColor from the accent.
     */
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;
    private int controlsBackgroundColor;
    /**
     * These flags control which context-menu entries appear and whether the share item sits in the
     * toolbar. All of them start enabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * The most recent cache reconciliation run. A new cache broadcast cancels the old run before
     * starting a new one, and onStop cancels it before the services are unbound.
     */
    private CacheSyncTask cacheSyncTask;
    private int displayRotation = -1;

    /**
     * Shows ads only when the shared AdGate allows them for this activity.
     */
    @Override
    protected final boolean shouldShowAds() {
        return adPolicy.isAllowed(this, "none");
    }

    /**
     * The base refresh runs first, and then the banner in this layout's ad container is loaded
     * again.
     */
    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Audio623166_activity_title);
    }

    /**
     * Called when you are no longer visible to the user.  You will next
     * receive either {@link #onStart}, {@link #onRestart}, or {@link #onDestroy}
     * depending on later user activity.
     * <p/>
     * <p>Note that this method may never be called, in low memory situations
     * where the system does not have enough memory to keep your activity's
     * process running after its {@link #onPause} method is called.
     * <p/>
     * <p><em>Derived classes must call through to the super class's
     * implementation of this method.  If they do not, an exception will be
     * thrown.</em></p>
     *
     */
    @Override
    public void onPause() {
        // The scroll position and the playlist's state are written here, because a paused activity
        // may be killed without reaching onStop.
        super.onPause();

        // Stores the first fully visible row, and the playlist's player state and current index
        // when a list exists, in this activity's private preferences.
        this.saveListPosition();

        this.retainingConfig = false;
    }



    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    public final String[] getActivityClasses() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns "audio_event", from the lower-cased "Audio" followed by "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected final void setContentLayout() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Request code 50 comes from requestWriteSettingsThenSetAs. The settings screen's result code
     * is not used; instead the grant is checked again directly.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // If write access was granted and a sound request is still pending, the flow moves
                // on to its storage-permission step.
                if (this.pendingType != -1 && this.pendingTrackIndex != -1) {
                    this.requestStorageThenSetAs(this.pendingType, this.pendingTrackIndex);
                }
            } else {
                // Write access was refused, so the pending sound request is dropped.
                this.pendingType = -1;
                this.pendingTrackIndex = -1;
            }
        }

        // Every request code, including 50, is also passed to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every receiver in this class registers with this manager, so only broadcasts sent inside
        // this app's process reach them.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setActivityTitle(R.string.Audio623166_activity_title);

        // The playback controls live in a ViewStub. The stub is inflated here, before the lookups
        // of play, pause, previous, next, shuffle and repeat below, because those views exist only
        // after inflation.
        ViewStub stub = (ViewStub) this
                .findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking a
            // replacement id from the stub.
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not already cached. updatePlayPauseButtons uses the same
        // lazy lookup, so either place may find them first.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        // Previous, next, shuffle and repeat all route to onClick, which tells them apart by view
        // id.
        final ImageButton prevButton = (ImageButton) this
                .findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) this
                .findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton) this
                .findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = (ImageButton) this
                .findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must provide the recycler. Later code calls recyclerView.getAdapter without a
        // null check.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true); // Size of RV will not change
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Restores the dialog, title and menu state saved by onSaveInstanceState; on a fresh
        // launch this block is skipped and the fields keep their defaults.
        boolean wasShowingTrackInfo = false;
        String lastBadHtml = null;
        AudioItem gettingTrackInfoItem = null;
        if (savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = wasShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.lastBadHtml = lastBadHtml;
            gettingTrackInfoItem = (AudioItem) savedInstanceState
                    .getParcelable("GettingTrackInfo");
            this.pendingTrackInfoItem = gettingTrackInfoItem;
            // A fetch that was still running counts as showing track info, so the playlist load
            // below uses a maximum age of 0 instead of one day.
            if (gettingTrackInfoItem != null) {
                wasShowingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState
                    .getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState
                    .getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState
                    .getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState
                    .getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt(
                    "TrackInfoScrollY", 0);

            // Puts the last title text back into the controls straight away, before the service
            // reconnects.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }

        // The auto-play index is read only on a fresh launch, so a recreated activity does not
        // start the track again. A value of -1 means none, and refreshPlaylistView or
        // onServiceConnected consumes the index.
        Intent intent = this.getIntent();
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrackIndex = intent.getIntExtra(
                    "AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        this.playOnStart = false;

        // When the manager is idle, an expandable playlist is requested from the manager and
        // arrives later through PlaylistManagerReceiver, while a fixed playlist is built here
        // synchronously from the resource arrays.
        if (!Audio623166_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio623166_track_types, R.array.Audio623166_track_files);

            boolean needAuto = !(this.showingTrackInfo || wasShowingTrackInfo);

            if (this.playlistIsExpandable) {
                this.needRefreshAction = true;

                // The maximum age is DAY_IN_MILLIS normally and 0 when the info dialog is being
                // restored.
                this.loadPlaylist(needAuto ? DateUtils.DAY_IN_MILLIS : 0);
            } else {
                // Uses the same id string as expandPlaylist, with shuffle and repeat modes read
                // from preferences, so both ways of building the list are configured alike.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio623166/playlist_582424_609878_623166";
                expander = expander.addTracks(this,
                        R.array.Audio623166_track_files,
                        R.array.Audio623166_track_titles,
                        R.array.Audio623166_track_descriptions,
                        R.array.Audio623166_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshPlaylistView();
            }
        }
        else {

            // The manager is busy and its broadcast will deliver the playlist. On a fresh launch
            // the flags are recomputed here; after recreation the saved values restored above are
            // kept.
            if (savedInstanceState == null) {
                this.playlistIsExpandable =
                        Playlist.isExpandable(this, R.array.Audio623166_track_types,
                                R.array.Audio623166_track_files);
                this.needRefreshAction = this.playlistIsExpandable;
            }


            // An expansion is already running, so the spinner is requested. If the menu does not
            // exist yet, the request is deferred through startProgressWhenReady.
            if (Audio623166_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(Audio623166.this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        WindowManager windowManager =
                (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // Passing -1 makes applyThemeColors derive the accent color from the toolbar theme instead
        // of taking a given color.
        this.applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Each managed dialog is built here only once; content that changes is filled in by
        // onPrepareDialog on every showDialog call.
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so that onPrepareDialog can fill its fields and
                // onSaveInstanceState can read its scroll offset.
                this.trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Both OK and cancel clear the flag, so a later recreation does
                                // not bring the dialog back.
                                Audio623166.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                Audio623166.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // An indeterminate spinner shown while onPrepareDialog runs the info lookup.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the lookup and drops the pending item, so the saved
                        // state will not restart it. removeDialog forces the dialog to be rebuilt
                        // the next time it is shown.
                        if (Audio623166.this.trackInfoTask != null) {
                            Audio623166.this.trackInfoTask.cancel(true);
                            Audio623166.this.trackInfoTask = null;
                            Audio623166.this.pendingTrackInfoItem = null;
                            Audio623166.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, share is forced into the toolbar with its own icon; otherwise the item is
        // removed from the menu.
        if (this.shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists. Its reference is stored for the
        // spinner, and a spinner requested earlier starts now that the item exists.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the menu to the base class's createOptionsMenu, passing the same inflater, to
        // finish building it.
        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            // Going to the current track only reports that there is none.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshPlaylistView can scroll
                // back to it when the expanded list arrives. expandPlaylist also starts the
                // spinner.
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                this.getString(R.string.Audio623166_activity_title);
                handled = true;
                break;
            // Repeat choices are handled only when a playlist exists; without one, handled stays
            // false and the base class gets the item.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // Share text comes first from a prepared service: the now-playing text wrapped in
            // listening_to, followed by a space and the item's uri when that item is a URL.
            // Without a prepared service it comes from the playlist's current track.
            case R.id.share: {
                String shareText = "";

                if (this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.describeTrack(this.playlist.getCurrentItem());
                }

                // If nothing produced text, the title from MenuActionHandler for trackIndex is
                // used.
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to,
                            MenuActionHandler.getTitle(this, this.trackIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            }
            // Shuffle choices change the mode and then return false, so the base class also sees
            // the item.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Stop is sent as an intent with the service's stop action, rather than through a
            // method call on the bound service.
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Called after {@link #onCreate} &mdash; or after {@link #onStop} when the
     * current activity is now being displayed to the user.  It will
     * be followed by {@link #onResume}.
     * <p/>
     * <p><em>Derived classes must call through to the super class's
     * implementation of this method.  If they do not, an exception will be
     * thrown.</em></p>
     *
     */
    @Override
    public void onStart() {
        super.onStart();

        // Reads the player type from preferences on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);



        // Binds at most once per start/stop cycle. BIND_AUTO_CREATE creates the service if needed,
        // and setup continues in playbackConnection.onServiceConnected.
        if (!this.serviceBound) {
            if (!this.serviceBindRequested) {
                this.serviceBindRequested = true;

                Intent intent = new Intent("com.mivorio.dev609878.app582424.audio.action.START", null,
                        this, AudioService.class);
                intent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
                this.bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The cache service connection is completed in cacheConnection, which marks it bound and
        // selects the cache files.
        if (!cacheServiceBound)
                bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and clears the field, so the next start registers it again.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev609878.app582424.broadcast.STATE_CHANGED");
            filter.addAction(
                    "com.mivorio.dev609878.app582424.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                    "com.mivorio.dev609878.app582424.broadcast.POSITION_CHANGED");
            filter.addAction(
                    "com.mivorio.dev609878.app582424.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev609878.app582424.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(audioServiceReceiver,
                        filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev609878.app582424.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev609878.app582424.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(setRingtoneReceiver,
                        filter);
            }
        }

        // Receives load, expand, save and error results from Audio623166_PlaylistManager. This is
        // the only path by which an expandable playlist reaches the screen.
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev609878.app582424.Audio623166.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.mivorio.dev609878.app582424.Audio623166.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.mivorio.dev609878.app582424.Audio623166.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.mivorio.dev609878.app582424.Audio623166.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.mivorio.dev609878.app582424.Audio623166.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        filter);
            }
        }

        // Every cache status, download, delete or error broadcast starts a fresh CacheSyncTask
        // through AudioCacheServiceReceiver.
        if (cacheServiceReceiver == null) {
                IntentFilter filter = new IntentFilter("com.mivorio.dev609878.app582424.AudioCache.broadcast.STATUS_CHANGE");
                filter.addAction("com.mivorio.dev609878.app582424.AudioCache.broadcast.DOWNLOADED");
                filter.addAction("com.mivorio.dev609878.app582424.AudioCache.broadcast.DELETED");
                filter.addAction("com.mivorio.dev609878.app582424.AudioCache.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                cacheServiceReceiver = new AudioCacheServiceReceiver();
                localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
        }

        // Runs before the service is connected, so it normally shows the idle state.
        // onServiceConnected calls it again once audioService is set.
        this.updatePlaybackControls();
    }



    /**
     * Called when the activity has become visible.
     * <p/>
     * <p><em>Derived classes must call through to the super class's
     * implementation of this method.  If they do not, an exception will be
     * thrown.</em></p>
     *
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Called after your activity has been stopped, prior to it being
     * started again.
     * <p/>
     * <p><em>Derived classes must call through to the super class's
     * implementation of this method.  If they do not, an exception will be
     * thrown.</em></p>
     *
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are fetched again on return from the background. An EXPANDED
        // status runs the expansion again, SAVED reloads with a one-day maximum age, and any other
        // status leaves the current list as it is.
        if (this.playlistIsExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio623166_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this teardown is a configuration change; onPause clears the mark again.
        this.retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called when you are no longer visible to the user.  You will next
     * receive either {@link #onStart}, {@link #onDestroy}, or nothing,
     * depending on later user activity.
     * <p/>
     * <p>Note that this method may never be called, in low memory situations
     * where the system does not have enough memory to keep your activity's
     * process running after its {@link #onPause} method is called.
     * <p/>
     * <p><em>Derived classes must call through to the super class's
     * implementation of this method.  If they do not, an exception will be
     * thrown.</em></p>
     *
     */
    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding, so two writes
        // to the same JSON file are never queued at once.
        if (this.playlistIsExpandable) {
            if (!Audio623166_PlaylistManager.isSavingOrExpanding(this)) {
                this.savePlaylist();
            }
        }

        // The sync reads audioService and audioCacheService, which are about to be unbound, so it
        // is cancelled first.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Both binding flags are reset so that the next onStart binds again. audioService itself
        // stays set until onDestroy.
        if (this.serviceBound) {
            this.unbindService(playbackConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }

        if (cacheServiceBound) {
                unbindService(cacheConnection);
                cacheServiceBound = false;
        }

        // These unregister calls pair with the registrations in onStart; clearing the fields lets
        // onStart register again.
        if (this.audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(Audio623166.this.audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(Audio623166.this.setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(Audio623166.this.playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (cacheServiceReceiver != null) {
                localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
                cacheServiceReceiver = null;
        }

        // Cached views are dropped so that the next lookups find them again after a restart.
        this.trackTitleView = null;
        this.seekBar = null;

        // Collapses the refresh action and clears the deferred-spinner flag.
        this.stopRefreshSpinner();
    }



    /**
     * The final call you receive before your activity is destroyed. This can happen either because the activity is finishing
     * (someone called {@link #finish} on it, or because the system is temporarily destroying this instance of the activity
     * to save space. You can distinguish between these two scenarios with the {@link #isFinishing()} method.
     * <p/>
     * <p>Note: do not count on this method being called as a place for saving data!  For example, if an activity is editing data , it
     * is better to do that as the data is being changed, rather than count on it being called during destruction.
     * <p/>
     * <p><em>Derived classes must call through to the super class's implementation of this method. If they do not, an exception will
     * be thrown.</em>
     * </p>
     *
     */
    @Override
    public void onDestroy() {
        // Any running info lookup is cancelled, and the pending item and service reference are
        // dropped before the base class destroys the activity.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackInfoItem = null;

        this.audioService = null;


        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }



    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only when a lookup is running; onCreate treats its presence
        // as the info dialog being shown.
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable(
                    "GettingTrackInfo",
                    this.pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read live from the dialog, and only while it is showing; otherwise
        // the value restored earlier is saved unchanged.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView
                    .findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY",
                        this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription",
                this.trackInfoDescription);

        // The spinner and refresh flags are saved so that a recreated activity rebuilds the same
        // menu and spinner state.
        outState.putBoolean("StartProgressWhenActionReady",
                this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction",
                this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable",
                this.playlistIsExpandable);
        outState.putString("StatusText", this.statusText);

    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Brings the seek bar, time labels, title and play/pause buttons in line with the service. The
     * whole update is skipped when the layout has no seek bar.
     */
    private void updatePlaybackControls() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);

        if (this.seekBar != null) {
            // The bar is enabled only when the service holds this playlist; playback of any other
            // list shows the idle state.
            if (this.audioService != null
                    && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);

                if (this.audioService.isPrepared()) {
                    // The maximum is the track duration in the same units as getCurrentPosition,
                    // so a position can be passed straight to setProgress and back to seekTo.
                    this.seekBar.setMax(this.audioService.getDuration());

                    // The title is replaced only when no view is cached, no text is set, or the
                    // text is the no_track placeholder, so an error message or other text already
                    // shown stays.
                    if (this.trackTitleView == null
                            || this.statusText == null
                            || this.statusText
                            .equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int currentPosition = this.audioService
                            .getCurrentPosition();
                    // A position of -1 means unknown and is shown as 0:00 with an empty bar.
                    if (currentPosition != -1) {
                        this.seekBar.setProgress(currentPosition);

                        String currentTime = TimeFormatter
                                .format(currentPosition);
                        this.setCurrentTimeText(currentTime);
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    int trackLength = this.audioService
                            .getDuration();
                    if (trackLength != -1) {
                        String totalTime = TimeFormatter
                                .format(trackLength);
                        this.setTotalTimeText(totalTime);
                    } else {
                        this.setTotalTimeText("0:00");
                    }

                    // While playing, the first progress tick is scheduled one second ahead;
                    // progressRunnable then keeps posting itself every second.
                    if (this.audioService.isPlaying()) {
                        this.seekBar
                                .postDelayed(
                                        this.progressRunnable,
                                        1000);
                    }
                } else {
                    // The service has not prepared the track yet, so the bar starts empty.
                    this.seekBar.setProgress(0);
                }

                // The listener is replaced on each call. Only changes made by the user seek the
                // service, so the programmatic setProgress calls above never trigger seekTo.
                this.seekBar
                        .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar,
                                                          int progress, boolean fromUser) {
                                if (fromUser && audioService != null) {
                                    if (isPlayingThisPlaylist()) {
                                        audioService
                                                .seekTo(progress);
                                    }

                                    String currentTime = TimeFormatter
                                            .format(progress);
                                    setCurrentTimeText(currentTime);
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

                this.updatePlayPauseButtons(this.audioService
                        .isPlaying());
            } else {
                // The idle state resets every control, stops the blink and redraws the list so no
                // row is left marked as playing.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));

                this.stopBlinkingStatus();

                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Attaches the current playlist to the recycler, restores the scroll position and then starts
     * any pending automatic playback.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }

        // The adapter is created once; later calls only swap its playlist, which keeps the
        // recycler from rebuilding its rows.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView
                    .setAdapter(
                            new PlaylistAdapter(this,
                                    this,
                                    this, this.playlist,
                                    R.layout.audio_list_row_audio623166));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        this.restoreListPosition();

        // Auto-play needs both a playlist and a service. An auto-play index takes priority over
        // playOnStart. Playback starts only if the service is stopped, or is paused on a different
        // playlist, so a paused track of this list is never restarted. For example, when the
        // service is paused on this list, nothing plays and the index is still cleared.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrackIndex >= 0) {
                boolean isSameList = this.playlist.isSamePlaylist(audioService.getPlaylist());
                if (this.audioService.isStopped()
                        || (this.audioService.isPaused() && !isSameList)) {
                    this.playTrack(this.autoPlayTrackIndex);
                }

                this.autoPlayTrackIndex = -1;
            } else if (this.playOnStart) {
                boolean isSameList = this.playlist.isSamePlaylist(audioService.getPlaylist());
                if (this.audioService.isStopped()
                        || (this.audioService.isPaused() && !isSameList)) {
                    this.playTrack(0);
                }
            } else {
                // With no auto-play requested, playOnStart is already false and is left untouched.
                return;
            }

            this.playOnStart = false;
        }
    }

    private int autoPlayTrackIndex = -1;

    /**
     * Completes the binding started in onStart or playTrack: it stores the service, reconciles
     * playlists and consumes any pending auto-play.
     */
    private ServiceConnection playbackConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    // The binder holds only a weak reference, so get() may return null. The null
                    // checks below cover that case.
                    audioService = (AudioService) ((ServiceBinder) binder).serviceRef
                            .get();

                    serviceBound = true;

                    updatePlaybackControls();

                    // Reconnecting while this list is paused starts the blink again, so the paused
                    // state stays visible after a rotation.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }

                    if (playlist != null && audioService != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        // An empty service gets this playlist. A service holding the same playlist
                        // keeps its own instance, which this screen and the adapter then adopt, so
                        // the current index and player state match. Either way, resuming from a
                        // saved position is turned off.
                        if (servicePlaylist == null || servicePlaylist.size() == 0) {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                        } else if (playlist.isSamePlaylist(servicePlaylist)) {
                            // Use the playlist instance that the service is playing
                            playlist = servicePlaylist;

                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }

                        // If refreshPlaylistView ran before the service was known, the auto-play
                        // request is handled here instead. Here the track is started without
                        // checking the service's state.
                        if (autoPlayTrackIndex >= 0) {
                            playTrack(autoPlayTrackIndex);

                            autoPlayTrackIndex = -1;
                            playOnStart = false;
                        } else if (playOnStart) {
                            playTrack(0);
                            playOnStart = false;
                        }
                    }

                    // The icons are set from getShuffleMode and getRepeatMode, which prefer the
                    // saved preference over any playlist value.
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    serviceBound = false;
                }
            };

    /**
     * Runs on each connection, so the shared cache file and this screen's own cache file are
     * combined every time the activity binds.
     */
    private ServiceConnection cacheConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef
                            .get();

                    cacheServiceBound = true;

                    audioCacheService.switchCache("audio_cache.dat");

                    audioCacheService.mergeCache("Audio623166_cache.dat");
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    cacheServiceBound = false;
                    // The service is gone, so the load reference is cleared along with the bound
                    // flag.
                    playlistLoadTask = null;
                }
            };

    /**
     * Builds the long-press menu for one row. Each entry's group id names the action and its item
     * id carries the row position; onContextItemSelected reads both back.
     */
    @Override
    public void onCreateItemContextMenu(
            ContextMenu menu,

            int position
    ) {
        // A missing playlist or out-of-range row gives no menu at all.
        if (this.playlist == null || !this.playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = this.playlist.getItem(position);
        boolean haveItem = item != null;

        if (haveItem) {
            menu.setHeaderTitle(item.title);

            // Group 6 opens track info; groups 1, 2 and 3 set a ringtone, notification sound and
            // alarm sound; group 4 shares.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone is offered only on devices with a phone radio, as reported by hasTelephony.
        if (this.ringtoneEnabled && this.hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (this.notificationEnabled) {
            menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }

        if (this.alarmEnabled) {
            menu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (this.shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }

        // Only downloadable items get the download entries: 11 download and play, 12 download, 13
        // cancel download, 19 delete the download.
        if (haveItem && item.isDownloadable()) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }



    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        String msg = null;
        int msgId = 0;
        Intent shareIntent = null;

        // An item id of -1 cannot be a row position, so the base class handles it.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int type = item.getGroupId();

        switch (type) {
            case 6:
                // The track is stored and the progress dialog is shown; onPrepareDialog then
                // starts the lookup for the stored track.
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(index);

                    if (track != null) {
                        this.pendingTrackInfoItem = track;
                        this.showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 1:
                if (this.ringtoneEnabled) {
                    final int finalIndex = index;

                    // Setting a sound needs write-settings access first and storage access second;
                    // the type code 1, 2 or 3 travels through both steps.
                    if (!this.canWriteSettings()) {
                        this.requestWriteSettingsThenSetAs(1, finalIndex);
                    } else {
                        this.requestStorageThenSetAs(1, finalIndex);
                    }
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    final int finalIndex = index;

                    if (!this.canWriteSettings()) {
                        this.requestWriteSettingsThenSetAs(2, finalIndex);
                    } else {
                        this.requestStorageThenSetAs(2, finalIndex);
                    }
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    final int finalIndex = index;

                    if (!this.canWriteSettings()) {
                        this.requestWriteSettingsThenSetAs(3, finalIndex);
                    } else {
                        this.requestStorageThenSetAs(3, finalIndex);
                    }
                }
                break;
            case 4:
                if (this.shareEnabled) {
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(index);

                        if (track != null) {
                            String trackDesc = this.describeTrack(track);

                            // If the description comes out empty, the MenuActionHandler title is
                            // used instead.
                            if (trackDesc.length() == 0) {
                                trackDesc =
                                        this.getString(R.string.listening_to,
                                                MenuActionHandler.getTitle(this,
                                                        this.trackIndex));
                            }

                            shareIntent =
                                    new Intent(
                                            Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(
                                    Intent.EXTRA_TEXT,
                                    trackDesc);
                        } else {
                            msgId =
                                    R.string.error_could_not_get_selected_item;
                            msg = this.getString(msgId);
                        }
                    } else {
                        msgId = R.string.error_no_playlist;
                        msg = this.getString(msgId);
                    }

                    if (msg != null) {
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(index);

                    // Live streams are never downloaded, even if they are marked downloadable.
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        int downloadNotificationId = IdGenerator
                                .next();
                        PendingIntent pendingIntent = null;

                        Playlist playlist = this.playlist;

                        String title = track.title;

                        // Builds the PLAY intent for the service to run once the download
                        // finishes: track index, player type, playlist id, manager prefix, title,
                        // and a PendingIntent that reloads the playlist from its JSON file, so the
                        // service can rebuild the list itself.
                        Intent intent = new Intent(
                                "com.mivorio.dev609878.app582424.audio.action.PLAY", null, this,
                                AudioService.class);
                        intent.putExtra(
                                "com.mivorio.dev609878.app582424.extra.TRACK_INDEX", index);
                        intent.putExtra(
                                "com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);

                        if (playlist != null) {
                            intent.putExtra(
                                    "com.mivorio.dev609878.app582424.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        intent.putExtra(
                                "com.mivorio.dev609878.app582424.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio623166_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra(
                                    "com.mivorio.dev609878.app582424.extra.TITLE",
                                    title);
                        }

                        Intent playlistLoadIntent =
                                Audio623166_PlaylistManager
                                        .createLoadIntent(this,
                                        "Audio623166_playlist.json");

                        intent.putExtra(
                                "com.mivorio.dev609878.app582424.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        IdGenerator.next(), playlistLoadIntent,
                                        0));

                        // Wraps the play intent, using the download notification id as request
                        // code, so the cache service can fire it after downloading.
                        pendingIntent =
                                PendingIntent.getService(this,
                                        downloadNotificationId,
                                        intent,

                                        0);

                        if (pendingIntent == null) {
                            // Warn that the service is not available

                            msgId = R.string.error_unable_to_start_audio_service;
                            msg = this.getString(msgId);
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        } else {
                            // When the cache service is not bound, the download goes through an
                            // intent with the same uri, autoplay flag and play intent; otherwise
                            // the bound service is called directly.
                            if (this.audioCacheService == null) {
                                Intent cacheIntent =
                                        new Intent(
                                                "com.mivorio.dev609878.app582424.AudioCache.action.DOWNLOAD",
                                                null,
                                                this.getApplicationContext(),
                                                AudioCacheService.class);
                                cacheIntent
                                        .putExtra(
                                                "com.mivorio.dev609878.app582424.extra.FROM_URI",
                                                track.uri);
                                cacheIntent.putExtra(
                                        "com.mivorio.dev609878.app582424.extra.AUTOPLAY",
                                        true);
                                cacheIntent
                                        .putExtra(
                                                "com.mivorio.dev609878.app582424.extra.AUTOPLAY_INTENT",
                                                pendingIntent);

                                this.startService(cacheIntent);
                            } else {
                                this.audioCacheService.startDownload(
                                        track.uri,
                                        false,
                                        true, pendingIntent);
                            }

                            getEventName();
                            this.getString(R.string.Audio623166_activity_title);
                        }
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(index);

                    // A plain download uses the same live-stream exclusion, with autoplay off.
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            Intent cacheIntent =
                                    new Intent(
                                            "com.mivorio.dev609878.app582424.AudioCache.action.DOWNLOAD",
                                            null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);
                            cacheIntent
                                    .putExtra(
                                            "com.mivorio.dev609878.app582424.extra.FROM_URI",
                                            track.uri);
                            cacheIntent.putExtra(
                                    "com.mivorio.dev609878.app582424.extra.AUTOPLAY",
                                    false);

                            this.startService(cacheIntent);
                        } else {
                            this.audioCacheService.download(track.uri);
                        }
                    }
                }
                break;
            // Resets the track's saved progress to 0. If the track is the current one of the list
            // the service is playing, the service also seeks to 0 and stops auto-resuming. The
            // list is redrawn only when something was reset.
            case 18:
                boolean deleted = false;
                if (this.audioService != null && this.playlist != null) {
                    boolean isCurrentTrack =
                            this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(index);

                    if (isCurrentTrack) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);

                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
                        }
                        deleted = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
                        deleted = true;
                    }

                    if (deleted) {
                        RecyclerView.Adapter adapter =
                                this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it the choice does nothing.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem track = this.playlist.getItem(index);

                    if (track != null) {
                        this.audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(index);

                    if (track != null) {
                        // Deleting works bound or unbound: directly through the bound service, or
                        // through a DELETE intent for the same uri.
                        if (this.audioCacheService == null) {
                            Intent cacheIntent =
                                    new Intent(
                                            "com.mivorio.dev609878.app582424.AudioCache.action.DELETE",
                                            null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);
                            cacheIntent
                                    .putExtra(
                                            "com.mivorio.dev609878.app582424.extra.FROM_URI",
                                            track.uri);

                            this.startService(cacheIntent);
                        } else {
                            this.audioCacheService.deleteCachedFile(track.uri);
                        }
                    }
                }
                break;
            case 16:
                // Pause and stop act only on the row that is the current track of the list the
                // service is playing.
                if (this.audioService != null
                        && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(index)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoResume(false);

                    Intent pauseIntent =
                            new Intent(
                                    this.audioService.getPauseAction(),
                                    null, this,
                                    this.audioService.getClass());

                    this.startService(pauseIntent);
                }
                break;
            case 17:
                if (this.audioService != null
                        && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(index)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoResume(false);

                    Intent stopIntent =
                            new Intent(
                                    this.audioService.getStopAction(),
                                    null, this,
                                    this.audioService.getClass());

                    this.startService(stopIntent);
                }
                break;
            case 14:
            case 15:
                this.playTrack(index);
                getEventName();
                this.getString(R.string.Audio623166_activity_title);
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every group handled above reports the item as consumed, even when its preconditions
        // failed and nothing happened.
        return true;
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();
        // Play hands this playlist to the service and asks it to play the playlist's current
        // index, or 0 when there is no playlist.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent playIntent =
                        new Intent(
                                audioService.getPlayAction(), null, this,
                                audioService.getClass());
                playIntent.putExtra(
                        "com.mivorio.dev609878.app582424.extra.TRACK_INDEX",
                        this.playlist != null ? this.playlist.getCurrentIndex()
                                : 0);
                playIntent.putExtra(
                        "com.mivorio.dev609878.app582424.extra.PLAYER_TYPE",
                        0);
                this.startService(playIntent);
                getEventName();
                this.getString(R.string.Audio623166_activity_title);
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent =
                        new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());

                this.startService(pauseIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent =
                        new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());

                this.startService(stopIntent);
            }
        } else if (viewId == R.id.prev) {

            // When the service plays this list, the service moves to the previous track. Otherwise
            // only the local index moves and the rows redraw, with no playback started.
            if (this.isPlayingThisPlaylist()) {
                Intent prevIntent =
                        new Intent(audioService.getPreviousAction(), null,
                                this, audioService.getClass());

                this.startService(prevIntent);
            }
            else if (this.playlist != null) {
                this.playlist.previous();

                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            // Next follows the same split as previous, advancing the local list with reason
            // MANUAL.
            if (this.isPlayingThisPlaylist()) {
                Intent nextIntent =
                        new Intent(
                                audioService.getNextAction(), null,
                                this, audioService.getClass());

                this.startService(nextIntent);
            }
            else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so a click switches it back to
            // SEQUENTIAL.
            Playlist.ShuffleMode mode = this.getShuffleMode();

            // Toggle shuffle on and off
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // A click moves the repeat mode from OFF to ONE_TRACK, from ONE_TRACK to ALL_TRACKS,
            // and from ALL_TRACKS back to OFF, each with its own toast.
            Playlist.RepeatMode mode = this.getRepeatMode();

            String msg = null;

            // Cycle from no repeat, to repeat single, to repeat all, and back to
            // no repeat
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    msg = this.getString(R.string.repeating_current_song);
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    msg = this.getString(R.string.repeating_all_songs);
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    msg = this.getString(R.string.repeat_is_off);
                    break;
                default:
                    // An unknown mode leaves everything unchanged.
                    return;
            }

            this.setRepeatMode(mode, msg);
        }
    }

    /**
     * Ticks the sub-menu entries that match the current shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode =
                        this.getShuffleMode();

                int checkedId =
                        shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem checkedItem = subMenu.findItem(checkedId);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();

                int checkedId;

                // An unknown repeat mode ticks the off entry.
                switch (repeatMode) {
                    default:
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The stored preference wins. loadSavedRepeatMode supplies OFF when the key is missing, so the
     * playlist, then the service, then OFF are used only when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();

        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the stored preference first, then the playlist, the service and
     * finally SEQUENTIAL when no preferences object is available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();

        if (shuffleMode == null) {
            // Default to sequential mode if not otherwise set

            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = this
                .getAudioPreferences();

        if (prefs != null) {
            // The stored text is turned back into an enum by name; an unrecognised name makes
            // valueOf throw IllegalArgumentException.
            repeatMode =
                    Playlist.RepeatMode.valueOf(prefs.getString(
                            "REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = this
                .getAudioPreferences();

        if (prefs != null) {
            // Parsed the same way as the repeat mode, under the key PLAYLIST_MODE; setShuffleMode
            // writes that key.
            shuffleMode =
                    Playlist.ShuffleMode.valueOf(prefs.getString(
                            "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Builds share text such as "Song (Band, Live)" from title "Song", artist "Band" and album
     * "Live": the present fields joined by commas inside parentheses. A URL item's uri is appended
     * after a space, and the result is wrapped in listening_to.
     */
    private String describeTrack(AudioItem track) {
        String trackDesc = "";

        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;

                boolean haveArtist =
                        artist != null && artist.length() > 0;
                boolean haveAlbum =
                        album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";

                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (track.isUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += track.uri;
                }

                trackDesc = title;
            } else {
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    trackDesc = track.uri;
                }
            }
        }

        trackDesc =
                this.getString(R.string.listening_to, trackDesc);

        return trackDesc;
    }

    @SuppressWarnings("UnnecessaryLocalVariable")
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio623166 activity;

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean needsRefresh = false;

            Playlist playlist = this.activity.playlist;
            if (playlist != null && this.activity.audioCacheService != null) {
                // When cache checking is off, exists stays false below, so every marked entry is
                // unmarked and every DOWNLOADED entry is reset to NONE.
                boolean doCheckExists = CachePolicy.isCacheEnabled();
                boolean queue = CachePolicy.isDownloadAllowed();

                if (this.activity.audioService != null) {
                    boolean isPlayingThisPlaylist =
                            playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in when another list is playing, so isSameAs always
                    // receives an item.
                    AudioItem currentItem = isPlayingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem
                            .empty();
                    int itemCount = playlist.size();
                    // The loop checks for cancellation before each item, so a newer sync or onStop
                    // stops it between items.
                    for (int i = 0; i < itemCount && !this.isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.containsItem(filename)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(filename);

                                // A marked entry whose file is missing loses its mark and forces a
                                // redraw.
                                if (cacheItem.marked) {
                                    // Verify that the file still exists and
                                    // setStatus if missing

                                    boolean exists = false;

                                    if (doCheckExists && this.activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        exists =
                                                new File(this.activity.audioCacheService
                                                        .getFilePath(cacheItem.fileName)).exists();
                                    }

                                    if (!exists) {
                                        // Cache file is missing
                                        this.activity.audioCacheService.setMarked(filename, false);
                                        needsRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Verify that the file still exists and
                                    // setStatus if missing

                                    boolean exists = false;

                                    if (doCheckExists && this.activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        exists =
                                                new File(this.activity.audioCacheService
                                                        .getFilePath(cacheItem.fileName)).exists();
                                    }

                                    if (exists) {
                                        this.activity.audioCacheService.setMarked(filename, true);
                                    } else {
                                        // Cache file is missing
                                        this.activity.audioCacheService.setStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    needsRefresh = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // Queued items start downloading only when CachePolicy allows it,
                                // and never for live streams.
                                if (queue && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING) {
                                    if (!isPlayingThisPlaylist || !isCurrent) {
                                        this.activity.audioCacheService.setStatus(filename,
                                                CacheItem.CacheState.STOPPED);
                                        needsRefresh = true;
                                    }
                                }
                            }

                            // The current item's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Other states leave it unchanged.
                            if (isPlayingThisPlaylist && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(
                                                filename, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setStatus(
                                                filename, CacheItem.CacheState.PLAYING);
                                    }
                                    needsRefresh = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(
                                            filename, CacheItem.CacheState.PAUSED);
                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound playback service only the file-existence checks run; nothing
                    // here changes play or queue statuses.
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount && !this.isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            if (this.activity.audioCacheService.containsItem(filename)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(filename);

                                if (cacheItem.marked) {
                                    // Verify that the file still exists and
                                    // setStatus if missing

                                    boolean exists = false;

                                    if (doCheckExists && this.activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        exists =
                                                new File(this.activity.audioCacheService
                                                        .getFilePath(cacheItem.fileName)).exists();
                                    }

                                    if (!exists) {
                                        // Cache file is missing
                                        this.activity.audioCacheService.setMarked(filename, false);
                                        needsRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Verify that the file still exists and
                                    // setStatus if missing

                                    boolean exists = false;

                                    if (doCheckExists && this.activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        exists =
                                                new File(this.activity.audioCacheService
                                                        .getFilePath(cacheItem.fileName)).exists();
                                    }

                                    if (exists) {
                                        this.activity.audioCacheService.setMarked(filename, true);
                                    } else {
                                        // Cache file is missing
                                        this.activity.audioCacheService.setStatus(filename,
                                                CacheItem.CacheState.NONE);
                                    }
                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }
            return needsRefresh;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The rows are redrawn only when the run finished, something changed and the recycler
            // still exists.
            if (!this.isCancelled() && result && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Before Android M there is no separate grant for writing system settings, so access counts as
     * granted.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings() {
        boolean result;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }

        return result;
    }

    // Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound
    private void requestStorageThenSetAs(final int type, final int trackIndex) {
        this.pendingType = type;
        this.pendingTrackIndex = trackIndex;

        if (ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission has not yet been granted

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user, then request the permission
                // if the user agrees.

                this.showConfirmDialog(
                        this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request permission
                                        ActivityCompat.requestPermissions(Audio623166.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // A refusal or any other button drops the pending request.
                                        pendingType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed. Just request the permission:

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else
        {
            // Permission is already held, so the matching RingtoneManager type is applied directly
            // and the pending request is cleared.
            switch (type) {
                case 1:
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            this.pendingType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * The same click listener serves both buttons, which tell themselves apart by the which
     * argument; dismissing the dialog goes to cancelListener.
     */
    private void showConfirmDialog(
            String needPermissionMsg, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(needPermissionMsg)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Explains the need for write-settings access, then opens the system screen for this package
     * with request code 50, which onActivityResult picks up.
     */
    private void requestWriteSettingsThenSetAs(int type, final int trackIndex) {
        this.pendingType = type;
        this.pendingTrackIndex = trackIndex;

        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev609878.app582424"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Checks run in order: external storage mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and a ringtone needs a phone radio. Only if all pass is
     * SetRingtoneService started with the item, the playlist folder and the type.
     */
    private void setAsSound(int trackIndex, int type) {
        if (!Audio623166.isExternalStorageMounted()) {
            Toast.makeText(
                    this,
                    this.getString(R.string.unable_to_set_no_external_storage,
                            this.getSoundTypeName(type)), Toast.LENGTH_LONG)
                    .show();
        } else if (this.playlist != null) {
            AudioItem track = this.playlist.isValidIndex(trackIndex) ? this.playlist
                    .getItem(trackIndex) : null;

            if (track != null) {
                if (track.type.isLiveStream()) {
                    Toast.makeText(
                            this,
                            this.getString(R.string.unable_to_set_live_stream,
                                    this.getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                } else if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(
                            this,
                            this.getString(R.string.unable_to_set_ringtone_on_wifi),
                            Toast.LENGTH_LONG).show();
                } else {
                    Intent setIntent =
                            new Intent(this, SetRingtoneService.class);
                    setIntent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.AUDIO_ITEM",
                            track);
                    setIntent.putExtra(
                            "com.mivorio.dev609878.app582424.SetRingtoneService.AUDIO_FOLDER",
                            this.playlist.folder);
                    setIntent.putExtra(
                            "com.mivorio.dev609878.app582424.SetRingtoneService.RINGTONE_TYPE",
                            type);

                    this.startService(setIntent);
                }
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Defaults to true when no TelephonyManager is available; it is false only when the phone type
     * is PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        boolean result = true;

        TelephonyManager telephonyManager =
                (TelephonyManager) this
                        .getSystemService(TELEPHONY_SERVICE);

        if (telephonyManager != null
                && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }

        return result;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
    }

    /**
     * Callers pass only RingtoneManager's ringtone, notification and alarm types; any other value
     * throws IllegalArgumentException.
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return this.getString(resId);
    }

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
     * The view is looked up only on first use, and the lookup is repeated until it finds the view.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this
                    .findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this
                    .findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Moves the seek bar and time label once a second while the service plays. It posts itself
     * again only while playing, so a pause or stop ends the loop with no separate cancel.
     */
    private Runnable progressRunnable = new Runnable() {
        @SuppressWarnings("Annotator")
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);

                        String currentTime = TimeFormatter.format(currentPosition);
                        setCurrentTimeText(currentTime);
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Request codes 1, 2 and 3 are those chosen in requestStorageThenSetAs. An empty result array
     * means the request was cancelled, and the pending request is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

            }
        }
        this.pendingType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Can be called from a lookup callback on any thread. It clears the task and pending item at
     * once, so saved state will not restart the lookup, and builds the dialog on the handler's UI
     * thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;

        final Handler handler = this.handler;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    Audio623166.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String trackInfoTitle;
                    String trackInfoShoutcast;

                    String newLine = System
                            .getProperty("line.separator");

                    // The info is compared by reference with ShoutcastInfo.empty(). With a song
                    // title "X", the dialog title becomes the item title, two line separators,
                    // then "X".
                    if (info != null && info != ShoutcastInfo.empty()) {
                        trackInfoTitle =
                                info.getSongTitle().length() > 0 ?
                                        item.title
                                                + newLine
                                                + newLine
                                                + info.getSongTitle()
                                        : item.title;
                        // Stream info lists online or offline status (status 0 means offline),
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast =
                                Audio623166.this
                                        .getString(
                                                info.status != 0 ? R.string.metadata_status_online
                                                        : R.string.metadata_status_offline)
                                + newLine
                                + Audio623166.this
                                .getString(
                                        R.string.metadata_current_listeners,
                                        info.currentListeners,
                                        info.uniqueListeners)
                                + newLine
                                + Audio623166.this
                                .getString(
                                        R.string.metadata_peak_listeners,
                                        info.peakListeners)
                                + newLine
                                + Audio623166.this
                                .getString(
                                        R.string.metadata_max_listeners,
                                        info.maxListeners)
                                + newLine
                                + Audio623166.this
                                .getString(
                                        R.string.metadata_bitrate,
                                        info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    Audio623166.this.trackInfoTitle = trackInfoTitle;
                    Audio623166.this.trackInfoShoutcast = trackInfoShoutcast;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for every track shown this way.
                    Audio623166.this.trackInfoArtist = "";
                    Audio623166.this.trackInfoAlbum = "";
                    Audio623166.this.trackInfoYear = "";
                    Audio623166.this.trackInfoDescription = item.description;
                    Audio623166.this.trackInfoScrollY = 0;
                    Audio623166.this.showingTrackInfo = true;
                    Audio623166.this.showDialog(DIALOG_TRACK_INFO);
                    Audio623166.this.isNewBadHtml(
                            item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null URL that differs from lastBadHtml; a null URL gives false.
     */
    private boolean isNewBadHtml(String streamUrl) {
        boolean newHtml = streamUrl != null && !streamUrl
                .equals(this.lastBadHtml);
        return newHtml;
    }

    /**
     * For the info dialog it fills each section from the fields, hiding the heading, divider and
     * text of any section whose value is null or empty. For the progress dialog it starts the
     * lookup that matches the track's type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView
                        .findViewById(R.id.title_text);
                if (titleText != null) {
                    String title =
                            this.trackInfoTitle != null
                                    && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                                    : this.getString(R.string.track_has_no_title);
                    titleText.setText(title);
                }

                View artistHeading =
                        this.trackInfoView
                                .findViewById(R.id.artist_heading);
                View artistLine =
                        this.trackInfoView
                                .findViewById(R.id.artist_line);
                TextView artistText =
                        (TextView) this.trackInfoView
                                .findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null
                        && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine
                                .setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine
                                .setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading =
                        this.trackInfoView
                                .findViewById(R.id.album_heading);
                View albumLine =
                        this.trackInfoView
                                .findViewById(R.id.album_line);
                TextView albumText =
                        (TextView) this.trackInfoView
                                .findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null
                        && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine
                                .setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine
                                .setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading =
                        this.trackInfoView
                                .findViewById(R.id.year_heading);
                View yearLine =
                        this.trackInfoView
                                .findViewById(R.id.year_line);
                TextView yearText =
                        (TextView) this.trackInfoView
                                .findViewById(R.id.year_text);
                if (this.trackInfoYear != null
                        && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine
                                .setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine
                                .setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading =
                        this.trackInfoView
                                .findViewById(R.id.shoutcast_heading);
                View shoutcastLine =
                        this.trackInfoView
                                .findViewById(R.id.shoutcast_line);
                TextView shoutcastText =
                        (TextView) this.trackInfoView
                                .findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null
                        && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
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

                View descriptionHeading =
                        this.trackInfoView
                                .findViewById(R.id.description_heading);
                View descriptionLine =
                        this.trackInfoView
                                .findViewById(R.id.description_line);
                TextView descriptionText =
                        (TextView) this.trackInfoView
                                .findViewById(R.id.description_text);
                if (this.trackInfoDescription != null
                        && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText
                                .setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll offset is applied in a post so it runs after layout has
                        // measured the new text; it is restored only when a description is shown.
                        final ScrollView scrollView =
                                (ScrollView) this.trackInfoView
                                        .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0,
                                            Audio623166.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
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
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Live streams use a Shoutcast lookup unless their URL equals lastBadHtml, in
                    // which case empty stream info is shown at once.
                    if (this.isNewBadHtml(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        ShoutcastInfoTask.LoadListener callback =
                                new ItemLoadCallback(this, item);
                        ShoutcastInfoTask loadTask =
                                new ShoutcastInfoTask(callback);
                        this.trackInfoTask = loadTask;
                        loadTask.execute(item.uri);
                    } else {
                        this.showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    this.pendingTrackInfoItem = item;
                    TrackInfoListener callback =
                            new InfoLoadCallback(this, item);
                    // Asset tracks are opened from the app's assets, with the playlist folder as
                    // prefix when it is set. For example, folder "music" and uri "a.mp3" open
                    // "music/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask loadTask =
                                new AssetInfoTask(callback);
                        this.trackInfoTask = loadTask;
                        try {
                            String fileName = item.uri;

                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null
                                    && !"".equals(folder)) {
                                fileName =
                                        folder
                                                + "/"
                                                + fileName;
                            }

                            AssetFileDescriptor afd =
                                    this.getAssets().openFd(fileName);

                            loadTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();

                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new InfoFallbackRunnable(this,
                                        item));
                            }
                        }
                    } else {
                        // Any other track is looked up by its uri as a stream.
                        StreamInfoTask loadTask =
                                new StreamInfoTask(
                                        callback);
                        this.trackInfoTask = loadTask;
                        loadTask.execute(item.uri);
                    }
                }
            } else {
                // The dialog was shown with no pending item, for example after it was cancelled,
                // so an error runnable is posted.
                if (this.handler != null) {
                    this.handler.post(new InfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Row taps from the adapter land here; negative positions are ignored.
     */
    @Override
    public void onTrackSelected(int index) {
        if (index < 0) {
            return;
        }

        this.playTrack(index);
        getEventName();
        this.getString(R.string.Audio623166_activity_title);
    }

    /**
     * Sets the local current index even without a service, then sends the play request only when
     * the adapter has the track and the service is known. If the connection had dropped, the same
     * play intent is used to bind again.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(index) : null;
        if (track != null && this.audioService != null) {
            this.audioService.setPlaylist(playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);

            Intent playIntent =
                    new Intent(
                            audioService.getPlayAction(), null, this,
                            audioService.getClass());
            playIntent.putExtra(
                    "com.mivorio.dev609878.app582424.extra.TRACK_INDEX", index);

            this.startService(playIntent);

            // Clearing the cached title view lets updatePlaybackControls replace the title with
            // the new track's now-playing text.
            this.trackTitleView = null;

            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlaybackControls();
            }
        }
    }

    /**
     * Expands the refresh action when the menu item exists; otherwise it sets
     * startProgressWhenReady so onCreateOptionsMenu starts it later.
     */
    private void startRefreshSpinner() {
        boolean startLater;

        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            startLater = false;
        } else {
            startLater = true;
        }

        this.startProgressWhenReady = startLater;
    }

    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(
                    this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * The text is stored before the view lookup, so it survives for saving and comparison even
     * when the controls are not inflated.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;

        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this
                    .findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * True whenever the service holds this playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null
                && this.playlist != null
                && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing this list, play in every
     * other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean atThisList = false;

        if (isPlaying && this.isPlayingThisPlaylist()) {
            atThisList = true;
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this
                    .findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (atThisList) {
                this.playButton.setVisibility(
                        View.GONE);
            } else {
                this.playButton.setVisibility(
                        View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this
                    .findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (atThisList) {
                this.pauseButton.setVisibility(
                        View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(
                        View.GONE);
            }
        }

    }

    /**
     * Applies playlist manager results. Load and expand both swap in the new list, keeping the
     * current shuffle and repeat modes and reconciling it with the service; only a load saves it
     * again, since expandPlaylist asks the manager to save after expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev609878.app582424.Audio623166.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out before the swap: the service should take the new list if it has none
                // or is playing the old version of this one.
                boolean hasServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio623166_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null) {
                    // The new list takes the modes read before the swap, so a user choice is not
                    // replaced by whatever the loaded file held.
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    Audio623166.this.refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylist();

                    if (hasServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    Audio623166.this.updatePlaybackControls();


                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev609878.app582424.Audio623166.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be loaded, so it is built again by expanding the
                // resources.
                Audio623166.this.expandPlaylist();
            } else if ("com.mivorio.dev609878.app582424.Audio623166.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean hasServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio623166_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    Audio623166.this.refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (hasServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops whether or not a list arrived, so an expansion that yields
                // nothing does not leave it spinning.
                Audio623166.this.stopRefreshSpinner();
            } else if ("com.mivorio.dev609878.app582424.Audio623166.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev609878.app582424.Audio623166.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status travels as an enum name; only ERROR_EXPANDING has a reaction here,
                // stopping the spinner. An unknown name makes valueOf throw.
                String statusStr = intent
                        .getStringExtra(
                                "com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus
                            .valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio623166.this.stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the service, keeping the track that is playing
    private void syncPlaylist(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                if (!servicePlaylist.isIdenticalTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }

                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // For example, if the service's list has index 3 but its current item now sits
                    // at index 5 of the new list, indexOf finds 5. A failed search leaves -1,
                    // which isValidIndex rejects, so the new list keeps its own index.
                    if (currentIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                            this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = playlist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }

                playlist.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(playlist);
            this.audioService.startPosition = 0;
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about any other playlist are ignored, so this screen never shows another
            // list's progress.
            if (!Audio623166.this.isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev609878.app582424.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr =
                        intent.getStringExtra("com.mivorio.dev609878.app582424.extra.STATE");
                intent.getIntExtra(
                        "com.mivorio.dev609878.app582424.extra.PLAYER_TYPE",
                        0);

                // The state travels as an enum name; a missing or unknown name makes valueOf
                // throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                switch (state) {
                    // Preparing shows the new title, shows the pause button, stops the blink and
                    // zeroes the progress.
                    case Preparing:
                        if (Audio623166.this.audioService != null) {
                            Audio623166.this.setTrackTitle(
                                    Audio623166.this.audioService
                                            .getNowPlayingText());
                        }

                        Audio623166.this
                                .updatePlayPauseButtons(true);
                        Audio623166.this.stopBlinkingStatus();

                        if (Audio623166.this.seekBar != null) {
                            Audio623166.this.seekBar
                                    .setProgress(0);
                        }
                        Audio623166.this.setCurrentTimeText("0:00");

                        break;
                    case Playing:
                        Audio623166.this.updatePlaybackControls();
                        Audio623166.this
                                .updatePlayPauseButtons(true);
                        Audio623166.this.stopBlinkingStatus();
                        break;


                    // Paused shows the play button and starts the blink that marks the paused
                    // state.
                    case Paused:
                        Audio623166.this
                                .updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // Stopped clears the progress and replaces a real title with empty text,
                    // leaving the no_track placeholder as it is.
                    case Stopped:
                        if (Audio623166.this.seekBar == null) {
                            Audio623166.this.seekBar = (SeekBar) Audio623166.this
                                    .findViewById(R.id.seekbar);
                        }

                        if (Audio623166.this.seekBar != null) {
                            Audio623166.this.seekBar
                                    .setProgress(0);
                        }
                        Audio623166.this.setCurrentTimeText("0:00");
                        Audio623166.this
                                .updatePlayPauseButtons(false);

                        Audio623166.this.stopBlinkingStatus();

                        if (Audio623166.this.statusText != null
                                && !Audio623166.this.statusText
                                .equals(Audio623166.this
                                        .getString(R.string.no_track))) {
                            Audio623166.this
                                    .setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Each state change redraws the rows so their playing indicators follow the
                // service.
                RecyclerView.Adapter adapter = Audio623166.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev609878.app582424.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                if (Audio623166.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.mivorio.dev609878.app582424.extra.SEEK_POSITION", 0);
                    Audio623166.this.seekBar.setProgress(seekPosition);
                    String currentTime = TimeFormatter.format(
                            seekPosition);
                    Audio623166.this.setCurrentTimeText(currentTime);
                }
            } else if ("com.mivorio.dev609878.app582424.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String text = intent
                        .getStringExtra("com.mivorio.dev609878.app582424.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder. While the service is stopped and a real title
                // is showing, incoming text blanks the title instead of replacing it.
                if (text == null || text.length() == 0) {
                    text = Audio623166.this
                            .getString(R.string.no_track);
                } else if (Audio623166.this.audioService != null
                        && Audio623166.this.audioService
                        .getState() == AudioService.PlaybackState.Stopped
                        && Audio623166.this.statusText != null
                        && !Audio623166.this.statusText.equals(Audio623166.this
                        .getString(R.string.no_track))) {
                    text = "";
                }
                Audio623166.this.setTrackTitle(text);
            } else if ("com.mivorio.dev609878.app582424.broadcast.TRACK_CHANGED"
                    .equals(action)) {
            } else if ("com.mivorio.dev609878.app582424.broadcast.ERROR".equals(action)) {
                String errorMsg =
                        intent.getStringExtra("com.mivorio.dev609878.app582424.extra.ERROR_MESSAGE");
                // The service's error message replaces the title.
                if (errorMsg != null) {
                    Audio623166.this.setTrackTitle(errorMsg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A newer broadcast supersedes a sync still running, so only the latest cache state is
            // applied to the rows.
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio623166.this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist if it is no older than maxAgeMillis; the
     * result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev609878.app582424.Audio623166.PlaylistManager.action.LOAD", null,
                this, Audio623166_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME",
                "Audio623166_playlist.json");

        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Asks the manager to rebuild the list from the four resource arrays, save it afterwards, and
     * report back with PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent =
                new Intent("com.mivorio.dev609878.app582424.Audio623166.PlaylistManager.action.EXPAND", null,
                        this.getApplicationContext(),
                        Audio623166_PlaylistManager.class);

        // Carries the id, expand mode, shuffle and repeat modes and owner class to the manager;
        // they are stored with setLoadedPlaylist before the service starts, so the settings are in
        // place when it runs.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio623166/playlist_582424_609878_623166";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Playlist expandSettings = expander.build();

        Audio623166_PlaylistManager.setLoadedPlaylist(expandSettings);

        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio623166_track_files);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio623166_track_titles);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio623166_track_descriptions);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio623166_track_types);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME",
                "Audio623166_playlist.json");
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(intent);

        this.startRefreshSpinner();
    }

    /**
     * The current list is stored with the manager before the SAVE intent starts, so the service
     * has it to write to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev609878.app582424.Audio623166.PlaylistManager.action.SAVE", null,
                this, Audio623166_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME",
                "Audio623166_playlist.json");

        Audio623166_PlaylistManager.setLoadedPlaylist(this.playlist);

        this.startService(intent);
    }

    private void restoreListPosition() {
        // Scrolls back to the row saved by saveListPosition, or to row 0 when nothing was saved.
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (no row fully visible) is stored as row 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the position is on disk before the activity
                    // can be killed.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Holds the REPEAT_MODE and PLAYLIST_MODE preferences, which take priority in getRepeatMode
     * and getShuffleMode.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.mivorio.dev609878.app582424.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to this list, updates the icon and stores it, so the
     * preference, which is read first, matches what is playing. The toast appears only for a
     * non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIcon(repeatMode);

        SharedPreferences prefs =
                this.getAudioPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            this.showToast(msg);
        }
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (this.toast == null) {
                this.toast =
                        Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }
    }

    /**
     * Shuffles this list when shuffle is turned on. The service's list is shuffled only if it is
     * not already in the same order as this one, or if there is no local list, so a service
     * holding this very instance is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist serviceList = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist != null ? !serviceList.hasSameOrder(playlist) : true) {
                    serviceList.shuffle();
                }
            }
        }

        this.updateShuffleIcon(shuffleMode);

        SharedPreferences prefs =
                this.getAudioPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            this.showToast(msg);
        }
    }

    /**
     * Sequential shows the shuffle icon in the inactive color; shuffle keeps whatever drawable is
     * already set and tints it with the accent color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageView imageView = (ImageView) Audio623166.this
                .findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            Drawable shuffleIcon = null;
            int indicatorColor = this.inactiveColor;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon =
                            Audio623166.this.getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp);
                    indicatorColor = this.inactiveColor;
                    break;
                case SHUFFLE:
                    indicatorColor = this.accentColor;
                    break;
                default:
                    shuffleIcon =
                            Audio623166.this.getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp);
                    indicatorColor = this.inactiveColor;
            }

            if (shuffleIcon != null) {
                imageView.setImageDrawable(shuffleIcon);
            }

            imageView.setColorFilter(indicatorColor,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon in the inactive color; ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the repeat icon, both tinted with the accent color by the final SRC_IN filter.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) Audio623166.this
                .findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            Drawable repeatIcon = null;
            int indicatorColor = this.inactiveColor;
            switch (repeatMode) {
                case OFF:
                    repeatIcon =
                            Audio623166.this.getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp);
                    indicatorColor = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIcon =
                            Audio623166.this.getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp);
                    indicatorColor = this.accentColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon =
                            Audio623166.this.getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(repeatIcon);
                    imageView.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicatorColor = this.accentColor;
                    break;
                default:
                    repeatIcon =
                            Audio623166.this.getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp);
                    indicatorColor = this.inactiveColor;
            }

            imageView.setImageDrawable(repeatIcon);

            imageView.setColorFilter(indicatorColor,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Does nothing until the time label has been found; otherwise it stops the timer and leaves
     * the label visible.
     */
    private void stopBlinkingStatus() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A background color of -1 keeps the current control background; the icon color is passed on,
     * with -1 meaning derive it from the theme.
     */
    @Override
    protected final void applyColors(int bgItemColor, int iconColor) {
        if (bgItemColor != -1) {
            this.controlsBackgroundColor = bgItemColor;

            LinearLayout musicControls = (LinearLayout) this
                    .findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(this.controlsBackgroundColor);
            }
        }

        this.applyThemeColors(iconColor);
    }

    /**
     * With -1 the accent is the contrast color of the toolbar theme's color; otherwise the given
     * color is used. The inactive color is then a blend of that theme color with the accent, so it
     * must be computed after the accent, and it equals the accent when no toolbar theme resolves.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                int primaryDark =
                        ThemeUtils.getThemeColor(this, theme);

                this.accentColor = ThemeUtils.getContrastColor(primaryDark);
            }
        } else {
            this.accentColor = color;
        }

        this.inactiveColor = this.accentColor;

        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            int primaryDark =
                    ThemeUtils.getThemeColor(this, theme);
            this.inactiveColor =
                    ThemeUtils.blendColors(primaryDark, this.accentColor);
        }

        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor,
                    PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this
                .findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        textView = (TextView) this
                .findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        imageView = (ImageView) this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor,
                    PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor,
                    PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat indicators start in the inactive tint; updateShuffleIcon and
        // updateRepeatIcon switch them to the accent when a mode is on.
        imageView = (ImageView) this
                .findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this
                .findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }

}
