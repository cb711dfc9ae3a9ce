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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * An audio activity.
 */
public class Audio623161 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.PlaylistAdapterCallback {

    private static boolean initialized = true;
    /**
     * Static, so every instance of this activity shares it; shouldShowAds asks it whether ads may
     * be shown, using the key "none".
     */
    private static AdGate adGate = new AdGate();

    /**
     * Passed to MenuActionHandler.getTitle to build fallback share text when the chosen item
     * yields an empty text; it starts at -1.
     */
    int currentIndex = -1;
    /**
     * Each receiver field is null while its receiver is unregistered: onStart registers a receiver
     * only when its field is null, and onStop unregisters it and clears the field, so a start/stop
     * cycle never registers one twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Obtained in onCreate, which runs before onStart uses it to register the receivers.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Last text handed to setTrackTitle, recorded even when the title view is missing; code
     * compares it with the no_track string to decide whether the title needs refreshing or
     * blanking, and it is saved as "StatusText" across recreation.
     */
    private String currentStatusText;

    /**
     * Sound kind waiting for a permission: 1 ringtone, 2 notification, 3 alarm, the same values
     * onRequestPermissionsResult switches on; -1 means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Holds the 0-based track index of the pending sound request, the value setSoundWithPermission
     * receives as index; it is set and cleared together with pendingPermissionRequest.
     */
    private int pendingPermissionType = -1;

    /**
     * Last primary color given to applyColors other than -1; it is used as the background of the
     * music controls layout.
     */
    private int accentColor;

    /**
     * Replaced in onStart with the value from PodcastPreferences.getPlayerType.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Reused for short status messages
    private Toast toast = null;

    // Color for the active controls
    private int activeColor = -536870913;

    // Color for the inactive indicators
    private int inactiveColor = -536870913;

    // Indicates if the service is bound
    private boolean serviceBound = false;
    /**
     * Set when a bind of the audio service is issued and cleared in onStop only after an actual
     * unbind, so onStart does not issue a second bind while the first connection is still pending.
     */
    private boolean bindRequested = false;

    /**
     * Taken from the binder in onServiceConnected and left in place by onServiceDisconnected; it
     * is null until the first connection and again after onDestroy, which is why most code checks
     * it first.
     */
    private AudioService audioService;
    /**
     * True from the cache connection until its disconnection or the unbind in onStop.
     */
    private boolean cacheBound;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    /**
     * Cache service instance; the context-menu actions call it directly when it is non-null and
     * otherwise start the service with an intent.
     */
    private AudioCacheService cacheService;
    /**
     * Most recent cache sync; a new cache broadcast or onStop cancels it, and a cancelled task no
     * longer redraws the list.
     */
    private CacheSyncTask cacheTask;

    // Items enabled in the context menu
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides whether the options menu keeps the share action; when false, onCreateOptionsMenu
     * removes it.
     */
    private boolean shareMenuEnabled = true;

    // Whether the current time view is shown on the next blink
    private boolean blinkVisible = false;

    // Posts work to the UI thread
    private final Handler uiHandler = new Handler();

    /** The playlist being played or managed */
    private Playlist playlist;

    /** The list view */
    protected RecyclerView recyclerView;

    /** The layout manager for the list view */
    protected LinearLayoutManager layoutManager;

    /**
     * Scroll offset of the track info text, read from the dialog's scroll view when state is saved
     * and reapplied when the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * These trackInfo texts are what dialog 2 displays; onSaveInstanceState stores them and
     * onCreate restores them, so an open dialog shows the same content after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Shoutcast status lines built in showTrackInfo; empty whenever no live-stream metadata was
     * given.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; saved as a parcelable so a
     * recreated activity knows a lookup was under way.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Background lookup that will report the track info; cancelled when dialog 3 is cancelled or
     * the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI for which isNewHtml answers false, so a live stream with this URI is shown without a
     * network lookup; volatile so a write from one thread is seen by reads on another.
     */
    volatile String lastBadHtml;

    /**
     * Cleared when the cache service disconnects.
     */
    private PendingTask activeLoader;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set only when the options menu is created with refreshNeeded true; while it is null,
     * startRefreshAnimation defers by setting progressPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedForConfigChange;

    /** If true, the current playlist can be expanded. */
    private boolean playlistExpandable;

    /** Indicates if the progress should be displayed when the options menu is ready */
    private boolean progressPending;

    /** Indicates that a refresh action button is needed */
    private boolean refreshNeeded;

    /** Whether the first track should be played once the playlist is ready */
    private boolean reloadPending;

    /** The position to play when the playlist is ready. Necessary because no audio service exists when the activity is first starting */
    private int autoPlayTrack = -1;

    /**
     * True while the track info dialog should be showing; cleared by its OK button or by
     * cancelling, and saved across recreation.
     */
    boolean showingTrackInfo;

    /** Blinks the current time view while playback is paused */
    private BlinkTimer progressTicker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each run flips the visibility, so the time text blinks while playback is paused;
            // showCurrentTimeView stops the timer and forces the text visible again.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /** Update the seek bar */
    private Runnable seekUpdater = new Runnable() {
       @Override
       public void run() {
           // Reschedules itself every 1000 ms only while the service reports playing, so a pause
           // or stop ends the loop; updateControls posts it again when playback resumes.
           if (audioService != null) {
               if (seekBar != null ) {
                   int pos = audioService.getCurrentPosition();
                   // A position of -1 means the player cannot report one yet, so the time text
                   // falls back to 0:00.
                   if (pos != -1) {
                       seekBar.setProgress(pos);
                       setCurrentTimeText(TimeFormatter.format(pos));
                   } else {
                       seekBar.setProgress(pos);
                       setCurrentTimeText("0:00");
                   }
                   if (audioService.isPlaying()) {
                       seekBar.postDelayed(seekUpdater, 1000);
                   }
               }
           }
       }
   };

    // Connect to the service
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries the service through serviceRef; if get() yields null, the null
            // checks below skip all the service work.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            updateControls();
            // A connection made while this playlist is paused restarts the blinking of the time
            // view.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressTicker != null) {
                    progressTicker.start();
                }
            }
            // Reconciles the playlists: if the service already holds a non-empty playlist that
            // isSamePlaylist matches, the activity adopts the service's instance so both share one
            // current index and order. If the service holds none or an empty one, it receives the
            // activity's playlist. A different playlist in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (Audio623161.this.playlist.isSamePlaylist(playlist)) {
                        Audio623161.this.playlist = playlist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
                        if (pa != null) {
                            pa.setPlaylist(playlist);
                        }
                    }
                } else {  // No playlist, so assign to service
                    audioService.setPlaylist(Audio623161.this.playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // autoPlayTrack takes precedence over reloadPending; both are cleared once used,
                // so a later reconnection does not replay. If the playlist is still null here,
                // refreshList applies them once it arrives.
                if (autoPlayTrack >= 0) {
                    // Starting with a track to select
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    reloadPending = false;
                } else if (reloadPending) {
                    // Starting, so play first track
                    playTrack(0);
                    reloadPending = false;
                }
            }
            // The indicators are refreshed even without a playlist, because the modes come from
            // preferences first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps pointing at the old instance until
            // onDestroy.
            serviceBound = false;
        }
    };

    /** The service connection for the cache service */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName,
                                             IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.
                    get();
            cacheBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeCache("Audio623161_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            activeLoader = null;
        }
    };

    /**
     * Starts the refresh action's progress, or defers it until the menu is ready.
     */
    private void startRefreshAnimation() {
        // Before the options menu exists there is no item to expand, so the request is remembered
        // in progressPending, which onCreateOptionsMenu checks and onSaveInstanceState preserves.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Stops the refresh action's progress if present.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clearing the flag even without a menu item also cancels a deferred start.
        progressPending = false;
    }

    /**
     * Update the UI from the service.
     */
    private void updateControls() {
        // Looked up on every call, because onStop nulls seekBar.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The controls reflect the service only when it plays this activity's playlist;
            // otherwise the else branch resets them to the idle state. Before the player is
            // prepared the duration is unknown, so the maximum is not set and only progress 0 is
            // shown.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                // Check for status
                if (audioService.isPrepared()) {
                    // Duration is known
                    seekBar.setMax(audioService.getDuration());

                    // If there's no track info, get it now
                    if (trackTitleView == null || currentStatusText == null
                            || currentStatusText.equals(
                            getString(R.string.no_track))) {
                        // The title is pulled from the service when no title view is cached
                        // (playTrack clears it), or when the shown status is missing or is the
                        // no_track text.
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // A duration of -1 means the player could not report one, so 0:00 is shown.
                    int dur = audioService.getDuration();
                    if (dur != -1) {
                        setTotalTime(TimeFormatter.format(dur));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Starts the seekUpdater loop, which stops itself once playback is no longer
                    // playing.
                    if (audioService.isPlaying()) {
                        // Track is playing, so start the updater
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else {
                    // Duration is unknown
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each call. It seeks only for user drags and only
                // while the service still plays this playlist, while the time text follows the
                // drag in either case.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress,
                                                  boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Ignore
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Ignore
                    }
                });

                // updatePlayPauseButtons checks again that this playlist is the one playing.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Service not started or not bound yet
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                showCurrentTimeView();
                // Redraws the rows so none keeps showing a playing state from before.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks Audio623161_PlaylistManager to write the playlist to Audio623161_playlist.json. The
     * playlist goes through the static setCurrentPlaylist, not an intent extra, so it is set
     * before startService.
     */
    private void savePlaylist() {
        // Save the current playlist
        String filename = "Audio623161_playlist.json";
        Intent intent = new Intent(
                "com.mivorio.dev609878.app582424.Audio623161.PlaylistManager.action.SAVE",
                null, Audio623161.this, Audio623161_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", filename);
        Audio623161_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the pause blink and leaves the time text visible; does nothing when the timer or the
     * view is missing.
     */
    private void showCurrentTimeView() {
        if (progressTicker != null && currentTimeView != null) {
            progressTicker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds "title (album, artist, year)" from whichever parts are non-empty, then appends the
     * URI for URL items. Example: title "Song", no album, artist "Band" and year "1999" give "Song
     * (Band, 1999)"; with no extra parts it is just "Song". An item without a title shows its URI,
     * and a null item, or one with neither, gives an empty text. The result is passed through the
     * listening_to format string in every case.
     */
    private String getNowPlayingText(AudioItem trackItem) {
        String playing = "";

        if (trackItem != null) {
            String title = trackItem.title;
            if (title != null && title.length() > 0) {
                String album = trackItem.album;
                String artist = trackItem.artist;
                String year = trackItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (trackItem.isUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += trackItem.uri;
                }
                playing = title;
            } else {
                String uri = trackItem.uri;
                if (uri != null && uri.length() > 0) {
                    playing = trackItem.uri;
                }
            }
        }

        return getString(R.string.listening_to,
                playing);
    }

    /**
     * Starts Audio623161_PlaylistManager with the LOAD action for Audio623161_playlist.json,
     * passing maxAge in milliseconds. Callers pass 24 * 60 * 60 * 1000 = 86,400,000 (one day) or
     * 0. The PLAYLIST_LOADED and PLAYLIST_NOT_LOADED replies are handled by the receiver
     * registered in onStart.
     */
    private void startPlaylistLoad(long maxAge) {
        String filename = "Audio623161_playlist.json";

        // Load the saved playlist
        Intent intent = new Intent(
                "com.mivorio.dev609878.app582424.Audio623161.PlaylistManager.action.LOAD",
                null,
                Audio623161.this,
                Audio623161_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME",
                filename);
        intent.putExtra(
                "com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio623161_activity_title);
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
    public final void refreshAds() {
        super.refreshAds();

        // The banner goes into contentAdLayout after the base refresh, the same slot that onCreate
        // fills.
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    /**
     * Shows the track info for the specified item in a dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {
        // The task state is reset at once on the caller's thread, and the dialog work is posted to
        // uiHandler, which was created on the UI thread with the activity. Progress dialog 3 is
        // removed before dialog 2 is shown.
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // metadata is compared by reference with ShoutcastInfo.empty(); null or that
                    // value leaves the shoutcast section empty, and onPrepareDialog then hides
                    // that section.
                    if (metadata == null || metadata == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A status of 0 reads as offline and any other value as online. The
                        // five status lines are joined with the platform line separator.
                        String lineBreak = System.getProperty("line.separator");
                        // Example: item title "Radio" and song title "Tune" give "Radio", two line
                        // separators, then "Tune".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineBreak +
                                    lineBreak + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Get shoutcast status info
                        trackInfoShoutcast = (metadata.status != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline))
                                + lineBreak +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                        metadata.uniqueListeners) + lineBreak +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + lineBreak +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + lineBreak +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Artist, album and year are cleared because only the title, the shoutcast
                    // lines and the description are known on this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoScrollY = 0;
                    trackInfoDescription = item.description;
                    // showingTrackInfo must be true before showDialog(2), because onPrepareDialog
                    // fills the views only when it is set.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Ends the track-info lookup before its result is shown: the task and pending item are dropped.
     */
    void prepareTrackInfo() {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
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
     * SHUFFLE only recolors the button with activeColor and keeps its current drawable; SEQUENTIAL
     * and any other mode restore the shuffle drawable and use inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's, shuffling each when
     * SHUFFLE is chosen. The service's list is shuffled only if its order differs from the
     * activity's, so a list already in the activity's order, such as the same instance after
     * onServiceConnected adopts it, is not shuffled again.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String knownMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist mgrPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (mgrPlaylist != null) {
            mgrPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !mgrPlaylist.hasSameOrder(playlist)) {
                    mgrPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        // Persisted under PLAYLIST_MODE, which getShuffleMode reads before any in-memory value;
        // commit writes synchronously.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // A null or empty message shows no toast, as when the options menu makes the change.
        if (knownMessage != null && knownMessage.length() > 0) {
            showToast(knownMessage);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in inactiveColor; ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both in activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Sets the mode on the service, the activity's playlist and the indicator, then persists it
     * under REPEAT_MODE, which getRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String knownMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (knownMessage != null && knownMessage.length() > 0) {
            showToast(knownMessage);
        }
    }

    /**
     * Both buttons report to okListener, so that listener tells them apart by its which argument;
     * dismissing with back or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * playing is forced to false unless the service plays this playlist, so another playlist's
     * playback shows the play button here. When both buttons exist, exactly one is visible after
     * each call.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing &= isPlayingThisPlaylist();

        // Looked up lazily and kept for later calls.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for null and for the URI recorded in lastBadHtml; while lastBadHtml is null, every
     * non-null URI counts as new.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the system write-settings screen opened by
        // requestWriteSettingsPermission. The permission is read again with canWriteSettings
        // rather than taken from resultCode; if it was granted, the pending sound request
        // continues to the storage-permission step, and otherwise it is dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                        setSoundWithPermission(pendingPermissionRequest, pendingPermissionType);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets the specified sound from the specified track, asking for the
     * storage permission first if necessary.
     * @param requestCode 1 for the ringtone, 2 for the notification sound
     *     or 3 for the alarm sound.
     * @param index the 0-based index of the track to use as the source.
     */
    private void setSoundWithPermission(final int requestCode, final int index) {
        // The pair is stored first because the permission answer arrives later in
        // onRequestPermissionsResult, which takes the track index from pendingPermissionType.
        pendingPermissionRequest = requestCode;
        pendingPermissionType = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the user has denied before, a confirm dialog explains the request; OK asks
            // again with the stored sound kind as request code, while the cancel button or a
            // dismissal clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audio623161.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Fall through
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });
            } else {
                // The request code is the sound kind 1 to 3, matching the cases in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(
                        Audio623161.this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {  // Have permission, so just do it!
            // A request code other than 1 to 3 sets nothing, but the pending pair is still
            // cleared.
            switch (requestCode) {
                case 1:
                    setSoundFromTrack(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSoundFromTrack(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSoundFromTrack(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * A single Toast is created lazily and reused, so each message is shown through the same
     * object; null or empty text shows nothing.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * First step for changing a system sound when the app may not write settings: after
     * confirmation it opens the system screen for this package with request code 50, which
     * onActivityResult handles using the pending pair stored here.
     */
    private void requestWriteSettingsPermission(final int requestCode,
                                                final int index) {
        pendingPermissionRequest = requestCode;
        pendingPermissionType = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI selects this app on the system screen.
                        intent.setData(Uri.parse(
                                "package:"
                                + "com.mivorio.dev609878.app582424"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Fall through
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        });
    }

    /**
     * The view is found once and cached; if it is missing, the call does nothing.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * With -1, activeColor becomes the text color of the toolbar theme; if that theme attribute is
     * not set (0), activeColor keeps its current value. inactiveColor starts equal to activeColor
     * and is replaced by the toolbar theme's secondary text color when that theme exists.
     */
    private void applyThemeColors(int activePrimaryColor) {
        if (activePrimaryColor == -1) {  // Derive the color from the toolbar theme
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activePrimaryColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = activePrimaryColor;
            }
        } else {
            activeColor = activePrimaryColor;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme), (activeColor));
        }

        // Custom elements
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleText = (TextView)findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(activeColor);
        }
        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeColor);
        }
        ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in inactiveColor; updateShuffleIndicator and
        // updateRepeatIndicator switch them to activeColor when a mode is on.
        ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the item is not a live stream and, for ringtones, that a phone radio exists;
     * each failure shows a long toast naming the problem. Only when all checks pass does
     * SetRingtoneService receive the item, the playlist folder and the sound type.
     */
    private void setSoundFromTrack(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An out-of-range index yields null and the could-not-get-item toast.
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index)
                        : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Can't set a network stream
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG)
                            .show();
                    } else if (!hasCellularNetwork() &&
                            (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        // Can't set ringtone if not using a cellular network
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // Start a service to create and set the ringtone,
                        // which could take a while
                        Intent ringtoneIntent = new Intent(
                                Audio623161.this,
                                SetRingtoneService.class);
                        ringtoneIntent.putExtra(
                                "com.mivorio.dev609878.app582424.SetRingtoneService.AUDIO_ITEM",
                                item);
                        ringtoneIntent.putExtra(
                                "com.mivorio.dev609878.app582424.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        ringtoneIntent.putExtra(
                                "com.mivorio.dev609878.app582424.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only and unmounted states return false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    /**
     * Checks for a phone radio rather than an active connection: PHONE_TYPE_NONE means there is
     * none, and a missing TelephonyManager is treated as having one.
     */
    private boolean hasCellularNetwork() {
        TelephonyManager manager
                = (TelephonyManager)getSystemService(
                        Context.TELEPHONY_SERVICE);
        return manager == null || (manager.getPhoneType()
                != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * From API 23 the user grants write-settings access per app, which Settings.System.canWrite
     * reports.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {  // No runtime check before API 23
            return true;
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Sets the current index, hands the playlist to the service and starts the service's play
     * action with TRACK_INDEX. Nothing starts when the adapter has no item at index or the service
     * is not yet bound, but the index is still set on the playlist.
     */
    private void playTrack(int index) {

        // Ensure the audio service has the current playlist even if the
        // user hasn't selected an item from the list
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem playItem = null;
        if (adapter != null) {
            playItem = adapter.getItem(index);
        }
        if (playItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent i = new Intent(
                    audioService.getPlayAction(),
                    null, Audio623161.this,
                    audioService.getClass());
            i.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX", index);
            startService(i);

            // Show play status until the service can report otherwise
            trackTitleView = null;

            // Bind to the service
            if (!serviceBound) {
                // bindRequested is set before binding so onStart does not bind again; an already
                // bound service only has its controls refreshed.
                bindRequested = true;
                bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Service is already running, force update
                updateControls();
            }
        }
    }

    /**
     * The text is recorded even when the view is missing, so later checks of currentStatusText see
     * it.
     */
    private void setTrackTitle(String title) {
        currentStatusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException, and the callers here pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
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
                throw new IllegalArgumentException(
                        "Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resId);
    }

    @Override
    public final void onTrackSelected(int index) {
        // A negative index, such as RecyclerView.NO_POSITION, is ignored.
        if (index < 0) return;

        playTrack(index);

        getEventName();
        getString(R.string.Audio623161_activity_title);
    }

    /**
     * The group ids are the actions onContextItemSelected switches on: 1 ringtone, 2 notification,
     * 3 alarm, 4 share, 6 track info; for a downloadable track 11 download and play, 12 download,
     * 13 cancel download, 19 delete download. The item id carries the track position. An invalid position
     * leaves the menu empty.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Every entry uses the track position as its item id, which onContextItemSelected reads
        // back with getItemId.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with a phone radio, the same check
            // setSoundFromTrack makes.
            if (ringtoneEnabled && hasCellularNetwork()) {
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
            if (item != null && item.isDownloadable()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return
                "Audio".toLowerCase() + "_event";
    }

    /**
     * Hands Audio623161_PlaylistManager, through setCurrentPlaylist, a playlist built from an
     * expander with no tracks added, carrying the id, the expand mode, the current shuffle and
     * repeat modes and the owning class name. It then starts the EXPAND action with the resource
     * ids of the four parallel track arrays and the file to save to afterwards. The refresh
     * progress starts here; the receiver stops it on PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.mivorio.dev609878.app582424.Audio623161.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio623161_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same id as the playlist that onCreate builds directly.
        expander.id = "Audio623161/playlist_582424_609878_623161";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode =
                getShuffleMode();
        expander.repeatMode =
                getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio623161_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra(
                "com.mivorio.dev609878.app582424.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio623161_track_files);
        expandIntent.putExtra(
                "com.mivorio.dev609878.app582424.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio623161_track_titles);
        expandIntent.putExtra(
                "com.mivorio.dev609878.app582424.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio623161_track_descriptions);
        expandIntent.putExtra(
                "com.mivorio.dev609878.app582424.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio623161_track_types);
        String filename = "Audio623161_playlist.json";
        expandIntent.putExtra(
                "com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME",
                filename);
        expandIntent.putExtra(
                "com.mivorio.dev609878.app582424.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    @Override
    protected final void applyColors(int primaryColor, int activePrimaryColor) {
        // -1 means no primary color and leaves the controls background unchanged; the active color
        // is resolved separately by applyThemeColors.
        if (primaryColor != -1) {
            accentColor = primaryColor;

            // Set all the accent color areas
            LinearLayout mcLayout = (LinearLayout)findViewById(
                    R.id.music_controls);
            if (mcLayout != null) {
                mcLayout.setBackgroundColor(accentColor);
            }
        }
        applyThemeColors(activePrimaryColor);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set by onCreateItemContextMenu; NO_POSITION goes to
        // the superclass.
        int position = item.getItemId();
        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }

        AudioItem audioItem;
        switch (item.getGroupId()) {
            // Sound actions check write-settings access first; without it the settings screen
            // opens, and the storage step follows in onActivityResult.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String playingText = getNowPlayingText(audioItem);
                            // Fallback share text comes from MenuActionHandler when the item gives
                            // an empty string.
                            if (playingText.length() == 0) {
                                playingText = getString(R.string.listening_to,
                                        MenuActionHandler.getTitle(this, currentIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, playingText);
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
                break;
            case 6:  // Show info dialog
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Recording the item before showDialog(3) is what lets onPrepareDialog
                        // start the lookup for it.
                        gettingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:  // Download and play
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A local or remote file, not a live stream
                        int requestCode = IdGenerator.next();
                        // The play intent, naming the track, player type 0, the playlist id, the
                        // playlist manager's action prefix and the title, is wrapped in a
                        // PendingIntent given to the cache service as its autoplay intent. A
                        // second PendingIntent inside it reloads Audio623161_playlist.json.
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent(
                                "com.mivorio.dev609878.app582424.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX",
                                position);
                        playIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE",
                                0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio623161_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev609878.app582424.extra.TITLE",
                                    title);
                        }
                        Intent loadIntent = Audio623161_PlaylistManager.createLoadIntent(this,
                                "Audio623161_playlist.json");
                        // Each PendingIntent gets a fresh request code from IdGenerator.next(), so
                        // it is not matched to an earlier PendingIntent for an equal intent, which
                        // would have its extras reused instead.
                        playIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(this,
                                requestCode, playIntent, 0);
                        if (autoPlayPendingIntent != null) {
                            // A bound cache service is called directly; otherwise the service is
                            // started with a DOWNLOAD intent that carries the same URI and
                            // autoplay intent.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true,
                                        autoPlayPendingIntent);
                            } else {  // Start the service
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev609878.app582424.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra(
                                        "com.mivorio.dev609878.app582424.extra.FROM_URI",
                                        audioItem.uri);
                                cacheIntent.putExtra(
                                        "com.mivorio.dev609878.app582424.extra.AUTOPLAY",
                                        true);
                                cacheIntent.putExtra(
                                        "com.mivorio.dev609878.app582424.extra.AUTOPLAY_INTENT",
                                        autoPlayPendingIntent);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getString(R.string.Audio623161_activity_title);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;
            case 12:  // Pre-download the track
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    // Downloads without autoplay; live streams and items that are not downloadable
                    // are ignored.
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (!audioItem.type.isLiveStream()) {
                            // A local or remote file, not a live stream
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                            } else {  // Start the service
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev609878.app582424.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra(
                                        "com.mivorio.dev609878.app582424.extra.FROM_URI",
                                        audioItem.uri);
                                cacheIntent.putExtra(
                                        "com.mivorio.dev609878.app582424.extra.AUTOPLAY",
                                        false);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break;
            case 13:  // Cancel the download
                // Cancelling needs the bound cache service. Without it the request is dropped.
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:  // Play
                // Fall through
            case 15:  // Play
                playTrack(position);

                getEventName();
                getString(R.string.Audio623161_activity_title);
                break;
            case 16:  // Pause
                // Pause and stop act only when the service plays this playlist and the chosen
                // position is its current track.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent i = new Intent(
                            audioService.getPauseAction(),
                            null, Audio623161.this,
                            audioService.getClass());
                    startService(i);
                }
                break;
            case 17:  // Stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent i = new Intent(
                            audioService.getStopAction(),
                            null, Audio623161.this,
                            audioService.getClass());
                    startService(i);
                }
                break;
            case 18: // Restart from the beginning
                if (audioService != null && playlist != null) {
                    // Restarting the current track seeks the player to 0 and, with a cache
                    // service, zeroes its saved progress; any other track only has its saved
                    // progress zeroed, which needs the cache service. The list is redrawn whenever
                    // either of these happened.
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    boolean notify = false;
                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        notify = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        notify = true;
                    }
                    if (notify) {
                        // Tell the list view to update
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // Delete
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Deletes the cached copy directly when the service is bound, or through a
                        // DELETE intent to the cache service otherwise.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {  // Start the service
                            Intent cacheIntent = new Intent(
                                    "com.mivorio.dev609878.app582424.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra(
                                    "com.mivorio.dev609878.app582424.extra.FROM_URI",
                                    audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;  // Handled
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is pinned to the action bar with its share icon; with sharing off it is
        // removed.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(
                            R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh action exists only for an expandable playlist; a progress start requested
        // before the menu existed runs now that the item exists.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Finishes through the base class's createOptionsMenu with the same inflater.
        return
                super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        int id = mi.getItemId();
        boolean handled = false;
        switch (id) {
            // This entry only reports that there is no current track.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:

                // Reload the playlist
                saveListPosition();
                // The list position is saved first so refreshList can scroll back to it once the
                // refreshed playlist arrives.
                expandPlaylist();

                getEventName();
                getString(R.string.Audio623161_activity_title);
                handled = true;
                break;
            case R.id.share:
                handled = true;
                String playingText = "";
                // The share text prefers the service's now-playing text whenever the service is
                // prepared, whichever playlist it plays, plus the URI of a URL item; otherwise it
                // is built from this playlist's current item. A no_track title is not shared.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        playingText = getString(R.string.listening_to,
                                title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (playingText.length() > 0) {
                            playingText += " ";
                        }
                        playingText += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        playingText = getNowPlayingText(
                                playlist.getCurrentItem());
                    }
                }

                // The same MenuActionHandler fallback as the context menu's share action.
                if (playingText.length() == 0) {
                    playingText = getString(R.string.listening_to,
                            MenuActionHandler.getTitle(this, currentIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, playingText);
                startActivity(intent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(
                            audioService.getStopAction(),
                            null, Audio623161.this,
                            audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;
            case R.id.repeat_mode_single:
                // Repeat changes count as handled only when a playlist exists; otherwise the
                // superclass receives the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
        }

        return handled || super.onOptionsItemSelected(mi);
    }

    /**
     * Uses the activity's own preferences file, separate from the one getPrefs opens; listIndex
     * defaults to 0, the top of the list.
     */
    private void restoreListPosition() {
        // Scroll the list to the last saved position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row; NO_POSITION, as with an empty list or no row fully
     * visible, is stored as 0. The playlist's player state and current track index are written
     * alongside it.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // Save the list's last position from the top
            int firstPosition = layoutManager.
                    findFirstCompletelyVisibleItemPosition();
            if (firstPosition == RecyclerView.NO_POSITION) {
                firstPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);
                    if (playlist != null) {
                        String state = playlist.playerState.name();
                        editor.putString("playerState", state);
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

        // So pressing the Home button, or launching another activity, saves the state
        // of the list
        saveListPosition();

        retainedForConfigChange = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is shown, checking the submenu entries that match getShuffleMode
        // and getRepeatMode; any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off
        // entry.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem shuffleItem = shuffleSubMenu.findItem(
                        shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        int id = R.id.repeat_mode_off;
        if (repeatModeItem != null) {
            SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                }
                MenuItem repeatItem = repeatSubMenu.findItem(id);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return
                super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent;
            int id = view.getId();
            // Play hands this activity's playlist to the service and starts at its current index,
            // or at 0 without a playlist, with player type 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    intent = new Intent(audioService.getPlayAction(),
                            null, Audio623161.this,
                            audioService.getClass());
                    intent.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getString(R.string.Audio623161_activity_title);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(),
                            null, Audio623161.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, Audio623161.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While this playlist plays, previous and next go to the service; otherwise only
                // the playlist's current index moves and the rows are redrawn, without starting
                // playback. isPlayingThisPlaylist being true also means audioService is non-null
                // here.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(),
                            null, Audio623161.this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    // Tell the list view to update
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(),
                            null, Audio623161.this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    // Tell the list view to update
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // for each new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is refreshed on return: EXPANDED status expands it again,
        // and SAVED reloads it with a one-day (86,400,000 ms) maximum age; other statuses leave it
        // as it is.
        if (playlistExpandable) {
            AdManager.onRestart();

            // Start loading or expanding the playlist
            PlaylistStatus status = Audio623161_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Expand it
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load it
                startPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
    }

    private void refreshList() {
        // Returns early if onCreate has not yet set recyclerView.
        if (recyclerView == null) return;

        // The first call creates the adapter, with this activity as context, context-menu listener
        // and callback; later calls swap in the current playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist,
                    R.layout.audio_list_row_audio623161));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to the last seen position
        restoreListPosition();

        // Without a bound service, autoPlayTrack and reloadPending stay set for onServiceConnected
        // to use.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Select and play a track
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Plays only when the service is stopped, or paused on another playlist, so
                // playback already running is not interrupted; autoPlayTrack is cleared even when
                // it was not used.
                if (audioService.isStopped() ||
                        audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (reloadPending) {
                // Starting, so play first track
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            } else {
                // Nothing else to do
                return;
            }
            // Reached only after one of the two start cases.
            reloadPending = false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // Request codes 1 to 3 are the sound kinds from setSoundWithPermission, and the track
        // comes from pendingPermissionType. An empty grantResults, as when the request is
        // interrupted, counts as denied.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingPermissionType,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingPermissionType,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Reset the code to signal it was used
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save so the track info gets restored in a dialog during configuration changes
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        // Save the track info dialog
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog's scroll view only while the dialog is
        // showing; otherwise no TrackInfoScrollY is saved and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {

            // Get current scroll position in case the text is too long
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
        // The deferred refresh progress, the need for a refresh action and the expandability are
        // saved so onCreate can restore the menu state without recomputing it.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", currentStatusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to the audio service
        if (!serviceBound && !bindRequested) {
            // START with player type 0 binds with BIND_AUTO_CREATE; the connection arrives in
            // onServiceConnected, where the playlists are exchanged.
            bindRequested = true;
            Intent intent = new Intent(
                    "com.mivorio.dev609878.app582424.audio.action.START",
                    null, Audio623161.this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start while no cache connection exists.
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Status reports from the audio service
        if (audioReceiver == null) {
            // All four receivers are registered with LocalBroadcastManager, so only broadcasts
            // sent inside this app's process reach them.
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev609878.app582424.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev609878.app582424.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev609878.app582424.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev609878.app582424.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev609878.app582424.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Status reports from the ringtone service
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev609878.app582424.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev609878.app582424.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Status reports from the playlist service
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev609878.app582424.Audio623161.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.mivorio.dev609878.app582424.Audio623161.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.mivorio.dev609878.app582424.Audio623161.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.mivorio.dev609878.app582424.Audio623161.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.mivorio.dev609878.app582424.Audio623161.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver,
                        filter);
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

        // Shows the idle state until onServiceConnected updates the controls again.
        updateControls();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio623161_activity_title);

        // The music controls start as a ViewStub that is replaced by the music_controls layout.
        ViewStub contentStub = (ViewStub)findViewById(R.id.music_controls);
        if (contentStub != null) {
            contentStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps the id of its own root.
            contentStub.setInflatedId(View.NO_ID);
            if (contentStub.inflate() == null) {
                contentStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // setHasFixedSize tells RecyclerView that changes in the list's content do not change the
        // view's own size.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore the saved state
        boolean gettingTrackInfo = false;
        // Restores the track-info and menu state written by onSaveInstanceState; gettingTrackInfo
        // becomes true when the dialog was showing or a lookup was under way.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            currentStatusText = savedInstanceState.getString("StatusText");
            if (currentStatusText != null) {
                setTrackTitle(currentStatusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for auto play or fromNotification extras
        Intent intent = getIntent();
        // The AutoPlayTrack extra is read only on a fresh start, so recreation after a rotation
        // does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra(
                    "fromNotification", false);
        }

        // Populate the list from the playlist
        reloadPending = false;
        // When the playlist manager is idle, an expandable playlist is loaded, with a maximum age
        // of 0 while track info is showing or being fetched, and a fixed playlist is built from
        // the four resource arrays and shown at once. When the manager is busy, its broadcast
        // delivers the playlist later, and refresh progress is shown only while it expands.
        if (!Audio623161_PlaylistManager.isLoadingOrExpanding(this)) {
            // Not currently loading or expanding
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio623161_track_types,
                    R.array.Audio623161_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAge = !showingTrackInfo && !gettingTrackInfo ?
                        24 * 60 * 60 * 1000 : 0;
                startPlaylistLoad(maxAge);
            } else {  // Not expandable
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio623161/playlist_582424_609878_623161";
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Audio623161_track_files,
                        R.array.Audio623161_track_titles,
                        R.array.Audio623161_track_descriptions,
                        R.array.Audio623161_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode =
                        getShuffleMode();
                tracks.repeatMode =
                        getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        } else {  // The playlist is loading or expanding
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio623161_track_types,
                        R.array.Audio623161_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio623161_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        /*
         * Let the volume buttons control the music stream, which is what
         * we are ultimately controlling
         */
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdManager.loadBanner(this, adLayout);

        WindowManager wm = (WindowManager)
                getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        if (disp != null) {
            displayRotation = disp.getRotation();
        }

        // Color all the elements
        applyThemeColors(-1);
    }

    /**
     * Rotation of the default display at creation, or -1 if no display was available.
     */
    private int displayRotation = -1;
    /**
     * Content view of dialog 2, kept so onPrepareDialog and onSaveInstanceState can reach its
     * rows; null until that dialog is first created.
     */
    private View trackInfoView;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialogs are managed by id through showDialog and removeDialog: 2 is the track info and 3
        // the progress shown while fetching it. A created dialog is reused until removeDialog, and
        // onPrepareDialog runs before each display.
        switch (id) {
            case 2:  // Track Info
                LayoutInflater inflater =
                        LayoutInflater.from(this);
                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info,
                        null);
                dialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;
            case 3:  // Fetching track info dialog
                ProgressDialog progDialog = new ProgressDialog(this);
                progDialog.setMessage(getString(
                        R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling while a lookup runs stops it and removes dialog 3, so the
                        // next showDialog(3) builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:  // Track Info
                // Nothing is filled while showingTrackInfo is false or the view was never
                // inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView ttv = (TextView)trackInfoView.findViewById(
                        R.id.title_text);
                // An empty title shows the track_has_no_title text.
                if (ttv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        ttv.setText(trackInfoTitle);
                    } else {
                        ttv.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(
                        R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(
                        R.id.artist_line);
                TextView artsTv = (TextView)trackInfoView.findViewById(
                        R.id.artist_text);
                // Each optional row's heading, divider line and text are shown together only for a
                // non-empty value and hidden together otherwise; album, year, shoutcast and
                // description follow the same rule.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artsTv != null) {
                        artsTv.setText(trackInfoArtist);
                        artsTv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artsTv != null) {
                        artsTv.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(
                        R.id.album_heading);
                View albumLine = trackInfoView.findViewById(
                        R.id.album_line);
                TextView albumTv = (TextView)trackInfoView.findViewById(
                        R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTv != null) {
                        albumTv.setText(trackInfoAlbum);
                        albumTv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTv != null) {
                        albumTv.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(
                        R.id.year_heading);
                View yearLine = trackInfoView.findViewById(
                        R.id.year_line);
                TextView yearTv = (TextView)trackInfoView.findViewById(
                        R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTv != null) {
                        yearTv.setText(trackInfoYear);
                        yearTv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTv != null) {
                        yearTv.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(
                        R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(
                        R.id.shoutcast_line);
                TextView shoutcastTv = (TextView)trackInfoView.findViewById(
                        R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTv != null) {
                        shoutcastTv.setText(trackInfoShoutcast);
                        shoutcastTv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTv != null) {
                        shoutcastTv.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(
                        R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(
                        R.id.description_line);
                TextView descriptionTv = (TextView)trackInfoView.findViewById(
                        R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTv != null) {
                        descriptionTv.setText(
                                trackInfoDescription);
                        descriptionTv.setVisibility(View.VISIBLE);

                        // Scroll to position
                        final ScrollView sv = (ScrollView)trackInfoView.
                                findViewById(R.id.scrollview);
                        if (sv != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out.
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0,
                                            trackInfoScrollY);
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
                    if (descriptionTv != null) {
                        descriptionTv.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:  // Fetching track info
                if (gettingTrackInfoItem != null) {
                    final AudioItem item = gettingTrackInfoItem;
                    // A live stream is queried through ShoutcastInfoTask, unless its URI equals
                    // lastBadHtml. In that case the plain item info is shown without a network
                    // lookup.
                    if (item.type.isLiveStream()) {
                        // A live stream
                        if (isNewHtml(item.uri)) {
                            gettingTrackInfoItem = item;
                            ShoutcastInfoTask streamTask = new ShoutcastInfoTask(
                                    new Audio623161ShoutcastLoadListener(this, item));
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[] {item.uri});
                        } else {
                            // The stream's status page is known to be
                            // unavailable, so just show the item information
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {  // Not a live stream
                        gettingTrackInfoItem = item;
                        // The tags arrive in onTrackInfo, which shows them in the track info dialog.
                        TrackInfoListener callback = new Audio623161TrackInfoLoadedListener(this, item);
                        // Packaged assets are read through an AssetFileDescriptor; a non-empty
                        // playlist folder is prefixed, so folder "music" and URI "a.mp3" open
                        // "music/a.mp3".
                        if (item.isAsset()) {  // Packaged with the app
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String path = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(
                                        path);
                                assetTask.execute(new AssetFileDescriptor[] {afd});
                            } catch (IOException e) {
                                // openFd throws when the asset is missing or cannot be opened as a
                                // descriptor, such as a compressed asset; the lookup is dropped
                                // and the dialog shows the plain item info instead.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other item is looked up by its URI with StreamInfoTask,
                            // reporting to the same callback.
                            StreamInfoTask htmlTask = new StreamInfoTask(callback);
                            trackInfoTask = htmlTask;
                            htmlTask.execute(new String[] {item.uri});
                        }
                    }
                } else if (uiHandler != null) {
                    // With no item to look up, the progress dialog is removed, with an error
                    // toast, on a later pass of the UI loop rather than inside onPrepareDialog.
                    uiHandler.post(new TrackInfoFailedRunnable(this));
                }
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable &&
                !Audio623161_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // A running cache sync is cancelled so it no longer redraws the list after stop.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // bindRequested is reset only together with an actual unbind.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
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

        // Cached views are dropped so later calls look them up again, and any refresh progress is
        // stopped.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // A running track-info lookup is cancelled and the service reference dropped before the
        // base class finishes the destruction.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Reads REPEAT_MODE with OFF as the default; valueOf throws IllegalArgumentException if the
     * stored text is not a RepeatMode name. null comes back only when getPrefs gives no
     * preferences.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as the default; a stored text that is not a ShuffleMode
     * name makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Named preferences file holding the shuffle and repeat modes, separate from the per-activity
     * file used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev609878.app582424.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored mode wins; the playlist's mode, then the service's, then OFF are used only
        // when loadRepeatMode returns null.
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

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: the stored mode, then the playlist's, then the service's,
        // then SEQUENTIAL.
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

    private boolean isPlayingThisPlaylist() {
        // False while the service is unbound or either playlist is missing.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Carries the service's current track and state over to a newly loaded
     * playlist and hands that playlist to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The callers have already assigned newPlaylist to playlist, so this compares the
                // service's playlist with the new one; when they are identical, the index matching
                // is skipped.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    // A service holding a different playlist keeps it: the method returns without
                    // handing this one over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when the item there is still the
                    // service's current item; otherwise the current item is searched in the new
                    // playlist, first as an item and then by URI. Example: with no current index
                    // (-1) and the current item at position 5 of the new playlist, index becomes
                    // 5; if neither search finds it, index stays -1 and the new playlist's index
                    // is left unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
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
                // The service's playback state is copied even when the playlists are identical.
                newPlaylist.playerState = audioService.getState();
            }
            // A service with no playlist skips the matching and simply receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Reconciles, off the UI thread, the cache service's record for each track of the playlist
     * with the files on disk and with the service's playback, and returns whether any record
     * changed so onPostExecute redraws the list. It reads the activity's fields through activity,
     * which AudioCacheServiceReceiver sets before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio623161 activity;

        @Override
        protected final void onCancelled() {
            // Cancelled
        }

        @Override
        protected final Object doInBackground(Object[] nothing) {
            boolean updateList = false;
            Playlist p = activity.playlist;
            // Without a playlist or a bound cache service there is nothing to check, and false is
            // returned.
            if (p != null && activity.cacheService != null) {
                boolean enabled = CachePolicy.isCacheEnabled();
                boolean autoCache = CachePolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = p.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    // When another playlist is playing, currentItem is AudioItem.empty(), and
                    // isSameAs against it decides isCurrentItem.
                    AudioItem currentItem = playingThisPlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int tracks = p.size();
                    // The loop checks isCancelled on each pass, so a newer sync or onStop ends it
                    // early.
                    for (int i = 0; i < tracks && !isCancelled(); i++) {
                        AudioItem item = p.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.cacheService.containsItem(uri)) {

                                // See if the database is valid or needs to be
                                // cleaned up
                                CacheItem ci = activity.cacheService.getItem(uri);
                                // A marked record stays marked only if caching is enabled and its
                                // named file exists; otherwise the mark is removed.
                                if (ci.marked) {
                                    boolean cacheWorks = enabled &&
                                        activity.cacheService != null &&
                                        ci.fileName != null && ci.fileName.length() > 0 &&
                                        (new File(activity.cacheService.getFilePath(
                                        ci.fileName))).exists();
                                    if (!cacheWorks)  // Cached file is missing
                                    {
                                        activity.cacheService.setMarked(uri, false);
                                        updateList = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unmarked DOWNLOADED record is marked when its file exists
                                    // and reset to NONE when it does not; in either case the list
                                    // needs a redraw.
                                    boolean cacheWorks = enabled &&
                                            activity.cacheService != null &&
                                            ci.fileName != null &&
                                            ci.fileName.length() > 0 &&
                                            (new File(
                                                    activity.cacheService.getFilePath(
                                                            ci.fileName))).exists();
                                    if (cacheWorks)  // Downloaded file exists
                                    {
                                        activity.cacheService.setMarked(uri, true);
                                    } else {  // Nothing downloaded
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    updateList = true;
                                }

                                // See if queued or stale
                                CacheItem.CacheState newState = ci.state;
                                // Queued downloads start only when CachePolicy allows downloads,
                                // and only for downloadable items that are not live streams.
                                // PLAYING or STREAMING on a track that is not the current item of
                                // this playlist is set back to STOPPED.
                                if (autoCache && newState == CacheItem.CacheState.QUEUED) {
                                    // Start downloading and caching
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if (newState == CacheItem.CacheState.PLAYING ||
                                        newState == CacheItem.CacheState.STREAMING) {

                                    // See if it's really playing
                                    if (!playingThisPlaylist || !isCurrentItem) {
                                        // Switch back to the default state
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheState.STOPPED);
                                        updateList = true;
                                    }
                                }
                            }

                            // Fix the state if necessary
                            if (playingThisPlaylist) {
                                // The current item gets STREAMING or PLAYING while the service
                                // plays, or PAUSED while it is paused; this runs whether or not
                                // containsItem found a record for it.
                                if (isCurrentItem) {
                                    // Ensure the current playing item is
                                    // labeled as such
                                    if (activity.audioService.isPlaying()) {
                                        activity.cacheService.setStatus(uri,
                                                activity.audioService.isStreaming() ?
                                                    CacheItem.CacheState.STREAMING :
                                                    CacheItem.CacheState.PLAYING);
                                        updateList = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheState.PAUSED);
                                        updateList = true;
                                    }
                                }
                            }
                        }
                    }
                } else {  // Audio service not available
                    // With no audio service only the file checks run, and the playback states are
                    // left as they are.
                    int tracks = p.size();
                    for (int i = 0; i < tracks && !isCancelled(); i++) {
                        AudioItem item = p.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.containsItem(uri)) {

                                // See if the database is valid or needs to be
                                // cleaned up
                                CacheItem ci = activity.cacheService.getItem(uri);
                                if (ci.marked) {
                                    boolean cacheWorks = enabled &&
                                        activity.cacheService != null &&
                                        ci.fileName != null && ci.fileName.length() > 0 &&
                                        (new File(activity.cacheService.getFilePath(
                                        ci.fileName))).exists();
                                    if (!cacheWorks)  // Cached file is missing
                                    {
                                        activity.cacheService.setMarked(uri, false);
                                        updateList = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheWorks = enabled &&
                                            activity.cacheService != null
                                            && ci.fileName != null
                                            && ci.fileName.length() > 0
                                            && (new File(
                                                    activity.cacheService.getFilePath(
                                                            ci.fileName))).exists();
                                    if (cacheWorks)  // Downloaded file exists
                                    {
                                        activity.cacheService.setMarked(uri, true);
                                    } else {  // Nothing downloaded
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    updateList = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return updateList;
        }

        @Override
        protected final void onPostExecute(Object updateListObj) {
            // A cancelled task skips the redraw, so only the latest sync refreshes the list.
            Boolean updateList = (Boolean)updateListObj;
            if (!isCancelled() && updateList && activity.recyclerView != null) {
                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts of the ringtone service, registered in
     * onStart.
     */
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
     * Handles the playlist manager's replies on the UI thread: a loaded or expanded playlist
     * replaces the activity's, a missing saved playlist starts an expansion, and an expansion
     * error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String statusId;
            if ("com.mivorio.dev609878.app582424.Audio623161.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before playlist is replaced, so it asks whether the service held no
                // playlist or the previous one; it is false without a service, which is why
                // audioService is used below without a null check.
                boolean samePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the swap and applied to the new playlist, so a load
                // keeps the user's shuffle and repeat choices.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio623161_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    // Tell the list view to update
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Save the loaded playlist in case the service is
                    // restarted
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressTicker != null) {
                            progressTicker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev609878.app582424.Audio623161.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Expand the playlist
                expandPlaylist();
            } else if ("com.mivorio.dev609878.app582424.Audio623161.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean samePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio623161_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    // Tell the list view to update
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Done with the refresh progress
                stopRefreshAnimation();
            } else if ("com.mivorio.dev609878.app582424.Audio623161.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev609878.app582424.Audio623161.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                statusId = intent.getStringExtra(
                        "com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS");
                if (statusId != null) {
                    // valueOf throws IllegalArgumentException for a status name PlaylistStatus
                    // does not define; only ERROR_EXPANDING is acted on.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusId);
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

    /**
     * Updates the controls from the audio service's broadcasts, but only while the service plays
     * this activity's playlist; all others are ignored, including any that arrive before the
     * service is bound.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            final AudioService.PlaybackState state;
            if ("com.mivorio.dev609878.app582424.broadcast.STATE_CHANGED".equals(
                    action)) {
                String stateName = intent.getStringExtra(
                        "com.mivorio.dev609878.app582424.extra.STATE");
                intent.getIntExtra(
                        "com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                state = AudioService.PlaybackState.valueOf(
                                   stateName);
                switch (state) {
                    // Preparing shows the pause button at once and resets the position and time
                    // while the player loads.
                    case Preparing:
                        if (audioService != null) {
                            String nowPlaying = audioService.getNowPlayingText();
                            setTrackTitle(nowPlaying);
                        }
                        updatePlayPauseButtons(true);
                        showCurrentTimeView();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // Fall through
                    case Stopped:
                        // Stopped resets the controls and blanks the title unless it already shows
                        // no_track; Playing goes through updateControls, which restarts the seek
                        // updater.
                        if (state == AudioService.PlaybackState.Stopped) {
                            // Clear the seek bar progress
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            showCurrentTimeView();
                            if (currentStatusText != null && !currentStatusText.
                                    equals(getString(R.string.no_track))) {
                                // Clear the current status text until more
                                // information is received
                                setTrackTitle("");
                            }
                        } else {  // Playing
                            updateControls();
                            updatePlayPauseButtons(true);
                            showCurrentTimeView();
                        }
                        break;
                    // Paused starts the blinking of the time text.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressTicker != null) {
                            progressTicker.start();
                        }
                        break;
                }

                // Update list with current play status
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev609878.app582424.broadcast.POSITION_CHANGED".equals(
                    action)) {
                // A missing SEEK_POSITION extra reads as 0.
                if (seekBar != null) {
                    final int position = intent.getIntExtra(
                            "com.mivorio.dev609878.app582424.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(
                            TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev609878.app582424.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
                    action)) {
                String s = intent.getStringExtra(
                        "com.mivorio.dev609878.app582424.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; while the service is stopped, new text is blanked
                // unless no_track is showing.
                if (s == null || s.length() == 0) {
                    s = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() ==
                        AudioService.PlaybackState.Stopped &&
                        currentStatusText != null &&
                        !currentStatusText.equals(getString(R.string.no_track))) {
                    // Clear the current status text until more information
                    // is received
                    s = "";
                }
                setTrackTitle(s);
            } else if ("com.mivorio.dev609878.app582424.broadcast.TRACK_CHANGED".equals(
                    action)) {
                // Nothing to do
            } else if ("com.mivorio.dev609878.app582424.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra(
                        "com.mivorio.dev609878.app582424.extra.ERROR_MESSAGE");
                // An error message replaces the title text; a missing message changes nothing.
                if (s != null) {
                    setTrackTitle(s);
                }
            }
        }
    }

    /**
     * Every cache broadcast cancels any running sync and starts a new CacheSyncTask on the current
     * state, so a burst of status changes ends with one list redraw.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio623161.this;
            cacheTask.execute();
        }
    }
}
