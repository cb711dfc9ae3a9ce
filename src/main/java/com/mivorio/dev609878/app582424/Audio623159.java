/*
 * Shows a list of audio tracks with play, pause, seek, shuffle and repeat controls, and drives
 * playback through a bound AudioService instead of playing anything itself. The playlist is either
 * built at once from resource arrays or requested from the Audio623159_PlaylistManager service.
 * That service's results come back as local broadcasts to PlaylistManagerReceiver and are read
 * from its static current playlist. AudioServiceReceiver keeps the controls in step with the
 * service, while AudioCacheService and CacheSyncTask keep per-track download states current.
 * Shuffle and repeat modes are stored in SharedPreferences and take precedence over the playlist's
 * own values. onCreate builds or requests the playlist, onStart binds both services and registers
 * four receivers, and onStop saves, unbinds and unregisters them again.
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
 * Two fields carry most of the shared state: playlist, the list this screen shows, and
 * audioService, set only while bound. Most UI updates first check isPlaylistPlaying, so the
 * controls follow the service only while it holds this same playlist.
 */
public class Audio623159 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.PlaylistAdapterCallback {
    /**
     * Static, so one gate is shared by every instance of the activity; shouldShowAds asks it with
     * the key "none".
     */
    private static AdGate adGate = new AdGate();

    /**
     * Lower-cases the activity type "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        String eventName = "Audio".toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions that SetRingtoneService
     * broadcasts after setAsSound starts it, and unregistered in onStop.
     */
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
     * Receives the outcome of the LOAD, EXPAND and SAVE requests sent by loadPlaylist,
     * expandPlaylist and savePlaylist. The intents carry no playlist; a loaded or expanded list is
     * read from Audio623159_PlaylistManager.getCurrentPlaylist().
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev609878.app582424.Audio623159.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it records whether the service was
                // following the old list or had none at all; only in that case is the service
                // moved to the new list below.
                final boolean usingAudioPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // The modes are read before the swap because getShuffleMode and getRepeatMode fall
                // back to the playlist field; the stored preference values are then forced onto
                // the loaded list, overriding whatever modes it carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // A null result leaves the current playlist and the UI untouched.
                Playlist pl = Audio623159_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update the audio service's playlist to match the loaded playlist
                    updateServicePlaylist(playlist);

                    // Binds the new list to the adapter or creates the adapter, restores the
                    // scroll position and may start a pending auto-play track.
                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the just-loaded list back through the manager. This also republishes
                    // it as the manager's current playlist.
                    savePlaylist();

                    // startPosition 0 makes the next play begin at the start of the track rather
                    // than at a remembered offset.
                    if (usingAudioPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Refreshes seek bar, times and title now that the service may hold the new
                    // list.
                    updateControls();

                    // A paused service on this playlist gets the same flashing time label as a
                    // Paused state broadcast.
                    if (audioService != null) {
                        // Start playlist's blinking
                        if (isPlaylistPlaying() &&
                                (audioService.getState() == AudioService.PlaybackState.Paused)) {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev609878.app582424.Audio623159.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager had no usable saved copy, so the list is rebuilt from the resource
                // arrays; expandPlaylist also starts the refresh animation that the EXPANDED or
                // ERROR branch later stops.
                expandPlaylist();
            }
            else if ("com.mivorio.dev609878.app582424.Audio623159.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as the LOADED branch, except there is no save here, because
                // expandPlaylist already asks for SAVE_AFTER_EXPANDING, and updateControls is not
                // called.
                final boolean usingAudioPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio623159_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update the audio service's playlist to match the loaded playlist
                    updateServicePlaylist(playlist);

                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (usingAudioPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs even when no playlist came back, so the refresh animation started by
                // expandPlaylist always ends on this broadcast.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev609878.app582424.Audio623159.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}
            else if ("com.mivorio.dev609878.app582424.Audio623159.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds the name of a PlaylistStatus constant;
                // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is not
                // one of them.
                String status = intent.getStringExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus psStatus = PlaylistStatus.valueOf(status);
                    switch (psStatus) {
                        // Only a failed expansion needs handling here, to end the refresh
                        // animation that expandPlaylist started.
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
     * Any cache broadcast (status change, downloaded, deleted, error) restarts the reconciliation.
     * The running task is cancelled first, so at most one CacheSyncTask is kept in cacheSyncTask
     * at a time.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (cacheSyncTask != null)
                cacheSyncTask.cancel(true);
            // An AsyncTask can execute only once, so a fresh instance is created on every
            // broadcast.
            cacheSyncTask = new CacheSyncTask();
            // Must be set before execute because doInBackground reads the playlist and both
            // services through this reference.
            cacheSyncTask.activity = Audio623159.this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Hands newPlaylist to the service while keeping the service's place in it. Callers assign
     * playlist = newPlaylist first, so the identity test below compares the service's list with
     * the new one. If the service holds a different list entirely, it returns and leaves the
     * service alone. Otherwise the current index is carried over: for example, if the service is
     * playing item X at index 3 and X sits at index 5 in the new list, the new list's current
     * index becomes 5.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // Trust the service's own index only if the item at that index is still the
                    // one the service reports as current.
                    int currentPosition = servicePlaylist.getCurrentIndex();
                    if (currentPosition == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentPosition), audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            // Look the playing item up by identity first, then by URI, for lists
                            // rebuilt with new item objects; -1 means it is no longer present.
                            currentPosition = newPlaylist.indexOf(currentAudioItem);
                            if (currentPosition == -1)
                                currentPosition = newPlaylist.indexOfUri(currentAudioItem.uri);
                        }
                        else
                            currentPosition = -1;
                    }
                    // An index of -1 or one out of range leaves newPlaylist's own current index in
                    // place.
                    if (newPlaylist.isValidIndex(currentPosition))
                        newPlaylist.setCurrentIndex(currentPosition);
                }

                // Copies the service's playback state onto the list, which saveListPosition later
                // persists as "playerState".
                newPlaylist.playerState = audioService.getState();
            }

            // Also reached when the service had no playlist at all; then the new list is simply
            // installed.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * -1 means no skin color was supplied: the background then stays unchanged, and the toolbar
     * color is derived from the theme by applyColors(int).
     */
    @Override
    protected final void applyColors(int skinBackgroundColor, int skinToolbarColor) {
        if (skinBackgroundColor != -1) {
            backgroundColor = skinBackgroundColor;
            // The controls layout comes from the ViewStub inflated in onCreate, so it can be
            // absent if that inflation did not happen.
            final LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null)
                controlLayout.setBackgroundColor(backgroundColor);
        }
        applyColors(skinToolbarColor);
    }

    /**
     * The class names come straight from the R.array.activity_000_classes string array.
     */
    @Override
    public final String[] getActivityClasses() {
        String[] classNames = Audio623159.this.getResources().getStringArray(R.array.activity_000_classes);

        return classNames;
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio623159_activity_title);
    }

    /**
     * If the menu item does not exist yet (before onCreateOptionsMenu), the request is remembered
     * in startProgressWhenReady, and onCreateOptionsMenu starts the animation once the item is
     * found.
     */
    private void startRefreshAnimation() {
        startProgressWhenReady = refreshItem == null;
        if (refreshItem != null) {
            // Expanding the refresh item's action view is what shows the running state.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Clears the deferred flag too, so a later menu rebuild does not start an animation that has
     * already been stopped.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private int backgroundColor;
    /**
     * Mirrors the text last passed to setTrackTitle, even when no title view exists. Other methods
     * compare it with the no_track string to decide whether the title may be overwritten, and it
     * is saved as "StatusText".
     */
    private String statusText;

    private static boolean initialized = true;
    /**
     * Set only in playerConnection.onServiceConnected and cleared in onDestroy; every use is
     * guarded by a null check or by isPlaylistPlaying.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects; actions fall back to sending intents to AudioCacheService
     * while it is null.
     */
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Assigned in onCreate from R.id.recycler; several methods call getAdapter on it without a
     * null check, so it must exist before any of them runs.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager broadcastManager;

    /**
     * True between a cache service connection and its unbind in onStop; onStart binds only while
     * it is false.
     */
    private boolean cacheBound;
    private AudioCacheServiceReceiver cacheServiceReceiver;

    /**
     * Every broadcast is ignored unless the service holds this activity's playlist, so playback of
     * another list never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlaylistPlaying())
                return;

            if ("com.mivorio.dev609878.app582424.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.STATE");
                intent.getIntExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);

                // valueOf throws for a missing or unknown state name, so the sender must put a
                // PlaybackState name in the STATE extra.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
                switch (playerState) {
                    // Paused: show the play button and start flashing the current time.
                    case Paused:
                        setPlayingControls(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    // Playing: updateControls re-reads duration and position and schedules
                    // progressRunnable, then restartBlink ends any flashing and leaves the time
                    // visible.
                    case Playing:
                        updateControls();

                        setPlayingControls(true);
                        restartBlink();
                        break;
                    case Stopped:
                        // onStop clears seekBar, so it is looked up again here.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        setPlayingControls(false);
                        restartBlink();
                        // The title is cleared after a stop unless it already shows the no_track
                        // text, which is left in place.
                        if (statusText != null && !statusText.equals(Audio623159.this.getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Preparing: show the upcoming track's text and the pause button at once, and
                    // reset the position to zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        setPlayingControls(true);
                        restartBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }

                // Rows are redrawn so each one reflects the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev609878.app582424.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Uses the same units as the seek bar's maximum, which updateControls sets
                    // from audioService.getDuration().
                    int position = intent.getIntExtra("com.mivorio.dev609878.app582424.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev609878.app582424.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track message. While the service is stopped and a
                // real title is showing, the title is blanked instead, matching the Stopped branch
                // above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null && !statusText.equals(Audio623159.this.getString(R.string.no_track))))
                    text = "";

                setTrackTitle(text);
            }
            else if ("com.mivorio.dev609878.app582424.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev609878.app582424.broadcast.ERROR".equals(action)) {
                // The error text replaces the track title; a broadcast without a message leaves
                // the title alone.
                String msg = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.ERROR_MESSAGE");
                if (msg != null)
                    setTrackTitle(msg);
            }
        }

    }

    /**
     * Set while the track info dialog is open; the OK button and cancel clear it, and it is saved
     * and restored across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the dialog's description, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold what the info dialog shows; onPrepareDialog hides each section
     * whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null means a fetch is pending, and it is saved as
     * "GettingTrackInfo" so it can resume after recreation.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of a live stream whose last lookup failed; isDifferentHtml compares against it. volatile
     * makes a write from any thread visible to the UI thread that reads it.
     */
    volatile String lastBadHtml;

    /**
     * When true, the next updateAdapter or service connection starts track 0; it is reset once
     * that has been handled.
     */
    private boolean pendingRefresh;
    private boolean retainingInstance;
    /**
     * The menu's refresh item, or null while the menu is not built or the refresh entry was
     * removed.
     */
    private MenuItem refreshItem;
    /**
     * A refresh animation requested before the menu existed; saved across recreation as
     * "StartProgressWhenActionReady".
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh entry; set when the playlist is expandable.
     */
    private boolean needRefresh;

    private View trackInfoView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTime;
    private TextView totalTime;
    private TextView titleView;
    /**
     * Reloaded from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;
    /**
     * Both default to a mostly opaque white (alpha 0xDF); applyColors overwrites them.
     * primaryColor tints the main controls and active indicators, secondaryColor the inactive
     * ones.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * serviceBound is true between onServiceConnected and onStop or disconnect. bindPending marks
     * a bind that has been requested but not yet connected, so onStart and playTrack do not bind
     * twice.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * These flags gate both the context menu entries and their handlers.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Whether the track resource arrays need expanding through the playlist manager; decides
     * between asynchronous loading and a direct build in onCreate.
     */
    private boolean playlistExpandable;

    /**
     * Passed to MenuActionHandler.getTitle to build the fallback share text.
     */
    int selectedIndex = -1;
    /**
     * The sound type (1 ringtone, 2 notification, 3 alarm) and row index waiting for a permission;
     * -1 means nothing is pending. The type also serves as the permission request code.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;

    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * The display rotation read in onCreate, -1 if no display was available.
     */
    private int rotation = -1;

    /**
     * Each tick shows or hides the current time label and then flips blinkVisible. Because
     * blinkVisible starts false, the first tick hides the label, the second shows it, and so on.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTime != null) {
                currentTime.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }});

    /**
     * The intent carries only the action and file name; the playlist itself is published with
     * setCurrentPlaylist before the manager service is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev609878.app582424.Audio623159.PlaylistManager.action.SAVE", null, this, Audio623159_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", "Audio623159_playlist.json");
        Audio623159_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * maxAgeMillisecs travels with the request; onCreate passes 86400000 (24 hours), or 0 when
     * track info is open or being fetched. The reply arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent loadIntent = new Intent("com.mivorio.dev609878.app582424.Audio623159.PlaylistManager.action.LOAD", null, this, Audio623159_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", "Audio623159_playlist.json");
        loadIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
    }

    /**
     * Publishes a fresh expander built with this playlist's fixed id, current modes and owner
     * class name, then passes the resource array ids for files, titles, descriptions and types.
     * The manager saves the result to the same JSON file and replies with PLAYLIST_EXPANDED or
     * ERROR.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev609878.app582424.Audio623159.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio623159_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio623159/playlist_582424_609878_623159";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio623159_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILES_RES_ID", R.array.Audio623159_track_files);
        expandIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio623159_track_titles);
        expandIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio623159_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio623159_track_types);
        expandIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", "Audio623159_playlist.json");
        expandIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Stopping the timer alone could leave the label hidden partway through a flash, so it is made
     * visible explicitly.
     */
    private void restartBlink() {
        if (blinkTimer != null && currentTime != null) {
            blinkTimer.stop();
            currentTime.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll position. Auto-play runs only when the service is stopped, or is paused on a
     * different list: a launch-intent track in autoPlayTrack is played once and then cleared,
     * otherwise a pendingRefresh plays track 0. Without a playlist or a bound service none of this
     * runs, and playerConnection handles it on connect instead.
     */
    private void updateAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio623159));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean usingAudioPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !usingAudioPlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else {
                // Nothing pending, so the service is left as it is.
                if (!pendingRefresh)
                    return;

                boolean usingAudioPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !usingAudioPlaylist)) {
                    playTrack(0);
                }
            }

            pendingRefresh = false;
        }
    }

    /**
     * Marks the row current, installs this playlist in the service and sends the play action with
     * the index. Nothing happens if the adapter has no item at that index or the service is
     * unbound.
     */
    private void playTrack(int trackIndex) {

        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX", trackIndex);
            startService(startIntent);
            // Clearing the cached title view makes the next updateControls replace the title with
            // the service's now-playing text.
            titleView = null;
            // If unbound, binding with the same intent lets playerConnection update the controls
            // once connected; otherwise they are updated now.
            if (!serviceBound) {
                bindPending = true;
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updateControls();
        }
    }

    /**
     * The list this activity shows. Replaced by manager broadcasts, and by the service's own
     * instance when the service already holds the same playlist.
     */
    private Playlist playlist;

    /**
     * Re-finds the seek bar each time and stops if the layout has none. Without a service playing
     * this list it resets everything to 0:00 and the no_track text. Otherwise it loads duration
     * and position from a prepared service, schedules progressRunnable one second ahead while
     * playing, and installs the seek listener.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        if (audioService == null || !isPlaylistPlaying()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayingControls(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            restartBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
        else {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when none is showing yet or it shows no_track, so
                // text set by a broadcast is kept.
                if (titleView == null || statusText == null || statusText.equals(Audio623159.this.getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getCurrentPosition();
                // -1 from the service means the position is unknown, shown as 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    String time = TimeFormatter.format(position);
                    setCurrentTime(time);
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                if (duration != -1) {
                    String time = TimeFormatter.format(duration);
                    setTotalTime(time);
                }
                else
                    setTotalTime("0:00");

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
            else
                seekBar.setProgress(0);
            // A user drag seeks the service only while it plays this list, but the time label
            // follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (fromUser && audioService != null) {
                                if (isPlaylistPlaying())
                                    audioService.seekTo(progress);
                                String time = TimeFormatter.format(progress);
                                setCurrentTime(time);
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) { }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) { }

                    }
            );

            setPlayingControls(audioService.isPlaying());
        }
    }

    /**
     * With SHUFFLE only the tint changes and the current drawable is kept; SEQUENTIAL and unknown
     * modes get the plain shuffle icon in secondaryColor. SRC_IN replaces the icon's own color
     * with the tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (repeatButton == null)
            return;

        int colorId = 0;
        switch (shuffleMode) {
            case SEQUENTIAL:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                colorId = secondaryColor;
                break;
            case SHUFFLE:
                colorId = primaryColor;
                break;
            default:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        repeatButton.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies the mode to the local list, shuffling it, and to the service's list. The service
     * list is shuffled separately only if its order differs from the local one, so an already
     * matching order is not reshuffled. The mode name is stored with commit, which writes
     * synchronously, and a toast is shown only for non-empty text; menu callers pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean usingAudioPlaylist = false;
                if (playlist != null)
                    usingAudioPlaylist = servicePlaylist.hasSameOrder(playlist);
                if (!usingAudioPlaylist)
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (statusText != null && statusText.length() > 0)
            showToast(statusText);
    }

    /**
     * OFF shows the repeat icon in secondaryColor, ONE_TRACK the repeat-one icon in primaryColor,
     * ALL_TRACKS the repeat icon in primaryColor; the SRC_IN filter set at the end is what stays
     * on the icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton == null)
            return;

        int colorId = 0;
        switch (repeatMode) {
            case OFF:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                colorId = secondaryColor;
                break;
            case ONE_TRACK:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                colorId = primaryColor;
                break;
            case ALL_TRACKS:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                repeatButton.setColorFilter(color);
                colorId = primaryColor;
                break;
            default:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        repeatButton.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The mode goes to the service, to the local list and to preferences under REPEAT_MODE; the
     * next getRepeatMode reads it from there.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (statusText != null && statusText.length() > 0)
            showToast(statusText);
    }

    /**
     * Polls the service once a second while it plays and reschedules itself only while isPlaying
     * holds, so polling ends after a pause or stop. A position of -1 is passed to setProgress,
     * which ProgressBar clamps to 0.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String time = TimeFormatter.format(position);
                        setCurrentTime(time);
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
     * Null or empty text shows nothing.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(Audio623159.this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * The same listener handles OK and Cancel and tells them apart by which; dismissing with back
     * or an outside touch goes to cancelListener.
     */
    private void showConfirm(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Playback of another list always counts as not playing. Exactly one of play and pause is
     * visible when both buttons exist.
     */
    private void setPlayingControls(boolean playing) {
        playing = playing && isPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setVisibility(!playing ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * True for a non-null URI that differs from the last failed stream, so a stream that just
     * failed is not queried again.
     */
    private boolean isDifferentHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Row index from the "AutoPlayTrack" launch extra, read only on a fresh start; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Remembers the request, then checks storage write permission. When granted, the sound is set
     * at once and the pending values cleared. Otherwise the system request is made, after an
     * explanation dialog if the platform asks for one, with the type as request code so
     * onRequestPermissionsResult can finish it.
     */
    private void requestSaveSound(final int type, final int trackIndex) {
        pendingType = type;
        pendingPosition = trackIndex;
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Declining or cancelling the explanation dialog clears the pending request.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirm(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {@Override public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio623159.this, new String[] {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                        }
                }},
                new DialogInterface.OnCancelListener() {@Override public void onCancel(DialogInterface dialog) {
                    pendingType = -1;
                    pendingPosition = -1;
                }});
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else {
            // Maps the type codes 1, 2 and 3 to RingtoneManager's ringtone, notification and alarm
            // types; any other code does nothing.
            switch (type) {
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
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks to open the system write-settings screen for this package with request code 50;
     * onActivityResult re-checks the permission and re-enters requestSaveSound with the pending
     * values.
     */
    private void showSettingsPermissionRequest(final int type, final int trackIndex) {
        pendingType = type;
        pendingPosition = trackIndex;
        showConfirm(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {@Override public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev609878.app582424"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingPosition = -1;
                }
        }},
        new DialogInterface.OnCancelListener() {@Override public void onCancel(DialogInterface dialog) {
            pendingType = -1;
            pendingPosition = -1;
        }});
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) this permission is granted at install, so it counts as
        // granted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(trackTitle);
    }

    private void setTotalTime(String totalTimeText) {
        if (totalTime == null)
            totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setText(totalTimeText);
    }

    /**
     * -1 takes the text color of the R.attr.toolbar_theme theme, if that attribute resolves, and
     * otherwise keeps the current primaryColor. secondaryColor starts equal to primaryColor and is
     * then derived from the same theme. Primary tints the play, pause, previous and next buttons
     * and the three texts; secondary tints the shuffle and repeat indicators.
     */
    private void applyColors(int color) {
        if (color == -1) {
            // Get the toolbar text color
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                int colorId = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                color = colorId;
                primaryColor = colorId;
            }
        }
        else
            primaryColor = color;
        // Default for secondary color
        secondaryColor = primaryColor;
        // With no toolbar theme, secondary stays equal to primary.
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            int colorId = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resId), primaryColor);
            secondaryColor = colorId;
        }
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

    private void setCurrentTime(String currentTimeText) {
        if (currentTime == null)
            currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setText(currentTimeText);
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid row, not a live
     * stream, and for ringtones a phone radio. Each failure shows a long toast naming the problem.
     * Only when all pass is SetRingtoneService started with the item, the playlist folder and the
     * type, and its outcome arrives as broadcasts to SetRingtoneReceiver.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted())
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),Toast.LENGTH_LONG).show();
        else {
            error: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                    if (audioItem != null) {
                        if (audioItem.type.isLiveStream()) {
                            Toast.makeText(this,
                                    getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        } else {
                            if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            else {
                                Intent intent = new Intent(this, SetRingtoneService.class);
                                intent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.AUDIO_ITEM", audioItem);
                                intent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                                intent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                                startService(intent);
                            }
                        }
                        break error;
                    } else
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Only a TelephonyManager reporting PHONE_TYPE_NONE means no telephony; a missing manager
     * counts as telephony present.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            return false;
        return true;
    }

    private static boolean isExternalStorageMounted() {
        // Only the fully mounted state counts; a read-only mount reports a different state string.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Throws for any type other than the three RingtoneManager constants that requestSaveSound and
     * onRequestPermissionsResult pass in.
     */
    private String getSoundTypeName(int ringtoneType) {
        if (ringtoneType == RingtoneManager.TYPE_NOTIFICATION) {
            return getString(R.string.notification_sound);
        }
        if (ringtoneType == RingtoneManager.TYPE_ALARM) {
            return getString(R.string.alarm_sound);
        }
        if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            return getString(R.string.ringtone);
        }
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * Play, pause and stop are sent to the service as actions it names itself. Previous and next
     * go to the service while it plays this list; otherwise they only move the local current index
     * and redraw the rows, without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        final int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The play button always installs this playlist in the service and plays its
                // current index, or 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
                startService(startIntent);
                getEventName();
                getString(R.string.Audio623159_activity_title);
            }
        }
		else if (id == R.id.pause) {
        	if (audioService != null) {
        		Intent stopIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        		startService(stopIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev) {
            if (isPlaylistPlaying()) {
                Intent stopIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent stopIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
            // mode.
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

    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * A named private preferences file holding shuffle and repeat; the list position is kept
     * separately in the activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev609878.app582424.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Defaults to OFF when nothing is stored; valueOf throws if the stored name matches no
     * RepeatMode. Returns null only when no preferences object is available.
     */
    private Playlist.RepeatMode readRepeatPref() {
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeStr = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeat = Playlist.RepeatMode.valueOf(repeatModeStr);
        }
        return repeat;
    }

    /**
     * Defaults to SEQUENTIAL; like readRepeatPref, it throws for an unknown stored name.
     */
    private Playlist.ShuffleMode readShufflePref() {
        Playlist.ShuffleMode shuffle = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeStr = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffle = Playlist.ShuffleMode.valueOf(shuffleModeStr);
        }
        return shuffle;
    }

    /**
     * The stored preference wins; the playlist's mode, then the service's, then SEQUENTIAL are
     * consulted only when readShufflePref returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = null;
        shuffle = readShufflePref();
        if (shuffle == null) {
            if (playlist != null)
                shuffle = playlist.shuffleMode;
            else {
                if (audioService != null)
                    shuffle = audioService.getShuffleMode();
                else
                    shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * Same order as getShuffleMode: preference, then the playlist's mode, then the service's, then
     * OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = null;
        repeat = readRepeatPref();
        if (repeat == null) {
            if (playlist != null)
                repeat = playlist.repeatMode;
            else {
                if (audioService != null)
                    repeat = audioService.getRepeatMode();
                else
                    repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    /**
     * Scrolls to the saved "listIndex", or to the top when none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (NO_POSITION), along
     * with the playlist's player state name and current index. commit writes synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION)
                position = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", position);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service's list is the same playlist as this one, whether it is playing,
     * paused or stopped.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The item id is the row index and the group id is the action, both set in
     * onCreateItemContextMenu. Groups 1 to 3 set sounds after the write-settings and storage
     * checks; 4 shares, 6 shows track info, 11, 12, 13 and 19 manage downloads, and 14 to 18
     * control playback of that row. Unknown groups and id -1 go to the base class; handled groups
     * return true even when the action is disabled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int listPosition = item.getItemId();
        if (listPosition == -1)
            return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSaveSound(1, listPosition);
                    } else {
                        showSettingsPermissionRequest(1, listPosition);
                    }
                }
                break;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSaveSound(2, listPosition);
                    } else {
                        showSettingsPermissionRequest(2, listPosition);
                    }
                }
                break;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSaveSound(3, listPosition);
                    } else {
                        showSettingsPermissionRequest(3, listPosition);
                    }
                }
                break;
            }
            case 4: {
                Intent shareIntent = null;
                if (shareEnabled) {
                    String msg = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listPosition);
                        if (audioItem != null) {
                            // The share text wraps the track label in the listening_to format; an
                            // empty result falls back to the title from MenuActionHandler.
                            msg = buildTrackLabel(audioItem);
                            if (msg.length() == 0)
                                msg = getString(R.string.listening_to, MenuActionHandler.getTitle(this, selectedIndex));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            }
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listPosition);
                    if (audioItem != null) {
                        // Must be set before showDialog: onPrepareDialog reads trackInfoItem to
                        // decide which fetch to start.
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case 14:
            case 15:
                playTrack(listPosition);
                getEventName();
                getString(R.string.Audio623159_activity_title);
                break;
            case 16: {
                // Pauses only when this row is the service's current track in this list, so
                // pausing another row does nothing.
                if (audioService != null && playlist != null) {
                    boolean usingAudioPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (usingAudioPlaylist && playlist.isCurrentIndex(listPosition)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent stopIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null) {
                    boolean usingAudioPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (usingAudioPlaylist && playlist.isCurrentIndex(listPosition)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }
            // Rewinds the row: the current track is sought to 0 and its cached progress reset,
            // while another row only has its cached progress reset. Rows are redrawn if anything
            // changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean usingAudioPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean playlistSelected = false;
                    if (usingAudioPlaylist && playlist.isCurrentIndex(listPosition)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(listPosition), 0);
                        playlistSelected = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(listPosition), 0);
                        playlistSelected = true;
                    }
                    if (playlistSelected) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Downloads the row and plays it afterwards. A play intent for that row is wrapped in
            // a PendingIntent and handed over with the download, together with a second
            // PendingIntent for reloading this playlist. IdGenerator supplies distinct request
            // codes so the two PendingIntents stay separate. Live streams and items that are not
            // downloadable are skipped.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listPosition);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();

                        Playlist queue = playlist;
                        String trackTitle = audioItem.title;

                        final Intent playIntent = new Intent("com.mivorio.dev609878.app582424.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX", listPosition);
                        playIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
                        if (queue != null)
                            playIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_ID", queue.id);
                        playIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_MANAGER_PREFIX", Audio623159_PlaylistManager.getActionPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty())
                            playIntent.putExtra("com.mivorio.dev609878.app582424.extra.TITLE", trackTitle);

                        Intent loadIntent = Audio623159_PlaylistManager.createLoadIntent(this, "Audio623159_playlist.json");
                        playIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
                                this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent startPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (startPlayIntent != null) {
                            // A bound cache service takes the download directly; otherwise the
                            // same request is sent as a DOWNLOAD intent with autoplay on.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, startPlayIntent);

                                getEventName();
                                getString(R.string.Audio623159_activity_title);
                                break;
                            }

                            final Intent downloadIntent = new Intent("com.mivorio.dev609878.app582424.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY_INTENT", startPlayIntent);
                            startService(downloadIntent);

                            getEventName();
                            getString(R.string.Audio623159_activity_title);
                        } else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs the bound cache service; without it the selection is ignored.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(listPosition);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;
            }
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listPosition);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        Intent downloadIntent;
                        // Download only, with autoplay off: a direct call when bound, otherwise a
                        // DOWNLOAD intent to AudioCacheService.
                        if (audioCacheService == null) {
                            downloadIntent = new Intent("com.mivorio.dev609878.app582424.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else
                            audioCacheService.download(audioItem.uri);
                    }
                }
                break;
            }
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listPosition);
                    if (audioItem != null) {
                        Intent downloadIntent;
                        // Deleting the cached copy follows the same pattern with the DELETE
                        // action.
                        if (audioCacheService == null) {
                            downloadIntent = new Intent("com.mivorio.dev609878.app582424.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", audioItem.uri);
                            startService(downloadIntent);
                        }
                        else
                            audioCacheService.deleteCachedFile(audioItem.uri);
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * The share item is shown as an action when there is room, or removed when sharing is off. The
     * refresh item is kept only while needRefresh is set; a refresh animation that was requested
     * before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(mi, menu);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes; a repeat mode
     * other than ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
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
     * The repeat choices need a playlist. The shuffle choices leave consumed false, so the base
     * class also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        boolean consumed = false;
        if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                consumed = true;
            }
        }
        else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                consumed = true;
            }
        }
        else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                consumed = true;
            }
        }
        else if (id == R.id.share) {
            String msg = "";

            // A prepared service shares its now-playing text, unless that is the no_track text,
            // plus the item URI for URL items. Otherwise the label of the playlist's current item
            // is shared, and if the text is still empty a title from MenuActionHandler is used.
            boolean showingAudio = audioService != null && audioService.isPrepared();
            if (showingAudio) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track)))
                    msg = getString(R.string.listening_to, trackTitle);
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isUrl()) {
                    if (msg.length() > 0)
                        msg += " ";
                    msg += audioItem.uri;
                }
            }
            else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    msg = buildTrackLabel(audioItem);
                }
            }

            if (msg.length() == 0)
                msg = getString(R.string.listening_to, MenuActionHandler.getTitle(this, selectedIndex));

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(shareIntent);
            consumed = true;
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            consumed = true;
        }
        else if (id == R.id.refresh) {
            // The scroll position is saved before expanding so the rebuilt list returns to the
            // same place.
            saveListPosition();
            expandPlaylist();
            getEventName();
            getString(R.string.Audio623159_activity_title);
            consumed = true;
        }
        else if (id == R.id.goto_current_track) {
            // Only shows the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            consumed = true;
        }

        if (consumed)
            return true;
        else
            return super.onOptionsItemSelected(item);
    }

    /**
     * Clears the pending fetch at once and does all UI work through handler, so it may be called
     * from any thread. The progress dialog is removed and the info dialog shown. Artist, album and
     * year are cleared here, so onPrepareDialog hides those sections. With a song title, the title
     * is the item title, two line separators and the song title, for example "A", blank line, "B".
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo metadata) {

        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() { @Override public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                String metadataText;
                // ShoutcastInfo.empty() is compared by reference, so callers must pass that same
                // instance to mean no metadata.
                if (metadata == null || metadata == ShoutcastInfo.empty()) {
                    trackInfoTitle = audioItem.title;
                    metadataText = "";
                } else {
                    String nl = System.getProperty("line.separator");
                    trackInfoTitle = (metadata.getSongTitle().length() > 0 ? audioItem.title + nl + nl + metadata.getSongTitle() : audioItem.title);
                    // A non-zero status is shown as online.
                    metadataText = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + nl +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                }
                trackInfoShoutcast = metadataText;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = audioItem.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;

                showDialog(Audio623159.DIALOG_TRACK_INFO);

                isDifferentHtml(audioItem.uri);
            }});
        }
    }

    /**
     * Example: title "Song", no album, artist "Ann", year "1999" gives "Song (Ann, 1999)"; URL
     * items then get " " and the URI appended. An item without a title uses its URI alone. The
     * result is always wrapped in the listening_to format, so a null item gives that format
     * applied to "".
     */
    private String buildTrackLabel(final AudioItem audioItem) {
        String trackLabel = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                trackLabel = audioItem.title;
                final String album = audioItem.album;
                final String artist = audioItem.artist;
                final String year = audioItem.year;
                boolean albumDefined = (album != null && album.length() > 0);
                boolean artistDefined = (artist != null && artist.length() > 0);
                boolean yearDefined = (year != null && year.length() > 0);
                if (albumDefined || artistDefined || yearDefined) {
                    trackLabel += " (";
                    if (albumDefined) {
                        trackLabel += album;
                        if (artistDefined)
                            trackLabel += ", " + artist;
                        if (yearDefined)
                            trackLabel += ", " + year;
                    } else if (artistDefined) {
                        trackLabel += artist;
                        if (yearDefined)
                            trackLabel += ", " + year;
                    } else if (yearDefined)
                        trackLabel += year;
                    trackLabel += ")";
                }
                if (audioItem.isUrl())
                    trackLabel = (trackLabel.length() > 0 ? trackLabel + " " : trackLabel) +
                            audioItem.uri;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0)
                trackLabel = audioItem.uri;
        }
        trackLabel = getString(R.string.listening_to, trackLabel);
        return trackLabel;
    }

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The info dialog keeps its inflated view in trackInfoView for onPrepareDialog and
     * onSaveInstanceState. Cancelling the progress dialog cancels the fetch and removes the
     * dialog, so the next showDialog builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch(id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }})
                    .setOnCancelListener(new DialogInterface.OnCancelListener() { @Override  public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }})
                    .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                final ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(Audio623159.this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Group ids here must match the cases in onContextItemSelected, and every entry uses the row
     * index as its item id. The ringtone entry also requires telephony, and the download entries
     * appear only for downloadable items.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, final int itemIndex) {
        if (playlist == null)
            return;

        if (playlist.isValidIndex(itemIndex)) {
            AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneEnabled && hasTelephony())
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            if (audioItem != null && audioItem.isDownloadable()) {
                menu.add(11, itemIndex, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, itemIndex, 0, R.string.audio_context_menu_download);
                menu.add(13, itemIndex, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, itemIndex, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    /**
     * Negative indexes, such as RecyclerView's NO_POSITION, are ignored.
     */
    @Override
    public final void onTrackSelected(int itemIndex) {
        if (itemIndex < 0)
            return;

        playTrack(itemIndex);
        getEventName();
        getString(R.string.Audio623159_activity_title);
    }

    /**
     * Inflates the music controls, wires the buttons to onClick and sets up the list. Saved
     * track-info and menu state is then restored, and the playlist is built or requested. If the
     * manager is busy, its broadcast delivers the list later. Otherwise an expandable list is
     * loaded asynchronously and a plain one is built from resource arrays and bound immediately.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get a local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio623159_activity_title);

        ViewStub musicControl = (ViewStub) findViewById(R.id.music_controls);
        if (musicControl != null) {
            musicControl.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated layout keeps the id from its own XML instead of taking the
            // stub's id.
            musicControl.setInflatedId(View.NO_ID);
            View musicControls = musicControl.inflate();
            if (musicControls == null)
                musicControl.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null)
            previousButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showingInfo = false;
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored item means a fetch was in progress; it counts as showing info, so the
            // playlist load below gets a max age of 0.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                showingInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startingIntent = getIntent();
        // Only a fresh launch reads the auto-play extra, so recreating the activity does not start
        // the track again.
        if (startingIntent != null && savedInstanceState == null) {
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }

        pendingRefresh = false;

        if (!Audio623159_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio623159_track_types, R.array.Audio623159_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 86400000 ms is 24 hours.
                long maxAge = showingTrackInfo || showingInfo ? 0L : 86400000L;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio623159/playlist_582424_609878_623159";
                expander = expander.addTracks(this, R.array.Audio623159_track_files, R.array.Audio623159_track_titles, R.array.Audio623159_track_descriptions, R.array.Audio623159_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                // A non-expandable list is built synchronously, so it can be bound to the adapter
                // at once.
                playlist = expander.build();
                updateAdapter();
            }
        } else {
            // After recreation, playlistExpandable and needRefresh were restored from the bundle,
            // so they are recomputed only on a fresh launch.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio623159_track_types, R.array.Audio623159_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio623159_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Set stream type to music so that media hardware buttons can control its
        // volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        int newRotation = -1;
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            newRotation = display.getRotation();
        rotation = newRotation;

        applyColors(-1);
    }

    /**
     * Binds AudioService with its START action and binds AudioCacheService; BIND_AUTO_CREATE
     * creates either service if needed. Each receiver is registered only while its field is null,
     * so onStart never registers one twice before onStop clears it.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // bindPending keeps a second onStart from binding again while the first bind has not
        // connected yet.
        if (!serviceBound && !bindPending) {
            bindPending = true;

            Intent startIntent = new Intent("com.mivorio.dev609878.app582424.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev609878.app582424.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev609878.app582424.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev609878.app582424.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev609878.app582424.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev609878.app582424.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev609878.app582424.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev609878.app582424.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev609878.app582424.Audio623159.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev609878.app582424.Audio623159.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev609878.app582424.Audio623159.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev609878.app582424.Audio623159.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev609878.app582424.Audio623159.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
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

        updateControls();
    }

    /**
     * The info dialog fills each section from the trackInfo fields and hides its heading,
     * separator line and text when the value is empty. The progress dialog starts the fetch that
     * fits the item.
     */
    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Posted so the saved scroll offset is applied after the dialog has been
                        // laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable() { @Override public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }});
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The fetch starts when the progress dialog is shown. A live stream whose last request
            // failed skips straight to empty metadata. On error its URI is kept in lastBadHtml.
            final AudioItem audioItem = trackInfoItem;
            // A live stream is queried for stream metadata unless it is the stream that last
            // failed, which goes straight to empty metadata.
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isDifferentHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        // A failed lookup keeps the stream's URL in lastBadHtml; onLoaded then
                        // follows.
                        ShoutcastInfoTask streamTask = new ShoutcastInfoTask(new Audio623159ShoutcastLoadListener(this, audioItem));
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                    return;
                }

                trackInfoItem = audioItem;
                // The tags arrive in onTrackInfo, which shows them in the track info dialog.
                TrackInfoListener callbacks = new Audio623159TrackInfoListener(this, audioItem);
                // Assets are opened from the playlist folder when one is set, for example folder
                // "sounds" and URI "a.mp3" give "sounds/a.mp3". If the asset cannot be opened, the
                // dialog is shown with empty metadata.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callbacks);
                    trackInfoTask = assetTask;
                    try {
                        String audioFilename = audioItem.uri;
                        String audioFolder = playlist != null ? playlist.folder : null;
                        final String assetFilename = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + audioFilename : audioFilename;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFilename)});
                    } catch (IOException e) {
                        e.printStackTrace();

                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() { @Override public void run() {
                                showTrackInfo(audioItem, ShoutcastInfo.empty());
                            }});
                        }
                    }
                    return;
                }
                // Any other item has its tags read from its URI.
                StreamInfoTask urlTask = new StreamInfoTask(callbacks);
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{audioItem.uri});
            } else {
                // No item to fetch, for example after a cancel, so the progress dialog is removed
                // with an error toast instead of waiting.
                if (handler != null) {
                    handler.post(new Audio623159TrackInfoErrorRunnable(this));
                }
            }
        }

    }

    /**
     * Runs off the UI thread, reading the activity's playlist and both services through activity.
     * For each playlist item in the cache it unmarks marked items whose file is gone or when
     * caching is off, and turns DOWNLOADED items into NONE or marked. QUEUED items are downloaded
     * if allowed, and stale PLAYING or STREAMING entries become STOPPED. The service's current
     * item gets its live state. Returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio623159 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                boolean keepOffline = CachePolicy.isCacheEnabled();
                boolean autoDownload = CachePolicy.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean usingAudioPlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When the service is on another list, AudioItem.empty() is used and the
                    // usingAudioPlaylist checks below keep the playing-state updates from running.
                    AudioItem savePlayingItem = usingAudioPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // isCancelled is checked on every item, so cancel(true) from the receiver or
                    // from onStop ends the loop early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isSavePlayingItem = audioItem.isSameAs(savePlayingItem);
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem item = activity.audioCacheService.getItem(uri);
                                // A marked entry stays marked only while offline caching is
                                // enabled and its cached file still exists on disk.
                                if (item.marked) {
                                    if (!keepOffline || activity.audioCacheService == null ||
                                            item.fileName == null || item.fileName.length() <= 0 ||
                                            !new File(activity.audioCacheService.getFilePath(item.fileName)).exists()) {
                                        activity.audioCacheService.setMarked(uri, false);
                                        updated = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (!keepOffline || activity.audioCacheService == null ||
                                            item.fileName == null || item.fileName.length() <= 0 ||
                                            !new File(activity.audioCacheService.getFilePath(item.fileName)).exists()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.audioCacheService.setMarked(uri, true);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState cacheState = item.state;
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                        activity.audioCacheService.download(audioItem.uri);
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // Only the item the service is actually playing from this list
                                    // may keep a PLAYING or STREAMING state.
                                    if (!usingAudioPlaylist || !isSavePlayingItem) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current item's state comes from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and otherwise unchanged.
                            if (usingAudioPlaylist && isSavePlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setStatus(uri,
                                            activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the marked and downloaded reconciliation runs;
                    // playback states are left untouched.
                    final int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem item = activity.audioCacheService.getItem(uri);
                                if (item.marked) {
                                    if (!keepOffline || activity.audioCacheService == null ||
                                            item.fileName == null || item.fileName.length() <= 0 ||
                                            !new File(activity.audioCacheService.getFilePath(item.fileName)).exists()) {
                                        activity.audioCacheService.setMarked(uri, false);
                                        updated = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (!keepOffline || activity.audioCacheService == null ||
                                            item.fileName == null || item.fileName.length() <= 0 ||
                                            !new File(activity.audioCacheService.getFilePath(item.fileName)).exists()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.audioCacheService.setMarked(uri, true);
                                    }
                                    updated = true;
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
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread; rows are redrawn only if the task finished uncancelled and
            // changed something.
            final Boolean updated = (Boolean) result;

            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private CacheSyncTask cacheSyncTask;

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache sync, then unbinds both services and unregisters all four receivers. Cached views are
     * dropped so later calls find them again, and the refresh animation is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio623159_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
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

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (cacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        // Cleared so updateControls and setTrackTitle look the views up again after the activity
        // restarts.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving on every pause means restoreListPosition always has a recent scroll position.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Takes the service from the binder, refreshes the controls and flashes the time if the
     * service is paused on this list. An empty service is given this playlist. If it already holds
     * the same playlist, the activity adopts the service's instance and passes it to the adapter.
     * A pending auto-play track, or track 0 for a pending refresh, then starts.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName name,
                                       final IBinder service) {
            // serviceRef.get() can return null, which is why audioService is checked again below.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateControls();

            if (audioService != null && isPlaylistPlaying() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                // Start playlist's blinking
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                }
                else if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect, switchCache with "audio_cache.dat" runs before mergeCache with this activity's
     * "Audio623159_cache.dat".
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName name,
                                       final IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio623159_cache.dat");
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            activeLoader = null;
        }
    };

    private PendingTask activeLoader;

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * The info fetch is cancelled and the service reference dropped before the base class tears
     * down.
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
     * Keys match those read back in onCreate, including the spelling "LastBad7Html". The dialog's
     * scroll offset is read from the live view only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState (savedInstanceState);
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Only expandable lists react: ads are reset, and the manager's stored status decides the next
     * step. EXPANDED expands again, SAVED reloads with a 24-hour max age, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart () {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audio623159_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    /**
     * Request codes 1 to 3 are the sound types from requestSaveSound. An empty grantResults array,
     * as from an interrupted request, counts as denied, and the pending request is cleared
     * whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code of the write-settings screen opened by
        // showSettingsPermissionRequest; on success the saved request restarts the
        // storage-permission step, otherwise it is dropped.
        if (requestCode == 50) {
            boolean canWrite = canWriteSettings();
            if (canWrite) {
                if (pendingType != -1 && pendingPosition != -1)
                    requestSaveSound(pendingType, pendingPosition);
            }
            else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Ad display is decided by the shared gate for the key "none".
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * After the base refresh, a new banner is loaded into the same content layout used in
     * onCreate.
     */
    @Override
    public final void refreshAds() {
        super.refreshAds();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
    }
}
