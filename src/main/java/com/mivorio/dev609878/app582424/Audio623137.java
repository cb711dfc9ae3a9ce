/*
 * Shows a list of audio tracks above a player bar and passes play, pause, seek, download and
 * ringtone requests on to background services. The track list is either built straight from
 * resource arrays or, when expandable, loaded or expanded by Audio623137_PlaylistManager, which
 * answers with local broadcasts that replace the playlist field and hand it to the bound
 * AudioService. onStart binds AudioService and AudioCacheService and registers four local
 * receivers, and onStop unbinds and unregisters them, so the service fields and receivers exist
 * mainly between those two calls. Playback state, position and now-playing text arrive as
 * AudioService broadcasts, which are ignored unless the service is playing this screen's playlist.
 * Track info takes two dialogs: a progress dialog starts an async task, and the task's result
 * fills the info fields that the track info dialog shows and that the saved-state bundle carries
 * across a rotation.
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
import android.content.res.Resources;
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
 * Registered in onCreate as the click listener for the player bar buttons, and passed to the
 * PlaylistAdapter as its listener for row context menus and track taps. The services, the playlist
 * and the cached views are all shared through the fields below, so callbacks that arrive at
 * different times in the lifecycle see one common state.
 */
public class Audio623137 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.PlaylistAdapterCallback
{
    /* Constants */
    static protected final int SETTINGS_PERMISSION   = 50;

    /**
     * Returned by getActivityType.
     */
    protected static final String FOR_ACTIVITY_PREFIX      = "Audio";
    /**
     * File name the playlist manager uses for load, save and expand requests, and that
     * createLoadIntent receives for the reload intent attached to a download-and-play request.
     */
    protected static final String PLAYLIST_FILENAME        = "Audio623137_playlist.json";

    /**
     * Dialog ids for showDialog. DIALOG_GETTING_INFO is the progress dialog, and its
     * onPrepareDialog starts the info fetch. DIALOG_TRACK_INFO shows the result from the info
     * fields.
     */
    private static final int DIALOG_TRACK_INFO             = 2;
    private static final int DIALOG_GETTING_INFO           = 3;

    /* Track Info Dialog cache */
    int infoScrollY;
    /**
     * The info fields hold the text of the track info dialog. They are filled by the tag callback
     * in onPrepareDialog or by setShoutcastInfo, read by onPrepareDialog, and written to and read
     * back from the bundle so that the dialog text comes back after a configuration change. A null
     * or empty value hides that section of the dialog.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    /**
     * Multi-line stream status text built by setShoutcastInfo. It is set to empty for file tracks,
     * which hides the stream section.
     */
    String infoShoutcast;
    String infoDescription;

    /* Members */
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched. The context menu sets it before showing the progress
     * dialog, and it is cleared when the task finishes, fails or is cancelled. While it is set,
     * onSaveInstanceState stores it, and onCreate treats it as a dialog being restored.
     */
    AudioItem pendingItem;
    /**
     * Last text passed to setTitleText. It is kept even when the title view can't be found, and
     * several methods compare it with the no_track string to decide whether the title may be
     * overwritten or cleared.
     */
    private String statusText;
    /**
     * Uri that isNewHtml compares against. A live stream whose uri equals it skips the stream info
     * task and shows empty stream info. Because the field is volatile, a write from another thread
     * is visible to the main thread that reads it.
     */
    volatile String lastBadHtml;
    /**
     * Info task that is running, if any. Shoutcast, asset and stream tasks are all stored here, so
     * that cancelling the progress dialog or destroying the activity can stop whichever one is
     * running.
     */
    TrackInfoTask infoTask;
    /**
     * Each receiver is null while it is not registered. onStart creates and registers it only when
     * the field is null, and onStop unregisters it and sets it back to null, so no receiver is
     * registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True when the track list comes from the playlist manager rather than from fixed arrays.
     * onStop saves the playlist only in that case, and onRestart reloads it only in that case. It
     * is kept in the bundle because onCreate does not recompute it when the manager is busy and
     * saved state exists.
     */
    private boolean playlistExpandable;
    /**
     * When true, setupList or the service connection starts track 0 if the service is stopped, or
     * is paused on a different playlist. Both places clear it afterwards.
     */
    private boolean pendingRefresh;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean instanceRetained;
    /**
     * Set when the refresh animation was requested before the refresh menu item existed.
     * onCreateOptionsMenu starts the animation once it finds the item. It is saved in the bundle
     * so that a rotation during an expansion keeps the animation going.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh item. It is true for expandable lists, because
     * only those can be expanded again.
     */
    private boolean needRefreshAction;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager broadcastManager;
    /**
     * Passed to MenuActionHandler.getTitle to get the fallback share text when no track text is
     * available.
     */
    int activityIndex = -1;
    /**
     * The ringtone request that is waiting for a permission or settings result: the menu group (1
     * to 3) and the list position. -1 in both means nothing is pending. Each way the request can
     * end resets them.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * This screen's track list. Manager broadcasts replace it as a whole. onServiceConnected swaps
     * in the service's own instance when isSamePlaylist matches, after which both refer to one
     * object.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PendingTask pendingTask;
    /**
     * A single reused Toast, so that a quick series of mode messages replaces the text on screen
     * instead of queuing several toasts.
     */
    private Toast toast = null;
    /**
     * Starting values only. applyThemeColor in onCreate overwrites both colours before any icon is
     * tinted.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Last primary colour that applyColors painted behind the player bar.
     */
    private int tintColor;
    /* Audio controls */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so that onStart does not start a second bind before
     * onServiceConnected sets serviceBound. onStop clears both flags after unbinding.
     */
    private boolean bindPending = false;
    /**
     * True between the cache service connecting and onStop or a disconnect. onStart binds again
     * only when it is false.
     */
    private boolean cacheBound;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    /**
     * Service object taken from the binder in onServiceConnected. It stays null until the first
     * connection, and onDestroy sets it back to null, so most uses check it first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Looked up again on each updateControls call and cleared in onStop, so that it never points
     * at a view from a layout that has been replaced.
     */
    private SeekBar seekBar;
    /**
     * Cached title view. playTrack and onStop set it to null, and updateControls treats a null
     * value as a reason to write the now-playing text again.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll position.
     */
    private View infoView;
    // Feature options
    private boolean ringtoneEnabled = true;
    /**
     * Together with ringtoneEnabled, these decide which entries onCreateItemContextMenu adds, and
     * onContextItemSelected checks them again before acting on a group.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item from the menu.
     */
    private boolean shareMenuEnabled = true;
    // Blink state
    private boolean blinkVisible = false;
    // Async tasks
    private CacheSyncTask cacheTask;
    /**
     * Refresh item in the options menu. It is null until the menu is built and after
     * onCreateOptionsMenu removes it. The refresh animation methods use it to expand or collapse
     * its action view.
     */
    private MenuItem refreshItem;

    // Initial track to play when service is bound
    private int autoPlayIndex = -1;
    private static boolean firstRun = true;
    /**
     * Static, so every instance of this activity shares the same AdGate. shouldShowAds asks it.
     */
    private static AdGate adGate = new AdGate();
    /**
     * Created with the activity on the main thread, so the runnables posted to it run on the UI
     * thread after the current callback has returned.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Display rotation at the time the activity was created.
     */
    private int lastRotation = -1;


    /**
     * Sets up the player bar, the list and the restored dialog and title state, and then gets a
     * playlist: it builds one directly, asks the manager to load one, or waits for a manager that
     * is already busy. Binding the services and registering the receivers happen later, in
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio623137_activity_title);

        // The player bar comes from a ViewStub. setInflatedId(View.NO_ID) leaves the inflated root
        // with the id from its own layout, and applyColors later finds the bar under
        // R.id.music_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if it is not already cached. setPlayControlsVisible uses
        // the same lazy lookup for play and pause.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that adapter changes do not change the list's own
        // size, so a notifyDataSetChanged does not have to lay out the surrounding views again.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when a track info dialog was showing or being prepared
        boolean restoringInfo;

        if (savedInstanceState != null)
        {
            // restoringInfo becomes true when the info dialog was showing or a fetch was in
            // progress. Later it selects a maximum age of 0 for the playlist load.
            restoringInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null)
            {
                restoringInfo = true;
            }

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Writing the saved text back to the title right away keeps the bar from going blank
            // between recreation and the next service broadcast.
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
            {
                setTitleText(statusText);
            }

            // The refresh state is restored so that onCreateOptionsMenu can start an animation
            // that was running before the rotation.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringInfo = false;
        }

        Intent intent = getIntent();

        // The autoplay extra is read only on a fresh start. After a rotation the bundle is
        // present, so the same intent does not start playback a second time.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // A fresh instance never starts with a pending refresh. Only setupList and
        // onServiceConnected act on the flag.
        pendingRefresh = false;

        // The manager is not loading or expanding. An expandable track list is loaded from the saved
        // file and only expanded if that fails, see PLAYLIST_NOT_LOADED. A fixed list is built
        // straight from the resource arrays.
        if (!Audio623137_PlaylistManager.isLoadingOrExpanding(this))
        {
            // The arrays decide whether the list is expandable, and they are checked again on
            // every creation when the manager is idle.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio623137_track_types,
                    R.array.Audio623137_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Example: on a fresh start both flags are false, so the manager accepts a saved
                // file up to 86400000 ms (24 hours) old. After a rotation with the info dialog
                // open, showingTrackInfo is true and the maximum age passed is 0.
                // needRefreshAction keeps the refresh item in the menu.
                loadPlaylist(!showingTrackInfo && !restoringInfo ? 86400000L : 0L);
            }
            else
            {
                // A fixed list is built synchronously, with the shuffle and repeat modes taken
                // from preferences, and setupList attaches it to the adapter straight away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio623137/playlist_582424_609878_623137";
                Playlist.PlaylistExpander builder = expander.addTracks(this, R.array.Audio623137_track_files,
                        R.array.Audio623137_track_titles,
                        R.array.Audio623137_track_descriptions,
                        R.array.Audio623137_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                setupList();
            }
        }
        else
        {
            // The manager is busy, so the playlist field stays null here and is filled later by
            // the PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast. The expandable flag is
            // recomputed only without a bundle, since the bundle already restored it.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio623137_track_types, R.array.Audio623137_track_files);
            }

            // If the options menu does not exist yet, startRefreshAnimation only sets
            // progressPending, and onCreateOptionsMenu starts the animation later.
            if (Audio623137_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // getDefaultDisplay can return null, so the rotation is read only when a display exists.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (defaultDisplay != null)
        {
            lastRotation = defaultDisplay.getRotation();
        }

        // -1 is Color.WHITE (0xFFFFFFFF), so this call takes the theme branch of applyThemeColor
        // and derives the control colours from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Managed dialogs: the framework calls this once per id and caches the dialog, and then calls
     * onPrepareDialog before each showDialog. removeDialog throws the cached copy away so that the
     * next request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch(id)
        {
            case DIALOG_TRACK_INFO:
                /*
                 * Track info dialog
                 */
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo. Once the dialog is closed,
                // onSaveInstanceState stores false and the dialog is not reopened after a
                // rotation.
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_INFO:
                /*
                 * Progress dialog
                 */
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running task and clears pendingItem, so
                // the tag callback does not later open the info dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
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
     * Fills the track info dialog from the info fields, or for the progress dialog starts the task
     * that matches the pending item's type. Each info section (heading, divider line and text) is
     * shown only when its field is non-empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // The info dialog is filled only while showingTrackInfo is set. A dialog prepared at any
        // other time keeps the views from its last fill.
        if (id == DIALOG_TRACK_INFO && showingTrackInfo && infoView != null)
        {
            TextView tv = (TextView) infoView.findViewById(R.id.title_text);

            if (tv != null)
            {
                // An empty or missing title falls back to the track_has_no_title string instead of
                // hiding the line, so the dialog never shows without a title.
                tv.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle :
                        getString(R.string.track_has_no_title));
            }

            View artistHeading = infoView.findViewById(R.id.artist_heading);
            View artistLine = infoView.findViewById(R.id.artist_line);
            tv = (TextView) infoView.findViewById(R.id.artist_text);

            // Example: infoArtist "X" makes the artist heading, line and text visible with "X",
            // while an empty infoArtist hides all three. The album, year, stream and description
            // sections below follow the same pattern.
            if (infoArtist != null && infoArtist.length() > 0)
            {
                if (artistHeading != null)
                {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null)
                {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (tv != null)
                {
                    tv.setText(infoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (artistHeading != null)
                {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null)
                {
                    artistLine.setVisibility(View.GONE);
                }
                if (tv != null)
                {
                    tv.setVisibility(View.GONE);
                }
            }

            View albumHeading = infoView.findViewById(R.id.album_heading);
            View albumLine = infoView.findViewById(R.id.album_line);
            tv = (TextView) infoView.findViewById(R.id.album_text);

            if (infoAlbum != null && infoAlbum.length() > 0)
            {
                if (albumHeading != null)
                {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null)
                {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (tv != null)
                {
                    tv.setText(infoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (albumHeading != null)
                {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null)
                {
                    albumLine.setVisibility(View.GONE);
                }
                if (tv != null)
                {
                    tv.setVisibility(View.GONE);
                }
            }

            View yearHeading = infoView.findViewById(R.id.year_heading);
            View yearLine = infoView.findViewById(R.id.year_line);
            tv = (TextView) infoView.findViewById(R.id.year_text);

            if (infoYear != null && infoYear.length() > 0)
            {
                if (yearHeading != null)
                {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null)
                {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (tv != null)
                {
                    tv.setText(infoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (yearHeading != null)
                {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null)
                {
                    yearLine.setVisibility(View.GONE);
                }
                if (tv != null)
                {
                    tv.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
            tv = (TextView) infoView.findViewById(R.id.shoutcast_text);

            if (infoShoutcast != null && infoShoutcast.length() > 0)
            {
                if (shoutcastHeading != null)
                {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null)
                {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (tv != null)
                {
                    tv.setText(infoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (shoutcastHeading != null)
                {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null)
                {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (tv != null)
                {
                    tv.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = infoView.findViewById(R.id.description_heading);
            View descriptionLine = infoView.findViewById(R.id.description_line);
            tv = (TextView) infoView.findViewById(R.id.description_text);

            if (infoDescription != null && infoDescription.length() > 0)
            {
                if (descriptionHeading != null)
                {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null)
                {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (tv != null)
                {
                    tv.setText(infoDescription);
                    tv.setVisibility(View.VISIBLE);
                    /*
                     * The Scroll View isn't ready yet, so post the
                     * scroll position change to happen later
                     */
                    final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);

                    if (scrollView != null)
                    {
                        // infoScrollY is the position restored from the bundle, or 0 for a dialog
                        // filled by a new fetch.
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, infoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (descriptionHeading != null)
                {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null)
                {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (tv != null)
                {
                    tv.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_INFO)
        {
            /*
             * Check for pending items to get info
             */
            AudioItem item = pendingItem;

            // With no pending item, the request was cancelled or already handled, and the code
            // below only schedules the error runnable.
            if (item != null)
            {
                // Live stream
                if (item.type.isLiveStream())
                {
                    // A live stream whose uri matches lastBadHtml skips the network task and goes
                    // straight to showTrackInfo with empty stream info. A null uri also skips it,
                    // because isNewHtml returns false for null.
                    if (isNewHtml(item.uri))
                    {
                        // The item is kept in pendingItem for the whole fetch, so a rotation
                        // during the fetch saves it to the bundle.
                        pendingItem = item;

                        ShoutcastInfoTask.LoadListener callback = new Audio623137ShoutcastLoadListener(this, item);

                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(callback);

                        infoTask = shoutcastTask;
                        // The task receives the stream uri, and its listener reports back through
                        // showTrackInfo.
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }

                    // showTrackInfo removes this progress dialog in a posted runnable, because it
                    // can't be removed while it is still being prepared.
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                pendingItem = item;

                // Callback for file and asset tracks. Every path through it clears infoTask and
                // pendingItem. onError is handled like a result with no tags, and onCancelled
                // closes the request without opening the info dialog.
                TrackInfoListener callback = new TrackInfoListener()
                {
                    @Override
                    public void onTrackInfo(TrackInfo tags)
                    {
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GETTING_INFO);

                        // Each tag replaces the item's own value only when it is non-empty.
                        // Example: tags with title "" and artist "X" give the item's title and the
                        // artist "X". With null tags, all four values come from the item.
                        infoTitle = (tags != null && tags.title != null && tags.title.length() > 0)
                                ? tags.title : item.title;
                        infoArtist = (tags != null && tags.artist != null && tags.artist.length() > 0)
                                ? tags.artist : item.artist;
                        infoAlbum = (tags != null && tags.album != null && tags.album.length() > 0)
                                ? tags.album : item.album;
                        infoYear = (tags != null && tags.year != null && tags.year.length() > 0)
                                ? tags.year : item.year;
                        // Files have no stream section, so it is set to empty, which hides it.
                        infoShoutcast = "";
                        infoDescription = item.description;
                        infoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }

                    public void onCancelled()
                    {
                        infoTask = null;
                        pendingItem = null;
                    }

                    public void onError()
                    {
                        onTrackInfo(null);
                    }
                };

                // Assets are read through a file descriptor, so the path is resolved against the
                // playlist folder. Example: folder "music" and uri "a.mp3" give "music/a.mp3". An
                // empty or null folder leaves the uri unchanged.
                if (item.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);

                    infoTask = assetTask;

                    try
                    {
                        final String FILE_SEP = "/";
                        String uri = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        String name = (folder != null && !"".equals(folder)) ? folder + FILE_SEP + uri : uri;

                        // openFd throws IOException when the asset can't be opened as a file
                        // descriptor, for example when it is missing. That case takes the catch
                        // path below.
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(name)});
                    }
                    catch (IOException e)
                    {
                        // The task never started, so its state is cleared here by hand before
                        // falling back to the item's own text.
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;

                        // The removal is posted instead of called here, so it runs after the
                        // current showDialog call has returned; the item's own text is shown.
                        if (mainHandler != null)
                        {
                            mainHandler.post(new Audio623137ShowTrackInfoRunnable(this, item));
                        }
                    }
                    return;
                }

                // Any other track is read from its uri by a stream task that reports through the
                // same callback.
                StreamInfoTask streamTask = new StreamInfoTask(callback);
                infoTask = streamTask;
                streamTask.execute(new String[]{item.uri});
                return;
            }

            // Nothing is left to fetch, for example because the request was cancelled. The
            // progress dialog is removed once this call returns, with the "unable to get track
            // info" toast.
            if (mainHandler != null)
            {
                mainHandler.post(new Audio623137TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Broadcast receivers
     */

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles the manager's result broadcasts. The action strings here must match those in the
         * onStart filter and those the manager sends, or the broadcast is never handled.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev609878.app582424.Audio623137.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the field is replaced. It is true when the service has no
                // playlist or is playing the old one. After the replacement, the same check would
                // compare against the new list.
                boolean isPlaying = false;

                if (audioService != null)
                {
                    isPlaying = (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist));
                }

                // Hold onto the current values
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Read before the replacement, so that the loaded list takes the modes in effect
                // now rather than the ones stored with the file.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Now get the loaded playlist
                Playlist tracks = Audio623137_PlaylistManager.getCurrentPlaylist();

                // A null result leaves the current list and controls untouched.
                if (tracks != null)
                {
                    playlist = tracks;

                    // Update with the current state
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The new list goes to the service first, so that setupList, which may
                    // autoplay, finds the service already holding it.
                    syncServicePlaylist(playlist);

                    setupList();

                    // Update the icons in the player controls
                    updateModeIcons();

                    // Save to disk, with the new info on repeat/shuffle mode
                    savePlaylist();

                    // When the service was on this playlist, it receives the new instance and
                    // restarts from position 0.
                    if (isPlaying)
                    {
                        if (audioService != null)
                        {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                        }
                    }

                    updateControls();

                    // A service paused on this list makes the current time blink again, because
                    // the views were just rebuilt.
                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            startBlink();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev609878.app582424.Audio623137.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The saved file could not be used, so the list is rebuilt from the resource
                // arrays. expandPlaylist starts the refresh animation, and the animation runs
                // until an EXPANDED or ERROR_EXPANDING broadcast stops it.
                expandPlaylist();
            }
            else if ("com.mivorio.dev609878.app582424.Audio623137.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as PLAYLIST_LOADED, except for savePlaylist, because the EXPAND
                // request was sent with SAVE_AFTER_EXPANDING set.
                boolean isPlaying = false;

                if (audioService != null)
                {
                    isPlaying = (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist));
                }

                // Hold onto the current values
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Now get the newly-expanded playlist
                Playlist tracks = Audio623137_PlaylistManager.getCurrentPlaylist();

                if (tracks != null)
                {
                    playlist = tracks;

                    // Update with the current state
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    setupList();

                    // Update the icons in the player controls
                    updateModeIcons();

                    if (isPlaying)
                    {
                        if (audioService != null)
                        {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                        }
                    }
                }

                // Stopped even when no list came back, so a failed expansion does not leave the
                // animation running.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev609878.app582424.Audio623137.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do after a save
            }
            else if ("com.mivorio.dev609878.app582424.Audio623137.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status travels as an enum constant's name.
                String statusString = intent.getStringExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING changes anything here, by
                    // ending the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's result actions. Neither action changes
     * anything on this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev609878.app582424.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Nothing to report
            }
            else if ("com.mivorio.dev609878.app582424.SetRingtoneService.ERROR".equals(action))
            {
                // Nothing to report
            }
        }
    }

    /**
     * Checks the cache state of every track in the playlist
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by AudioCacheServiceReceiver before execute. doInBackground reads the owner's
         * playlist and services from the background thread through it.
         */
        Audio623137 owner;

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Brings the cache service's entries in line with the files on disk and with the player.
         * It returns true when any entry changed, so that onPostExecute redraws the rows. With a
         * bound audio service it also sets the playing, streaming or paused state of the current
         * track. Without one it only marks and unmarks downloaded files.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean updated = false;

            Playlist playlist = owner.playlist;
            if (playlist != null &&
                    this.owner.cacheService != null)
            {
                // Both policies are read once per run and apply to every track in the loop.
                boolean saveCacheItem = CachePolicy.isCacheEnabled();
                boolean saveQueuedItem = CachePolicy.isDownloadAllowed();

                if (owner.audioService != null)
                {
                    // isPlaying means the service's list is this one. theItem is then the
                    // service's current track, and otherwise an empty item that the tracks are
                    // compared against.
                    boolean isPlaying = playlist.isSamePlaylist(owner.audioService.getPlaylist());

                    final AudioItem theItem = (isPlaying) ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();

                    // The loop checks isCancelled before each track, so a newer cache broadcast
                    // stops this pass early.
                    for (int i = 0 ; i < count && !isCancelled() ; i++)
                    {
                        final AudioItem track = playlist.getItem(i);

                        if (track != null)
                        {
                            final String uri = track.uri;
                            final boolean isCurrent = track.isSameAs(theItem);

                            if (this.owner.cacheService.containsItem(uri))
                            {
                                CacheItem item = this.owner.cacheService.getItem(uri);

                                // A marked entry is unmarked when caching is off or its file no
                                // longer exists.
                                if (item.marked)
                                {
                                    // Cached file is missing
                                    if (!(saveCacheItem && owner.isCachedFileValid(item.fileName)))
                                    {
                                        this.owner.cacheService.setMarked(uri, false);
                                        updated = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A finished download is marked when caching is on and its
                                    // file exists, and is otherwise reset to NONE. Either way the
                                    // entry changed.
                                    if (saveCacheItem && owner.isCachedFileValid(item.fileName))
                                    {
                                        this.owner.cacheService.setMarked(uri, true);
                                    }
                                    else
                                    {
                                        this.owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                // state is read from the item fetched above.
                                CacheItem.CacheState state = item.state;

                                // When downloads are allowed, a queued entry is handed to the
                                // downloader again, but only for a downloadable track that is not
                                // a live stream.
                                if (saveQueuedItem && state == CacheItem.CacheState.QUEUED)
                                {
                                    // Queue the file for download
                                    if (track.isDownloadable() && !track.type.isLiveStream())
                                    {
                                        this.owner.cacheService.download(track.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                        (!isPlaying || !isCurrent))
                                {
                                    // Example: track B still says PLAYING while the service has
                                    // moved on to track C. B is not current, so it becomes
                                    // STOPPED.
                                    this.owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current track takes its state from the live player: STREAMING or
                            // PLAYING while it plays, PAUSED while paused, and unchanged
                            // otherwise.
                            if (isPlaying && isCurrent)
                            {
                                if (this.owner.audioService.isPlaying())
                                {
                                    if (this.owner.audioService.isStreaming())
                                    {
                                        this.owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        this.owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                }
                                else if (this.owner.audioService.isPaused())
                                {
                                    this.owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a player, only the marked and downloaded checks run. Each continue
                    // skips the updated flag for entries that need no change. Example: a marked
                    // entry whose file exists is left alone and does not set the flag.
                    int count = playlist.size();

                    for (int i = 0 ; i < count && !isCancelled() ; i++)
                    {
                        final AudioItem trackDesc = playlist.getItem(i);

                        if (trackDesc != null)
                        {
                            final String uri = trackDesc.uri;

                            if (this.owner.cacheService.containsItem(uri))
                            {
                                CacheItem item = this.owner.cacheService.getItem(uri);

                                if (item.marked)
                                {
                                    if (saveCacheItem && owner.isCachedFileValid(item.fileName))
                                    {
                                        continue;
                                    }
                                    this.owner.cacheService.setMarked(uri, false);
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (saveCacheItem && owner.isCachedFileValid(item.fileName))
                                    {
                                        this.owner.cacheService.setMarked(uri, true);
                                    }
                                    else
                                    {
                                        this.owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                else
                                {
                                    continue;
                                }
                            }
                            else
                            {
                                continue;
                            }

                            updated = true;
                        }
                    }
                }
            }
            else if (this.owner.playlist != null)
            {
                AudioCacheService service = this.owner.cacheService;
            }

            // Return if any changes were made
            return Boolean.valueOf(updated);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Rows are redrawn only when this task was not cancelled and something changed, which
            // avoids a redraw for every cache broadcast.
            boolean reset = ((Boolean) result).booleanValue();

            if (!isCancelled() && reset && owner.recyclerView != null)
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives AudioService broadcasts. Each one, whatever its action, is ignored unless the
     * service is playing this screen's playlist, which also covers a null audioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.mivorio.dev609878.app582424.broadcast.STATE_CHANGED".equals(action))
            {
                String playerState = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.STATE");
                intent.getIntExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
                // valueOf throws for a null or unknown state name.
                switch (AudioService.PlaybackState.valueOf(playerState))
                {
                    // Example: after a stop, a title of "Song A" is cleared to "", while a title
                    // that already reads no_track is kept.
                    case Stopped:
                        resetProgress();
                        setPlayControlsVisible(false);
                        stopBlink();

                        // Clear the title unless it already shows that there is no track
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTitleText("");
                        }
                        break;

                    // updateControls reads the duration and position and restarts the
                    // once-a-second progress updater.
                    case Playing:
                        updateControls();
                        setPlayControlsVisible(true);
                        stopBlink();
                        break;

                    // A track that is loading shows its now-playing text and a zeroed position
                    // before any progress arrives.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        setPlayControlsVisible(true);
                        stopBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Paused shows the play button and makes the current time blink until the next
                    // state change.
                    case Paused:
                        setPlayControlsVisible(false);
                        startBlink();
                        break;

                    default:
                        break;
                }

                // Rows show per-track playback state, so each state change redraws them.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev609878.app582424.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position goes straight into the seek bar, whose maximum updateControls
                    // sets from getDuration, so both must use the same unit.
                    int secs = intent.getIntExtra("com.mivorio.dev609878.app582424.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(secs);
                    setCurrentTimeText(TimeFormatter.format(secs));
                }

            }
            else if ("com.mivorio.dev609878.app582424.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.NOW_PLAYING_TEXT");
                String trackName;

                // Example: empty text shows no_track. Text "Song A" arriving while the service is
                // stopped and the title is not no_track gives an empty title, which matches the
                // blank title the Stopped case leaves.
                if (text == null || text.length() == 0)
                {
                    trackName = getString(R.string.no_track);
                }
                else
                {
                    trackName = text;

                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            trackName = "";
                        }
                    }
                }

                setTitleText(trackName);

            }
            else if ("com.mivorio.dev609878.app582424.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to update
            }
            else if ("com.mivorio.dev609878.app582424.broadcast.ERROR".equals(action))
            {
                // A service error replaces the title until the next now-playing or state
                // broadcast.
                String text = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.ERROR_MESSAGE");

                if (text != null)
                {
                    setTitleText(text);
                }
            }
        }
    }

    /**
     * Receives every cache broadcast in the onStart filter, whatever its action, and answers each
     * one with a full sync pass.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The previous pass is cancelled first, so at most one sync task writes to the cache
            // service at a time from this activity.
            if (cacheTask != null)
            {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Audio623137.this;
            cacheTask.execute();
        }

    }

    /*
     * Private Methods
     */
    // Returns whether the cached file with this name exists
    private boolean isCachedFileValid(String fileName)
    {
        // False when the cache service is not bound or the name is null or empty. Otherwise the
        // cache service resolves the name to a path, and the file must exist there.
        boolean valid = (cacheService != null &&
                fileName != null &&
                fileName.length() > 0 &&
                (new File(cacheService.getFilePath(fileName))).exists());
        return valid;
    }

    /**
     * The ringtone flow needs external storage and checks it before anything else.
     */
    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    /**
     * Returns "audio_event".
     */
    private static String eventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A missing TelephonyManager counts as having a phone. Only a device that reports
     * PHONE_TYPE_NONE counts as having none.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        boolean hasTelephony = true;
        if (phoneManager != null)
        {
            int phoneType = phoneManager.getPhoneType();
            hasTelephony = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }

        return hasTelephony;
    }

    /**
     * Before API 23 (M), WRITE_SETTINGS is granted at install time, so the answer is true. From M
     * onward, Settings.System.canWrite reports whether the user allowed it on the system screen.
     */
    private boolean canWriteSettings()
    {
        boolean allowed = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            allowed = Settings.System.canWrite(this);
        }

        return allowed;
    }

    /**
     * type is a RingtoneManager sound type, as getSoundTypeName takes. Any other value throws from
     * getSoundTypeName when a message needs the name. The item is handed to SetRingtoneService
     * together with the playlist folder, so that it can find asset files.
     */
    private void setRingtoneOrSound(int position, int type)
    {
        // Checked first, so a missing storage card produces its own message before the playlist or
        // the track is looked at.
        boolean mounted = isExternalStorageMounted();

        if (mounted)
        {
            if (playlist != null)
            {
                AudioItem selectedItem = null;

                if (playlist.isValidIndex(position))
                {
                    selectedItem = playlist.getItem(position);
                }

                if (selectedItem != null)
                {
                    // A live stream can't become a sound file, so it is refused with a message
                    // that names the requested sound type.
                    if (selectedItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE)
                    {
                        // Setting a ringtone needs telephony, while notification and alarm sounds
                        // are allowed on any device. The service reports back with the
                        // RINGTONE_SET or ERROR broadcast.
                        Intent svc = new Intent(this, SetRingtoneService.class);

                        svc.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        // The item travels as a parcelable extra, so later changes to the playlist
                        // do not affect the request.
                        svc.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

                        svc.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(svc);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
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
        else
        {
            // getSoundTypeName runs here as well, so a type that is not a RingtoneManager type
            // throws even on this path.
            String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * type is the menu group: 1 for ringtone, 2 for notification, 3 for alarm. It doubles as the
     * permission request code, so onRequestPermissionsResult can tell the three apart. Group 3
     * becomes TYPE_ALARM when passed on, because getSoundTypeName only accepts the RingtoneManager
     * types.
     */
    private void requestStoragePermission(final int type, final int selectedIndex)
    {
        // Remembered because the answer arrives later, in onRequestPermissionsResult or in the
        // rationale dialog's listener.
        pendingPermissionType = type;
        pendingTrackIndex = selectedIndex;

        // When the permission is already granted, the request is carried out at once in the else
        // branch below.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // When Android asks for an explanation first, the request is sent only after the user
            // confirms it. The request code is read from pendingPermissionType when OK is pressed.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int button)
                    {
                        switch (button)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                //Prompt the user once explanation has been shown
                                ActivityCompat.requestPermissions(
                                        Audio623137.this,
                                        new String[]
                                                {
                                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                        pendingPermissionType);
                                break;

                            // Declining, or pressing any other button, drops the pending request,
                            // so a later permission result can't act on it.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(message, listener, cancelListener);
            }
            else
            {
                // The request code is the menu group, which onRequestPermissionsResult switches on
                // to choose the sound type.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            // Group 3 becomes TYPE_ALARM, and groups 1 and 2 become TYPE_RINGTONE and
            // TYPE_NOTIFICATION. Any other value does nothing, and the pending state is cleared
            // either way.
            switch (type)
            {
                case 1:
                    setRingtoneOrSound(selectedIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneOrSound(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneOrSound(selectedIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the user, through a confirm dialog, to allow changing system settings. OK opens the
     * system screen for this package, and onActivityResult continues with requestStoragePermission
     * once canWriteSettings returns true.
     */
    private void requestSettingsPermission(final int requestCode, int selectedIndex)
    {
        pendingPermissionType = requestCode;
        pendingTrackIndex = selectedIndex;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int button)
            {
                switch (button)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        //Prompt the user once explanation has been shown
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri opens this app's own entry on the settings screen, so
                        // the name must match the application id.
                        intent.setData(Uri.parse("package:com.mivorio.dev609878.app582424"));
                        startActivityForResult(intent, SETTINGS_PERMISSION);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;

                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Empty or null text is ignored. The single Toast is created lazily on first use and then only
     * has its text replaced.
     */
    private void showToast(final String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Maps a RingtoneManager sound type to its display name. Any other value throws
     * IllegalArgumentException. This includes 3, which is a menu group and not a sound type.
     */
    private String getSoundTypeName(int type)
    {
        // The constants are compared directly, so a menu group passed in by mistake reaches the
        // default branch and throws instead of showing a wrong name.
        int resId;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        String name = getString(resId);
        return name;
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it records the
     * request in progressPending, and onCreateOptionsMenu carries it out.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    /**
     * Clears the deferred request as well, so a menu built later does not start an animation that
     * has already ended.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Only the file name travels in the intent. The list itself is handed over through
     * setCurrentPlaylist before startService, so the manager finds it when it runs.
     */
    private void savePlaylist()
    {
        Intent managerIntent = new Intent(
                "com.mivorio.dev609878.app582424.Audio623137.PlaylistManager.action.SAVE",
                null,
                this,
                Audio623137_PlaylistManager.class);

        managerIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio623137_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
    }

    /**
     * Sends the manager an empty playlist shell that carries this list's id, modes and owner
     * class, together with the resource array ids it should fill the shell from.
     * SAVE_AFTER_EXPANDING makes the manager write the file itself, and the result comes back as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        Intent managerIntent = new Intent(
                "com.mivorio.dev609878.app582424.Audio623137.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio623137_PlaylistManager.class);

        // Unlike onCreate, no tracks are added here, because the manager builds them from the
        // array ids passed below.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio623137/playlist_582424_609878_623137";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio623137_PlaylistManager.setCurrentPlaylist(expander.build());

        managerIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILES_RES_ID", R.array.Audio623137_track_files);
        managerIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio623137_track_titles);
        managerIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio623137_track_descriptions);
        managerIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio623137_track_types);
        managerIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        managerIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(managerIntent);

        // The animation stays on until the EXPANDED or ERROR_EXPANDING broadcast calls
        // stopRefreshAnimation.
        startRefreshAnimation();
    }

    /**
     * Asks the manager for the saved file named PLAYLIST_FILENAME, subject to maxAgeMillis. The
     * manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent managerIntent = new Intent(
                "com.mivorio.dev609878.app582424.Audio623137.PlaylistManager.action.LOAD",
                null,
                this,
                Audio623137_PlaylistManager.class);

        managerIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        managerIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(managerIntent);
    }

    /**
     * Builds "Title (Artist, Album, Year) uri", skipping empty parts, and wraps it in the
     * listening_to string. Example: title "Song", no artist, album "LP", year "1999" and a url
     * item give "Song (LP, 1999)" followed by a space and the uri. With no title, the uri is used
     * whether or not it is a url.
     */
    private String buildShareText(AudioItem item)
    {
        // Show the shared content as:
        //    Title (Artist, Album, Year) Url
        String text = "";

        if (item != null)
        {
            final String title = item.title;
            if (title != null && title.length() > 0)
            {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                text = title;

                // The commas are placed by nested checks, so that no part starts or ends with a
                // separator.
                if (hasArtist || hasAlbum || hasYear)
                {
                    text += " (";
                    if (hasArtist)
                    {
                        text += artist;
                        if (hasAlbum)
                        {
                            text += ", " + album;
                        }
                        if (hasYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        text += album;
                        if (hasYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        text += year;
                    }
                    text += ")";
                }

                // Only url tracks get their uri appended. A local file's path is left out when a
                // title exists.
                if (item.isUrl())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else
            {
                final String url = item.uri;

                if (url != null && url.length() > 0)
                {
                    text = item.uri;
                }
            }
        }

        // Even an empty text is wrapped, so the result contains at least the listening_to wording.
        String msg = getString(R.string.listening_to, text);
        return msg;
    }

    // Fills the track info fields for a live stream
    private void setShoutcastInfo(AudioItem theItem, ShoutcastInfo shoutcast)
    {
        String text;

        // Metadata is compared by reference with ShoutcastInfo.empty(), which is the value
        // passed after a failure or skip.
        if (shoutcast != null && shoutcast != ShoutcastInfo.empty())
        {
            String newLine = System.getProperty("line.separator");
            // Example: the station title "Radio" and the song "Tune" give "Radio", a blank line,
            // and then "Tune". With no song title, only the station title is used.
            infoTitle = (shoutcast.getSongTitle().length() > 0)
                    ? theItem.title + newLine + newLine + shoutcast.getSongTitle() : theItem.title;
            // A non-zero status shows the stream as online. Artist, album and year are
            // cleared below, so only the stream section and the description appear.
            text = getString((shoutcast.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                    getString(R.string.metadata_current_listeners, shoutcast.currentListeners, shoutcast.uniqueListeners) + newLine +
                    getString(R.string.metadata_peak_listeners, shoutcast.peakListeners) + newLine +
                    getString(R.string.metadata_max_listeners, shoutcast.maxListeners) + newLine +
                    getString(R.string.metadata_bitrate, shoutcast.bitrate);
        }
        else
        {
            infoTitle = theItem.title;
            text = "";
        }

        infoShoutcast = text;
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = theItem.description;
    }

    /**
     * Package-private so that the stream info listener and the posted runnables can report a
     * result. The task state is cleared at once, and the dialog work is posted, so it never runs
     * inside the onPrepareDialog call that may be on the stack.
     */
    void showTrackInfo(final AudioItem theItem, final ShoutcastInfo shoutcast)
    {
        infoTask = null;
        pendingItem = null;

        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed, not just dismissed, so the next info request
                    // builds and prepares a new one.
                    Audio623137.this.removeDialog(DIALOG_GETTING_INFO);

                    setShoutcastInfo(theItem, shoutcast);
                    infoScrollY = 0;

                    showingTrackInfo = true;

                    Audio623137.this.showDialog(DIALOG_TRACK_INFO);

                    Audio623137.this.isNewHtml(theItem.uri);
                }
            });
        }
    }

    // Applies a newly loaded playlist to the audio service, keeping its current track
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Gives the new list to the service. When the service already plays the same playlist, the
        // new list first takes over the service's current index and state. When the service has no
        // list yet, it simply receives this one.
        if (audioService != null && newPlaylist != null)
        {
            Playlist current = audioService.getPlaylist();

            if (current != null)
            {
                // Playlist.prepare() runs before the comparisons below.
                Playlist.prepare();

                // In the shown caller the field already holds newPlaylist, so this asks whether
                // the service's list is identical to the new one. If it is, the index mapping is
                // skipped.
                if (!current.isIdenticalTo(playlist))
                {
                    // A service playing some other playlist is left as it is, without being given
                    // this one.
                    if (!current.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // The old index is kept when its item is still the one the service plays.
                    // Otherwise the service's current item is searched for in the new list, first
                    // as an item and then by uri.
                    int index = current.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null)
                        {
                            // Example: the service plays a track at index 4 of its old list, and
                            // the new list holds the same uri at index 6. indexOf fails on the
                            // changed item, indexOfUri returns 6, and the new list's current index
                            // becomes 6.
                            index = newPlaylist.indexOf(item);

                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes over the live player state, so that rows and controls drawn
                // from it show the same playback state.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Refreshes the seek bar and the current time, and posts itself again every 1000 ms while the
     * service is playing. The chain ends on the first run after playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int secs = audioService.getCurrentPosition();

                    // A position of -1 means there is no position yet. SeekBar clamps the -1
                    // progress to zero, and the time text is set to "0:00".
                    if (secs != -1)
                    {
                        seekBar.setProgress(secs);
                        setCurrentTimeText(TimeFormatter.format(secs));
                    }
                    else
                    {
                        seekBar.setProgress(secs);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Rebuilds the player bar from the service. When this playlist is playing, it sets the
     * duration, position, title, play or pause button and the seek listener. Otherwise it disables
     * the seek bar and shows the no_track state. onStart, the service connection, playTrack and
     * the state broadcasts all call it.
     */
    private void updateControls()
    {
        // Looked up again on each call, because onStop clears the cached seek bar.
        seekBar = (SeekBar) this.findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is rewritten only when the cached view was dropped or the text is
                    // missing or reads no_track, so a title set by an error broadcast stays in
                    // place.
                    if (titleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                    {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    int secs = audioService.getCurrentPosition();
                    if (secs != -1)
                    {
                        seekBar.setProgress(secs);
                        setCurrentTimeText(TimeFormatter.format(secs));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    secs = audioService.getDuration();
                    if (secs != -1)
                    {
                        setTotalTime(TimeFormatter.format(secs));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    // Starts the once-a-second refresh chain of progressUpdater while the track is
                    // playing.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is set on every call. A user drag seeks the service only while it
                // plays this playlist, but the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromuser)
                    {
                        if (fromuser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                            {
                                // Only execute if the audio service matches with this player
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                // The pause button is shown only when the service is playing.
                // setPlayControlsVisible checks the playlist again itself.
                setPlayControlsVisible(audioService.isPlaying());

            }
            else
            {
                // Nothing of this playlist is playing, so disable the seek bar
                seekBar.setEnabled(false);
                // The rows are redrawn as well, so that none of them still shows a playing or
                // paused track.
                seekBar.setProgress(0);
                setPlayControlsVisible(false);
                setCurrentTimeText("0:00");
                setTotalTime("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Attaches the playlist to the list: it creates the adapter on the first call and swaps the
     * playlist on later calls, restores the saved scroll position, and then carries out a pending
     * autoplay or refresh once both the playlist and the service exist.
     */
    private void setupList()
    {
        if (recyclerView == null)
        {
            // Not ready yet
            return;
        }

        // The adapter is created only once. Later calls swap its playlist, which keeps the same
        // adapter on the RecyclerView.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio623137));
        }
        else
        {
            // Update existing adapter
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the first row saved by saveListState, which is 0 when nothing was saved.
        restoreListPosition();

        if (playlist != null && audioService != null)
        {
            // Example: autoPlayIndex 3 with the service stopped plays track 3. With the service
            // paused on this same playlist, nothing plays, so the user's paused track is kept. The
            // index is cleared in both cases.
            if (autoPlayIndex >= 0)
            {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist))
                {
                    // Auto play after new tracks are loaded
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
                pendingRefresh = false;
            }
            else if (pendingRefresh)
            {
                // The same rule as autoplay, but the playback starts with track 0.
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist))
                {
                    // Autoplay after new tracks are loaded
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Starts a track: it sets the playlist index, gives the service the list, and sends the play
     * action together with the index. The service is bound if this activity is not bound yet.
     * Nothing happens when the adapter has no item at that index or no service reference exists.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

        if (item != null && audioService != null)
        {
            // Autoresume is turned off before the play intent is sent.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent onTapIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            onTapIntent.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX", index);

            // startService comes before bindService, so the service keeps running after onStop
            // unbinds it.
            this.startService(onTapIntent);

            // The cached title view is dropped, so that updateControls writes the new track's
            // now-playing text.
            titleView = null;

            // While a bind is already in progress, updateControls is left to onServiceConnected.
            if (!this.serviceBound)
            {
                bindPending = true;
                this.bindService(onTapIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateControls();
            }
        }
    }

    /**
     * Shuffle and repeat modes live in this named file. Unlike getPreferences, which is private to
     * one activity class, any component that opens the same name reads the same values.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev609878.app582424.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's player state and current index. commit writes them synchronously.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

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
     * Reads the row saved by saveListState and scrolls the list to it.
     */
    private void restoreListPosition()
    {
        int index = 0;

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            index = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * True only when both a service reference and a playlist exist and isSamePlaylist matches
     * them. Broadcast handling, the seek bar and the prev and next buttons all use it as their
     * test.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    // Returns whether the uri differs from the last one that failed to give stream info
    private boolean isNewHtml(final String uri)
    {
        // A null uri returns false, so a live stream with no uri never starts a stream info task.
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * The stored preference comes first. getString falls back to SEQUENTIAL, so loadShuffleMode
     * returns a mode whenever the preferences exist, and the playlist, service and default
     * fallbacks apply only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = loadShuffleMode();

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
     * Same order as getShuffleMode, with OFF as the stored default and the final fallback.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = loadRepeatMode();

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

    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            // valueOf throws IllegalArgumentException when the stored name is not a RepeatMode
            // constant.
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }

        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }

        return mode;
    }

    /**
     * Applies a shuffle mode to this list and to the service's list, updates the icon, stores the
     * mode and shows the optional toast. Turning shuffle on reshuffles this list at once.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist tracks = (audioService != null) ? audioService.getPlaylist() : null;

        if (tracks != null)
        {
            tracks.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Shuffle only if the playlist is different
                boolean differentTracks = (playlist != null) ? !tracks.hasSameOrder(playlist) : true;
                // The service's list is shuffled only when its order differs from this list. When
                // both fields refer to one object, it has already been shuffled above, and this
                // check keeps it from being shuffled a second time.
                if (differentTracks)
                {
                    tracks.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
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
     * Passes the mode to the service and to this list, then updates the icon, stores the mode and
     * shows the optional toast.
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

        SharedPreferences prefs = getPrefs();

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
     * Both icons follow getShuffleMode and getRepeatMode, so they show the stored preferences
     * rather than the modes of any one list.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleView = (ImageButton) this.findViewById(R.id.indicator_shuffle);

        if (shuffleView != null)
        {
            Resources resources = getResources();
            int color;

            switch (shuffleMode)
            {
                // SHUFFLE keeps whatever drawable the button already has and changes only the tint
                // to the active colour.
                case SHUFFLE:
                    color = activeColor;
                    break;

                case SEQUENTIAL:
                    shuffleView.setImageDrawable(resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                default:
                    shuffleView.setImageDrawable(resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);

        if (repeatView != null)
        {
            Resources resources = getResources();
            int color;

            // ONE_TRACK uses the repeat-one drawable, and ALL_TRACKS and OFF use the plain repeat
            // drawable. The active or inactive tint set at the end replaces any filter set earlier
            // in the switch.
            switch (repeatMode)
            {
                case ONE_TRACK:
                    repeatView.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                case OFF:
                    repeatView.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                default:
                    repeatView.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The same click listener handles both buttons and tells them apart by the button id it
     * receives.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener clickListener,
                                   final DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void setPlayControlsVisible(boolean playing)
    {
        // Example: playing true while the service plays another screen's list still shows the play
        // button, because show also requires isPlayingThisPlaylist.
        boolean show = playing && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (show)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (show)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTitleText(String text)
    {
        // The text is stored even when no title view exists, so that onSaveInstanceState and the
        // no_track checks still see it.
        statusText = text;
        if (titleView == null)
        {
            titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Starts the BlinkTimer, whose runnable toggles the current time's visibility.
     */
    private void startBlink()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    /**
     * Stops the blinking and forces the current time visible, so that it never stays hidden in the
     * middle of a blink.
     */
    private void stopBlink()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The group id encodes the action and the item id carries the row position, and
     * onContextItemSelected reads both back. Track info appears only for a non-null item, the
     * ringtone entry only on devices with telephony, and the four download entries only for
     * downloadable tracks.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                // Add the track name
                menu.setHeaderTitle(item.title);

                // Group 6 opens the info flow, which onContextItemSelected starts through the
                // progress dialog.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            if (item != null && item.isDownloadable())
            {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    /**
     * A negative position does nothing. Any other position is passed to playTrack.
     */
    @Override
    public final void onTrackSelected(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrack(position);
        eventName();
        getString(R.string.Audio623137_activity_title);
    }


    /**
     * The activity class names come from a string array resource.
     */
    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * White is treated as "no colour" for the background, so the bar keeps its previous
     * background. The text colour is always passed on, and white text is changed into a
     * theme-derived colour by applyThemeColor.
     */
    @Override
    protected final void applyColors(int primaryColor, int textColor)
    {
        if (primaryColor != Color.WHITE)
        {
            tintColor = primaryColor;

            final LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);

            if (controlsView != null)
            {
                controlsView.setBackgroundColor(tintColor);
            }
        }

        applyThemeColor(textColor);
    }

    private void applyThemeColor(int color)
    {
        // Example: a non-white colour is used as it is. For white, activeColor becomes the
        // contrast colour of the toolbar theme. If no toolbar theme resolves, activeColor keeps
        // its previous value.
        if (color != Color.WHITE)
        {
            activeColor = color;
        }
        else
        {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                color = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, themeId));
                activeColor = color;
            }
        }

        // The inactive colour starts as the active colour and, when a toolbar theme exists,
        // becomes a blend of the toolbar colour and the active colour.
        inactiveColor = activeColor;

        // do the same for inactive color
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            int toolbarColor = ThemeUtils.getThemeColor(this, themeId);
            inactiveColor = ThemeUtils.blendColors(toolbarColor, activeColor);
        }

        // change "control" button colors
        ImageView v = (ImageView) findViewById(R.id.play);
        // Playback buttons and time texts take the active colour. The shuffle and repeat
        // indicators take the inactive one until updateShuffleIcon or updateRepeatIcon sets their
        // real state.
        if (v != null)
        {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.pause);
        if (v != null)
        {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null)
        {
            tv.setTextColor(activeColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
        {
            tv.setTextColor(activeColor);
        }

        v = (ImageView) findViewById(R.id.prev);
        if (v != null)
        {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.next);
        if (v != null)
        {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null)
        {
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null)
        {
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null)
        {
            tv.setTextColor(activeColor);
        }
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio623137_activity_title);
    }

    @Override
    protected final String getActivityType()
    {
        return FOR_ACTIVITY_PREFIX;
    }

    @Override
    protected final boolean shouldShowAds()
    {
        // The AdGate shared by every instance of this activity decides whether ads may show.
        return adGate.isAllowed(this, "none");
    }

    /**
     * Loads a new banner into the same content ad layout that onCreate filled.
     */
    @Override
    public final void refreshAds()
    {
        super.refreshAds();
        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    /**
     * Inflates audio_main as this activity's content.
     */
    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Only the write-settings screen's result is handled here. When the permission was granted,
     * the stored ringtone request continues with the storage permission step, and when it was
     * refused, the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == SETTINGS_PERMISSION)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1)
                {
                    requestStoragePermission(pendingPermissionType, pendingTrackIndex);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the player bar buttons. Play sends this list's current index to the service. Prev
     * and next go to the service only when it is playing this list, and otherwise move the list's
     * own selection. Shuffle toggles between two modes, and repeat cycles through three.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The service always receives this screen's list before play, so play starts
                    // this playlist even when the service was playing another one.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent playbackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist, index 0 is sent.
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playbackIntent.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX", index);
                    playbackIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
                    this.startService(playbackIntent);

                    eventName();
                    getString(R.string.Audio623137_activity_title);
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(pauseIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(stopIntent);
                }
            }
            else if (id == R.id.prev)
            {
                if (this.isPlayingThisPlaylist())
                {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    this.startService(prevIntent);
                }
                else
                {
                    // When this list is not playing, prev only moves the list's own current index,
                    // and the rows are redrawn to show the new selection.
                    if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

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
            }
            else if (id == R.id.next)
            {
                if (this.isPlayingThisPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    this.startService(nextIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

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
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between the two modes. Any mode other than SEQUENTIAL switches back to
                // SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();

                // Repeat mode button cycles from OFF to ONE_TRACK to ALL_TRACKS to OFF
                switch (repeatMode)
                {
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
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        boolean handled = true;

        // The item id is the row position set in onCreateItemContextMenu, and an item with id -1
        // did not come from those row entries, so it goes to the superclass.
        int selectedIndex = menuItem.getItemId();

        if (selectedIndex == -1)
        {
            return super.onContextItemSelected(menuItem);
        }

        AudioItem selectedItem = null;
        int menuId = menuItem.getGroupId();
        switch (menuId)
        {
            // Groups 1 to 3 first make sure that system settings may be written, and then ask for
            // storage. The group number travels on as the request code and the pending type.
            case 1: // Set as ringtone
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(1, selectedIndex);
                    }
                    else
                    {
                        requestSettingsPermission(1, selectedIndex);
                    }
                }
                break;

            case 2: // Set as notification sound
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(2, selectedIndex);
                    }
                    else
                    {
                        requestSettingsPermission(2, selectedIndex);
                    }
                }
                break;

            case 3: // Set as alarm sound
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(3, selectedIndex);
                    }
                    else
                    {
                        requestSettingsPermission(3, selectedIndex);
                    }
                }
                break;

            // The progress dialog starts the fetch, and onPrepareDialog reads pendingItem.
            case 6: // Track info
                if (playlist != null)
                {
                    selectedItem = playlist.getItem(selectedIndex);

                    if (selectedItem != null)
                    {
                        pendingItem = selectedItem;
                        this.showDialog(DIALOG_GETTING_INFO);
                    }
                }
                break;

            // The share text comes from the track's own fields. buildShareText wraps its result in
            // listening_to.
            case 4: // Share track
                if (shareEnabled)
                {
                    Intent intent = null;

                    if (playlist != null)
                    {
                        selectedItem = playlist.getItem(selectedIndex);

                        if (selectedItem != null)
                        {
                            String shareText = buildShareText(selectedItem);

                            if (shareText.length() == 0)
                            {
                                // Use a placeholder
                                String title = MenuActionHandler.getTitle(this, activityIndex);
                                shareText = getString(R.string.listening_to, title);
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");

                            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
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

            // Starts a download that plays the track once it has finished. The play request is
            // packed into a PendingIntent for AudioService, with the index, playlist id, manager
            // prefix, title and a nested reload intent, so that the cache service can start
            // playback without this activity.
            case 11: // Cache track and play it
            {
                if (playlist != null)
                {
                    selectedItem = playlist.getItem(selectedIndex);

                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                    {
                        // Every PendingIntent gets a new request code from IdGenerator. Intents
                        // that differ only in their extras would otherwise map to the same
                        // PendingIntent and take its old extras.
                        int requestId = IdGenerator.next();

                        Playlist tracks = playlist;
                        String trackTitle = selectedItem.title;

                        Intent onTapIntent = new Intent("com.mivorio.dev609878.app582424.audio.action.PLAY", null, this, AudioService.class);
                        onTapIntent.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX", selectedIndex);
                        onTapIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);

                        if (tracks != null)
                        {
                            String playlistId = tracks.id;
                            onTapIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_ID", playlistId);
                        }

                        onTapIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio623137_PlaylistManager.getActionPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty())
                        {
                            onTapIntent.putExtra("com.mivorio.dev609878.app582424.extra.TITLE", trackTitle);
                        }

                        // The nested intent lets the player reload this playlist from its file
                        // before it plays the downloaded track.
                        Intent loadPlaylistIntent = Audio623137_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);

                        onTapIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                        PendingIntent onTap = PendingIntent.getService(this, requestId, onTapIntent, 0);

                        if (onTap != null)
                        {
                            // A bound cache service is called directly. Otherwise the same request
                            // goes out as a DOWNLOAD intent with autoplay, which also starts the
                            // service.
                            if (cacheService != null)
                            {
                                cacheService.startDownload(selectedItem.uri, false, true, onTap);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev609878.app582424.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY_INTENT", onTap);
                                this.startService(intent);
                            }

                            eventName();
                            getString(R.string.Audio623137_activity_title);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

            // The same download without autoplay. Without a bound service, a DOWNLOAD intent with
            // AUTOPLAY false is sent.
            case 12: // Cache track
            {
                if (playlist != null)
                {
                    selectedItem = playlist.getItem(selectedIndex);

                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                    {
                        if (cacheService == null)
                        {
                            Intent intent = new Intent("com.mivorio.dev609878.app582424.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                        else
                        {
                            cacheService.download(selectedItem.uri);
                        }
                    }
                }
            }
            break;

            case 13: // Cancel caching
            {
                // Cancelling works only through a bound cache service, and without one this group
                // does nothing.
                if (playlist != null && cacheService != null)
                {
                    selectedItem = playlist.getItem(selectedIndex);

                    if (selectedItem != null)
                    {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
            }
            break;

            // Groups 14 and 15 both play the track at the chosen position.
            case 14:
            case 15: // Play track
                playTrack(selectedIndex);

                eventName();
                getString(R.string.Audio623137_activity_title);
                break;

            // Pause and stop act only when the service is on this list and the chosen row is the
            // current track, so a menu on another row does not pause the playing track.
            case 16: // Pause track
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17: // Stop track
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // For the current track, the player seeks to 0 and the stored progress is reset. For
            // any other track, only the cache service's stored progress is reset. Rows are redrawn
            // only when one of the two happened.
            case 18: // Rewind track to the start
            {
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(selectedIndex), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(selectedIndex), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            // A bound service deletes the file directly. Otherwise a DELETE intent is sent.
            case 19: // Delete cached file
            {
                if (playlist != null)
                {
                    selectedItem = playlist.getItem(selectedIndex);

                    if (selectedItem != null)
                    {
                        if (cacheService == null)
                        {
                            Intent intent = new Intent("com.mivorio.dev609878.app582424.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", selectedItem.uri);
                            this.startService(intent);
                        }
                        else
                        {
                            cacheService.deleteCachedFile(selectedItem.uri);
                        }
                    }
                }
            }
            break;

            default:
                // unknown group id
                handled = super.onContextItemSelected(menuItem);
                break;
        }

        return handled;
    }

    /**
     * Inflates the menu. The share item is shown as an action, and the refresh item is kept only
     * for expandable lists. When needRefreshAction is false, refreshItem is set to null and the
     * item removed, so the refresh animation calls find no item.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // A refresh animation requested before the menu existed starts here.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressPending)
            {
                startRefreshAnimation();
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
     * Stops the info task so that its callback does not run against a destroyed activity. Clearing
     * audioService makes the remaining null checks skip service calls.
     */
    @Override
    public void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu. The two shuffle items set their mode and still return false, so
     * the superclass also sees them. The repeat items without a playlist, and unknown items, also
     * go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        final Playlist.RepeatMode repeatMode;
        final Playlist.ShuffleMode shuffleMode;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                String message = getString(R.string.no_current_track);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
            break;

            case R.id.share:
            {
                String text = "";

                // A prepared service gives the now-playing text, skipped when it reads no_track,
                // plus the uri of a url track. Otherwise the playlist's current track is described
                // with buildShareText.
                if (audioService != null && audioService.isPrepared())
                {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isUrl())
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = buildShareText(playlist.getCurrentItem());
                }

                // The placeholder is used when neither source gave any text.
                if (text.length() == 0)
                {
                    // Use a generic placeholder
                    String title = MenuActionHandler.getTitle(this, activityIndex);
                    text = getString(R.string.listening_to, title);
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
            }
            break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(stopIntent);
                }
                break;

            // The list position is saved before the rebuild, so setupList scrolls back to the same
            // row afterwards.
            case R.id.refresh:
            {
                saveListState();
                expandPlaylist();
                eventName();
                getString(R.string.Audio623137_activity_title);
            }
            break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    handled = false;
                }
                break;

            default:
                handled = false;
                break;
        }

        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();

            if (subMenu != null)
            {
                // The checked entries follow getShuffleMode and getRepeatMode, that is the stored
                // preferences, so the menu matches the icons.
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);

                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();

            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(itemId);

                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the menu group from requestStoragePermission. A grant carries out the
     * stored request for that sound type, and a refusal does nothing. The pending state is cleared
     * after every result, including codes passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        boolean granted;

        switch (requestCode)
        {
            case 1:
                // An empty results array, which Android can deliver when the request is
                // interrupted, counts as a refusal.
                granted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (granted)
                {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                granted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (granted)
                {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                granted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (granted)
                {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Returning to an expandable list refreshes it from the state the manager left. After EXPANDED
     * the list is rebuilt again, and after SAVED the saved file is loaded with the 86400000 ms
     * limit. Other states do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio623137_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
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
     * Only records that a configuration change is retaining the instance. The superclass provides
     * the returned object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        instanceRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saved on every pause, so that restoreListPosition can return to the same row later, even
        // in a new process.
        saveListState();

        instanceRetained = false;
    }

    /**
     * Saves the dialog text, the pending fetch, the title and the refresh flags for onCreate to
     * read back.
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

        // Saved Dialog stuff
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read only while the info dialog is showing, and otherwise it is
        // left out, so that onCreate reads it back as 0.
        if (showingTrackInfo && infoView != null)
        {
            View sv = infoView.findViewById(R.id.scrollview);
            if (sv != null)
            {
                infoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services, registers the four local receivers once each, and draws the controls.
     * onStop undoes each of these steps.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The START action with BIND_AUTO_CREATE creates the service if necessary, and bindPending
        // keeps a second onStart from binding again before the connection arrives.
        if (!this.serviceBound && !bindPending)
        {
            bindPending = true;

            Intent onTapIntent = new Intent("com.mivorio.dev609878.app582424.audio.action.START", null, this, AudioService.class);
            onTapIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);

            this.bindService(onTapIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound with a plain intent. cacheConnection sets cacheBound once the
        // connection arrives.
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // The same action strings must appear here and in AudioServiceReceiver, or a broadcast is
        // dropped without notice.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev609878.app582424.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev609878.app582424.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev609878.app582424.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev609878.app582424.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev609878.app582424.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev609878.app582424.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev609878.app582424.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev609878.app582424.Audio623137.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev609878.app582424.Audio623137.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev609878.app582424.Audio623137.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev609878.app582424.Audio623137.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev609878.app582424.Audio623137.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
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

        // Draws the controls at once. Before the service connects, this shows the no_track state.
        this.updateControls();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        /*
         The activity is no longer visible (it is now "stopped")
        */
        if (playlistExpandable && !Audio623137_PlaylistManager.isSavingOrExpanding(this))
        {
            // The playlist is written out on every stop, unless the manager is already saving or
            // expanding and would write it itself.
            savePlaylist();
        }

        // A sync pass still running is cancelled, because its results would be applied while the
        // screen is not visible.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding does not stop the service, because playTrack also started it with
        // startService.
        if (serviceBound)
        {
            this.unbindService(audioConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        // Cached views are dropped, so the next onStart or updateControls looks them up again in
        // the current layout.
        titleView = null;
        seekBar = null;

        // Also clears progressPending, so that a menu rebuilt later does not start the animation.
        stopRefreshAnimation();
    }

    /*
     * Service Connection
     */

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // Takes the service from the binder, draws the controls, and then settles which list the
        // service and this screen share. The service's own list is adopted when it is the same
        // playlist, and this list is handed over when the service has none. A pending autoplay or
        // refresh starts last.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The service object is read from the binder's serviceRef, and the checks below allow
            // for it being null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateControls();

            if (audioService != null && isPlayingThisPlaylist())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    startBlink();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist tracks = audioService.getPlaylist();

                // A service that is playing a different non-empty playlist keeps it, and only an
                // empty or missing list is replaced.
                if (tracks != null && tracks.size() != 0)
                {
                    // Adopting the service's instance makes later index and mode changes on either
                    // side affect one shared object.
                    if (playlist.isSamePlaylist(tracks))
                    {
                        playlist = tracks;

                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(tracks);
                        }
                    }
                }
                else
                {
                    // The service has no tracks yet, so it is handed this screen's playlist.
                    // setAutoResume(false) keeps this from starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // Autoplay runs here as well as in setupList, because either the playlist or the
                // service can arrive last.
                if (autoPlayIndex >= 0)
                {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    pendingRefresh = false;
                }
                else if (pendingRefresh)
                {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };


    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The cache service object comes from the binder, and the two cache file names are
            // applied in this order on every connection.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeCache("Audio623137_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            pendingTask = null;
        }
    };

    /*
     * Blink Timer
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        // Runs for each BlinkTimer tick and swaps the current time between visible and invisible.
        // stopBlink forces it back to visible.
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // blinkVisible holds the state for the next tick. Example: false hides the text
                // now, and true shows it again on the following tick.
                currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
}
