/*
 * Shows a list of audio tracks, drives their playback through a bound AudioService and tracks
 * their downloads through a bound AudioCacheService. The playlist is built directly from
 * string-array resources or, when those describe an expandable playlist, requested from
 * Audio623155_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds both services and registers four local receivers, and
 * onStop saves, unbinds and unregisters them, so service and cacheService can be null in many
 * callbacks. Playback commands go out as intents to the service class, state comes back through
 * AudioServiceReceiver, and cache broadcasts rerun CacheSyncTask to reconcile download states with
 * the rows.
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
 * Serves as the click listener for the playback controls and as the adapter's context-menu and
 * track-selection callback, so row events from the adapter arrive in onCreateItemContextMenu and
 * onTrackSelected.
 */
public class Audio623155 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.PlaylistAdapterCallback {

    private static boolean sFirstRun = true;
    /**
     * Static, so every instance shares it; shouldShowAds asks it whether ads are allowed, passing
     * the key "none".
     */
    private static MivorioActivity.AdGate dialogHelper = new MivorioActivity.AdGate();

    /**
     * Index handed to MenuActionHandler.getTitle to build the fallback share text when no other
     * description of a track is available; it starts at -1.
     */
    int currentIndex = -1;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    private Playlist playlist;

    /**
     * Remember which sound action (RINGTONE_ACTION, NOTIFICATION_ACTION or ALARM_ACTION) and which
     * list position a sound request is for while the write-settings screen or the storage
     * permission prompt is open. Both are -1 when nothing is pending, and each path that completes
     * or abandons the request resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * True when the resource arrays describe a playlist that Audio623155_PlaylistManager must load
     * or expand; it decides whether onStop saves the playlist and whether onRestart reloads it,
     * and it survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists and carried across recreation.
     */
    private boolean needRefreshAction;
    /**
     * The single cache reconciliation task allowed to run; each cache broadcast cancels the
     * previous task before starting a new one, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Track index requested by the launch intent's AutoPlayTrack extra, or -1 for none. It is read
     * only on a fresh launch and reset to -1 once refreshPlaylistView or the service connection
     * has acted on it, so the request is used at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * Refresh action item while the options menu holds it; null before the menu is created or when
     * the item was removed, in which case startRefresh records the request in progressPending
     * instead.
     */
    private MenuItem refreshItem;

    /**
     * Looked up lazily and kept; after updatePlayPauseButtons runs, exactly one of the two buttons
     * is visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Time View that displays the current playback position as a literal string.
     */
    private TextView currentTimeView;

    /**
     * Time View that displays the total duration of the track as a literal string.
     */
    private TextView totalTimeView;

    /**
     * SeekBar for setting playback position.
     */
    private SeekBar seekBar;

    /**
     * Playback status.
     */
    private TextView titleView;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved and restored; comparisons against the no_track string use it to tell the placeholder
     * from a real title.
     */
    private String statusText;

    /**
     * Background color last applied to the controls bar by applyColors.
     */
    private int barColor;

    /**
     * This and the other receiver fields are non-null exactly while registered with
     * broadcastManager: onStart creates and registers each one only when its field is null, and
     * onStop unregisters and clears it, which keeps a repeated onStart from registering twice.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Contents and scroll offset of the track info dialog live in these fields so onPrepareDialog
     * can fill the dialog and onSaveInstanceState can carry it across recreation; showingTrackInfo
     * is true from the moment the dialog is requested until OK or cancel.
     */
    boolean showingTrackInfo;
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;

    /* Info Dialog */
    private View infoView;

    private AudioServiceReceiver audioReceiver;
    /**
     * serviceBinding is set as soon as bindService is requested, so onStart does not bind again
     * while a connection is pending; serviceBound is set in onServiceConnected. onStop clears both
     * only when the service was bound.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Reference to Service for playback.
     */
    private AudioService service;

    /**
     * Item whose tags are being fetched for the track info dialog; set when the wait dialog is
     * requested and cleared when the result dialog is built or the fetch is cancelled. Saved state
     * carries it, and a restored non-null value makes onCreate load the playlist with a maximum
     * age of 0.
     */
    AudioItem pendingItem;

    /**
     * Running tag fetch for pendingItem; the wait dialog's cancel listener and onDestroy cancel
     * it.
     */
    TrackInfoTask infoTask;
    /**
     * Compared by hasNewHtml: a live stream whose URI equals this value skips the Shoutcast fetch
     * and shows the dialog with empty Shoutcast info. Being volatile, a write made on one thread
     * is visible to the next read on another.
     */
    volatile String lastBadHtml;
    /**
     * Set by cacheConnection; while it is null the download, download-and-play and delete actions
     * fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Records a request to show the refresh spinner made while refreshItem was null;
     * onCreateOptionsMenu replays it, and saved state carries it.
     */
    private boolean progressPending;

    /**
     * When set, refreshPlaylistView starts track 0 if the service is stopped or paused on another
     * playlist, and a new service connection starts track 0 outright; both clear it afterwards,
     * and onCreate clears it at the start.
     */
    private boolean refreshPending;

    /**
     * Reused by showToast so a new message replaces the text of the toast on screen instead of
     * queuing another one.
     */
    private Toast toast = null;
    /**
     * True from cacheConnection's onServiceConnected until onStop or a disconnect; onStart binds
     * the cache service whenever it is false.
     */
    private boolean cacheBound;
    private AudioCacheServiceReceiver cacheServiceReceiver;

    private PendingTask updater;

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Local broadcast manager for this process; all four receivers are registered through it, so
     * they receive only broadcasts sent through LocalBroadcastManager inside the app.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Feature switches for the track context menu and the share action; onCreateItemContextMenu
     * adds, and onContextItemSelected acts on, an entry only while its switch is on.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenu = true;
    /**
     * True after onRetainCustomNonConfigurationInstance runs for a configuration change; onPause
     * resets it.
     */
    private boolean retainedForConfigChange;

    /**
     * Default tint is white with alpha 0xdf (223 of 255, about 87 percent opaque). primaryColor
     * tints the play, pause, skip and time controls and the active shuffle and repeat indicators;
     * accentColor tints the inactive indicators.
     */
    private int primaryColor = 0xdfffffff;
    private int accentColor  = 0xdfffffff;

    /**
     * Created on the thread that constructs the activity, the main thread; dialog changes and the
     * track info result are posted through it so they run after the current callback returns.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;

    /**
     * Chooses the control colors and tints each control that exists. A textColor of -1 derives
     * primaryColor from the contrast color of the toolbar theme, keeping the previous value when
     * no theme attribute resolves; since -1 is also 0xFFFFFFFF, opaque white takes this path too.
     * accentColor starts equal to primaryColor and is blended with the theme color when a theme
     * resolves. Each lookup is null-checked because the controls come from a stub that may not
     * have inflated.
     */
    private void applyToolbarTheme(int textColor) {
        if (textColor == -1) {
            final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, toolbarTheme));
                primaryColor = textColor;
            }
        } else {
            primaryColor = textColor;
        }
        accentColor  = primaryColor;

        // The theme is resolved again here so the blend applies both to a derived color and to one
        // passed in by applyColors.
        final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.blendColors(ThemeUtils.getThemeColor(this, themeId), primaryColor);
        }

        final ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        final TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }
        final ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the accent color; updateShuffleIndicator and
        // updateRepeatIndicator switch them to primaryColor when their mode is active.
        final ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    /**
     * Builds the long-press menu for a row. The group id names the action and the item id carries
     * the row position, which onContextItemSelected reads back; an invalid position or a missing
     * playlist leaves the menu empty. Example: a downloadable item at position 5 gets group 6,
     * groups 1 to 4 as their switches allow, then 11, 12, 13 and 19, each with item id 5.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int cursorPosition) {
        if (playlist != null && playlist.isValidIndex(cursorPosition)) {
            AudioItem item = playlist.getItem(cursorPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Track info is offered only for an item that exists; a null item gets the generic
                // header instead.
                menu.add(6, cursorPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is skipped on devices without telephony, where setAsSound would
            // refuse a ringtone anyway.
            if (showRingtoneOption && isPhone()) {
                menu.add(1, cursorPosition, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationOption) {
                menu.add(2, cursorPosition, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmOption) {
                menu.add(3, cursorPosition, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareOption) {
                menu.add(4, cursorPosition, 0, R.string.audio_context_menu_share);
            }

            // Cache entries appear only for downloadable items; each maps to a case in
            // onContextItemSelected: 11 download and play, 12 download, 13 cancel, 19 delete.
            if (item != null && item.isDownloadable()) {
                menu.add(11, cursorPosition, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, cursorPosition, 0, R.string.audio_context_menu_download);
                menu.add(13, cursorPosition, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, cursorPosition, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    /**
     * Names of activity classes, read from the activity_000_classes string array.
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio623155_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Runs the base refresh, then reloads the banner into contentAdLayout, the same container
     * onCreate fills.
     */
    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Row tap from the adapter; negative positions such as RecyclerView.NO_POSITION are ignored,
     * other positions start playback of that track.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) return;
        playTrack(position);

        getEventName();
        getString(R.string.Audio623155_activity_title);
    }

    /**
     * Lowercases the activity type name, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Sets the name of the currently playing track and updates anything that
     * displays that name.
     *
     * @param title The title to display.
     */
    private void setTrackTitle(final String title) {
        // Stored before the view check so the title is saved and restored even while no title view
        // is attached.
        this.statusText = title;
        // titleView is cleared by playTrack and onStop, so the view is found again on the next
        // call.
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Sets the duration text that will be displayed in the user interface.
     *
     * @param durationText The text to display.
     */
    private void setTotalTimeText(final String durationText) {
        // Looked up lazily on first use and kept afterwards; setCurrentTimeText follows the same
        // pattern.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(durationText);
        }
    }

    /**
     * Sets the current time text that will be displayed in the user interface.
     *
     * @param currentTimeText The text to display.
     */
    private void setCurrentTimeText(final String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * Start playback from the specified track of the current playlist.
     *
     * @param currentIndex The index of the first track of the current playlist
     *                     to play.
     */
    private void playTrack(final int currentIndex) {
        // Moves the playlist cursor first, so the list remembers the chosen track even when
        // nothing can be played yet.
        if (playlist != null)
            playlist.setCurrentIndex(currentIndex);
        // The item is taken from the adapter, so nothing plays until refreshPlaylistView has
        // installed an adapter, and an index for which the adapter returns null is ignored.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(currentIndex) : null;
        // Playback is requested only while the service is connected: the service gets this
        // playlist, starts from position 0 with auto-resume off, and receives the index in the
        // TRACK_INDEX extra of an intent built from its own play action and class.
        if (item != null && service != null) {
            service.setPlaylist(playlist);
            service.startPosition = 0;
            service.setAutoResume(false);
            final Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
            intent.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX", currentIndex);
            startService(intent);

            // Forces setTrackTitle to look the title view up again.
            titleView = null;
            // If the connection is not up yet, the same play intent is used to bind and
            // onServiceConnected updates the controls; otherwise they are updated now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Saves the list position of the topmost item in the activity's list.
     */
    private void saveListPosition() {
        // Stores the first completely visible row, the player state and the current track in the
        // activity's own preferences file; NO_POSITION, as on an empty list or one with no fully
        // visible row, is stored as 0. commit writes synchronously, so the values are persisted
        // before onPause returns. restoreListPosition reads back only listIndex.
        if (layoutManager != null) {
            int visibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visibleItem == RecyclerView.NO_POSITION) {
                visibleItem = 0;
            }
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", visibleItem);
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
     * Restores the list position of the topmost visible item to its prior position.
     */
    private void restoreListPosition() {
        // Scrolls to the stored row, or to row 0 when none was stored; it uses getPreferences, a
        // different file from getPrefs.
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            int listIndex = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Asks Audio623155_PlaylistManager to rebuild the playlist from the track resources. An empty
     * expander carrying this list's fixed id, current modes and owner class is published through
     * the manager's static setter before the service starts, and the intent names the four
     * resource arrays, the JSON file shared with loadPlaylist and savePlaylist, and a request to
     * save afterwards. The reply PLAYLIST_EXPANDED, or ERROR with status ERROR_EXPANDING, stops
     * the spinner that startRefresh shows here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev609878.app582424.Audio623155.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio623155_PlaylistManager.class);
        Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);
        pb.id = "Audio623155/playlist_582424_609878_623155";
        pb.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pb.shuffleMode = getShuffleMode();
        pb.repeatMode = getRepeatMode();
        pb.ownerClassName = getClass().getName();

        Audio623155_PlaylistManager.setCurrentPlaylist(pb.build());
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILES_RES_ID", R.array.Audio623155_track_files);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio623155_track_titles);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio623155_track_descriptions);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio623155_track_types);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", "Audio623155_playlist.json");
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefresh();
    }

    /**
     * Installs or updates the adapter for the current playlist, restores the scroll position and
     * then decides whether to start playback on its own. Nothing is played unless the service is
     * connected and a playlist exists.
     */
    private void refreshPlaylistView() {
        RecyclerView listView = recyclerView;
        if (listView == null)
            return;
        // The adapter is created once; later calls hand it the new playlist so the RecyclerView
        // keeps the same adapter.
        if (listView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio623155);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && service != null) {
            // A launch-requested track plays only while the service is stopped, or paused on
            // another playlist. A track that is already playing is never interrupted. The request
            // is used once.
            if (autoPlayTrack >= 0) {
                // Example: launched with AutoPlayTrack 3 while the service is playing another
                // playlist, the service is neither stopped nor paused, so nothing starts and the
                // request is still cleared.
                boolean same = playlist.isSamePlaylist(service.getPlaylist());
                if (service.isStopped() || (service.isPaused() && !same)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an auto-play request or a pending refresh the method ends here.
                if (!refreshPending) {
                    return;
                }
                boolean same = playlist.isSamePlaylist(service.getPlaylist());
                if (service.isStopped() || (service.isPaused() && !same)) {
                    playTrack(0);
                }
            }
            // Reached after either branch acted, so a pending refresh is consumed together with
            // the auto-play request.
            refreshPending = false;
        }
    }

    /**
     * Only SHUFFLE counts as active: it keeps the current icon and takes primaryColor, while
     * SEQUENTIAL and any other mode reset the shuffle icon and take accentColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Publishes the activity's playlist through the manager's static setter and asks the manager
     * to write it to the same JSON file that loadPlaylist reads. onStop and each PLAYLIST_LOADED
     * broadcast call it.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev609878.app582424.Audio623155.PlaylistManager.action.SAVE", null,
                this, Audio623155_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", "Audio623155_playlist.json");
        Audio623155_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, updates the
     * indicator, stores the mode under PLAYLIST_MODE and shows msg when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist serviceList = service != null ? service.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            // The service's list is reshuffled only when there is no activity playlist or
            // hasSameOrder reports a different order, so a service list that already matches the
            // freshly shuffled activity list is left as it is.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !serviceList.hasSameOrder(playlist))) {
                serviceList.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Stored so getShuffleMode, which reads this preference first, reports the new mode on
        // later calls.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * Active modes take primaryColor: ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain
     * repeat icon; OFF and any other mode show the plain icon in accentColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(Audio623155.this, R.attr.colorPrimary));
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service through its setter and on the playlist field, then updates the
     * indicator, stores it under REPEAT_MODE and shows msg when non-empty; menu selections pass
     * null to skip the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (service != null) {
            service.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * The stored preference wins. readRepeatPref falls back to OFF when the key is absent, so the
     * playlist and service fallbacks are reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readRepeatPref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (service != null) {
                repeatMode = service.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: stored PLAYLIST_MODE first, defaulting to SEQUENTIAL when
     * absent, then the playlist, the service, and SEQUENTIAL when no preferences are available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readShufflePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (service != null) {
                shuffleMode = service.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Private named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the
     * getPreferences file used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev609878.app582424.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode readRepeatPref() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored text names no RepeatMode
            // constant; readShufflePref behaves the same for ShuffleMode.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode readShufflePref() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Dispatches by view id. Play, pause and stop do nothing while the service is disconnected.
     * Play hands this playlist to the service and starts its current index, or index 0 without a
     * playlist; previous and next go to the service only when it is playing this playlist, and
     * otherwise just move the playlist cursor and redraw the rows without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (service != null) {
                service.setPlaylist(playlist);
                service.startPosition = 0;
                final Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());

                intent.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getString(R.string.Audio623155_activity_title);
            }
        } else if (id == R.id.pause) {
            if (service != null) {
                final Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (service != null) {
                final Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isServicePlaylist()) {
                final Intent intent = new Intent(service.getPreviousAction(), null, this, service.getClass());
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
        } else if (id == R.id.next) {
            if (isServicePlaylist()) {
                final Intent intent = new Intent(service.getNextAction(), null, this, service.getClass());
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
        } else if (id == R.id.indicator_shuffle) {
            // Toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL, each
            // change announced with a toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step announced with a
            // toast.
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

    /**
     * Shows pause and hides play only when playing is true and the service holds this playlist;
     * otherwise play is shown and pause hidden, so exactly one of the two is visible when both
     * exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean enabled = playing && isServicePlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (enabled) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (enabled) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns {@code true} if the service is playing this activity's playlist.
     */
    private boolean isServicePlaylist() {
        // False while the service is disconnected or no playlist is loaded; AudioServiceReceiver
        // and updateControls treat that the same as the service playing a different playlist.
        return service != null && playlist != null && playlist.isSamePlaylist(service.getPlaylist());
    }

    /**
     * The item id is the row position set by onCreateItemContextMenu and the group id selects the
     * action. Handled groups return true; an unknown group or an item id of -1 goes to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Sound actions first need write-settings access: if it is already granted the
                // chain continues at the storage permission, otherwise the user is asked to grant
                // it and onActivityResult resumes the chain.
                case 1:
                    if (showRingtoneOption) {
                        if (canWriteSettings()) {
                            requestStoragePermission(RINGTONE_ACTION, position);
                        } else {
                            requestSettingsPermission(RINGTONE_ACTION, position);
                        }
                    }
                    break;
                case 2:
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            requestStoragePermission(NOTIFICATION_ACTION, position);
                        } else {
                            requestSettingsPermission(NOTIFICATION_ACTION, position);
                        }
                    }
                    break;
                case 3:
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            requestStoragePermission(ALARM_ACTION, position);
                        } else {
                            requestSettingsPermission(ALARM_ACTION, position);
                        }
                    }
                    break;
                // Shares a plain-text description of the chosen row; the fallback title from
                // currentIndex is used only when that description is empty.
                case 4:
                    if (showShareOption) {
                        Intent share = null;
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(position);
                            if (selected != null) {
                                String msg = describeItem(selected);
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to, MenuActionHandler.getTitle(this, currentIndex));
                                }
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    break;
                // Keeps the chosen item and shows the wait dialog; onPrepareDialog starts the tag
                // fetch for pendingItem.
                case 6:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null) {
                            pendingItem = selected;
                            showDialog(DIALOG_WAIT_INFO);
                        }
                    }
                    break;
                // Download and play: only URL items that are not live streams qualify. A play
                // intent carrying the position, playlist id, manager prefix, optional title and a
                // nested PendingIntent for reloading the playlist file is wrapped in a service
                // PendingIntent and handed to the cache service as its autoplay intent.
                case 11:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null && selected.isUrl() && !selected.type.isLiveStream()) {
                            // Separate request codes from IdGenerator keep the two PendingIntents
                            // apart, since the system hands back an existing PendingIntent when
                            // request code and intent match.
                            final int actionId = IdGenerator.next();
                            Playlist currentList = playlist;
                            String title = selected.title;
                            Intent playIntent = new Intent("com.mivorio.dev609878.app582424.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
                            if (currentList != null) {
                                playIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_ID", currentList.id);
                            }
                            playIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio623155_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev609878.app582424.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio623155_PlaylistManager.buildLoadIntent(this, "Audio623155_playlist.json");
                            playIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent onCacheDownloaded = PendingIntent.getService(this, actionId, playIntent, 0);
                            if (onCacheDownloaded != null) {
                                // With the cache service bound the download starts directly;
                                // otherwise a DOWNLOAD intent with AUTOPLAY true carries the same
                                // PendingIntent.
                                if (cacheService != null) {
                                    cacheService.startDownload(selected.uri, false, true, onCacheDownloaded);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev609878.app582424.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", selected.uri);
                                    downloadIntent.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY_INTENT", onCacheDownloaded);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getString(R.string.Audio623155_activity_title);
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download only: same eligibility as group 11, with AUTOPLAY false when the intent
                // path is used.
                case 12:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null && selected.isUrl() && !selected.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(selected.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev609878.app582424.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; while it is unbound the selection is
                // consumed without effect.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null) {
                            cacheService.cancelDownload(selected.uri);
                        }
                    }
                    break;
                // Both groups start playback of the row.
                case 14:
                case 15:
                    playTrack(position);

                    getEventName();
                    getString(R.string.Audio623155_activity_title);
                    break;
                // Pause here, and stop in group 17, act only when the row is the current track of
                // the playlist the service is playing; auto-resume is then turned off and the
                // start position reset before the action is sent.
                case 16:
                    if (service != null && playlist != null) {
                        boolean same     = playlist.isSamePlaylist(service.getPlaylist());
                        boolean cached   = same && playlist.isCurrentIndex(position);
                        if (cached) {
                            service.startPosition = 0;
                            service.setAutoResume(false);
                            final Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (service != null && playlist != null) {
                        boolean same     = playlist.isSamePlaylist(service.getPlaylist());
                        boolean cached   = same && playlist.isCurrentIndex(position);
                        if (cached) {
                            service.startPosition = 0;
                            service.setAutoResume(false);
                            final Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Rewinds: for the service's current track it seeks to 0 and clears the stored
                // cache progress; for any other row it clears only the cache progress, which needs
                // the bound cache service. The rows redraw only when something changed.
                case 18:
                    if (service != null && playlist != null) {
                        boolean changed  = false;
                        boolean same     = playlist.isSamePlaylist(service.getPlaylist());
                        boolean cached   = same && playlist.isCurrentIndex(position);
                        if (cached) {
                            service.startPosition = 0;
                            service.setAutoResume(false);
                            service.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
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
                // Deletes the cached file, directly through the bound cache service or through a
                // DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(selected.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev609878.app582424.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", selected.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Determine if the current device is a mobile phone.
     *
     * @return {@code true} if the current device is a phone; else {@code false}.
     */
    private boolean isPhone() {
        // A missing TelephonyManager counts as a phone; only a reported PHONE_TYPE_NONE, as on
        // devices without telephony, returns false.
        TelephonyManager tmgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tmgr == null || tmgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * These codes are the action ids stored in pendingRequestCode and the request codes for the
     * storage permission, which onRequestPermissionsResult maps back to a RingtoneManager type.
     */
    private static final int RINGTONE_ACTION = 1;
    private static final int NOTIFICATION_ACTION = 2;
    private static final int ALARM_ACTION = 3;

    /**
     * Stores the pending action and asks whether to open the system write-settings screen. OK
     * opens it for this package with request code 50, which onActivityResult matches; cancel, back
     * or any other button clears the pending request.
     */
    private void requestSettingsPermission(final int type, final int cursorPosition) {
        pendingRequestCode = type;
        pendingTrackIndex = cursorPosition;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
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
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * On return from the write-settings screen the outcome is read from canWriteSettings rather
     * than resultCode; if access is now granted and a request is still pending, the chain
     * continues at the storage permission, otherwise the request is dropped. Every request code is
     * then passed to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Second step of the sound chain. Without WRITE_EXTERNAL_STORAGE it shows an explanation first
     * when the system asks for one, or requests the permission directly with the action code as
     * request code, and onRequestPermissionsResult finishes. With the permission it sets the sound
     * now and clears the pending request. Example: ALARM_ACTION at position 2 with permission
     * granted calls setAsSound(2, TYPE_ALARM).
     */
    private void requestStoragePermission(final int type, final int cursorPosition) {
        pendingRequestCode = type;
        pendingTrackIndex = cursorPosition;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code comes from pendingRequestCode at click
                                    // time, which holds the type stored above.
                                    ActivityCompat.requestPermissions(Audio623155.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // An action code outside the three known ones sets no sound but still clears the
            // pending request.
            switch (type) {
                case ALARM_ACTION:
                    setAsSound(cursorPosition, RingtoneManager.TYPE_ALARM);
                    break;
                case NOTIFICATION_ACTION:
                    setAsSound(cursorPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case RINGTONE_ACTION:
                    setAsSound(cursorPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; back or a
     * touch outside goes to the cancel listener.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener onClickListener,
                                   final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Sets the specified track as one of the default ringtones.
     *
     * @param currentIndex The index of the track to set as the default ringtone.
     * @param ringtoneType The type of ringtone. The following values are valid:<ul>
     *                     <li>{@link RingtoneManager#TYPE_ALARM}</li>
     *                     <li>{@link RingtoneManager#TYPE_NOTIFICATION}</li>
     *                     <li>{@link RingtoneManager#TYPE_RINGTONE}</li></ul>
     */
    private void setAsSound(final int currentIndex, final int ringtoneType) {
        // Checks run in order: external storage mounted, a playlist, a valid position with an
        // item, not a live stream, and a phone when the type is a ringtone; each failure shows a
        // toast and stops. On success SetRingtoneService gets the item, the playlist folder and
        // the type.
        if (isStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(currentIndex)) {
                    item = playlist.getItem(currentIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent ringtone = new Intent(this, SetRingtoneService.class);
                    ringtone.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.AUDIO_ITEM", item);
                    ringtone.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtone.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(ringtone);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Ids passed to showDialog and handled in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAIT_INFO  = 3;

    /**
     * Returns {@code true} if the storage device is mounted.
     *
     * @return {@code true} if the storage device is mounted; else {@code false}.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, and each caller here passes one of the three handled types.
     */
    private String getSoundTypeName(int ringtoneType) {
        int typeId = 0;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_ALARM:
            typeId = R.string.alarm_sound;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            typeId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_RINGTONE:
            typeId = R.string.ringtone;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeId);
    }

    /**
     * Sets up in order: the controls stub and button listeners, the RecyclerView, restored state,
     * the launch intent's auto-play request, then the playlist, volume stream, banner, display
     * rotation and finally the control tint, which needs the inflated controls.
     */
    @Override
    public void onCreate(final Bundle savedState) {
        super.onCreate(savedState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio623155_activity_title);

        // The controls layout is inflated into the stub at runtime; when inflation yields nothing
        // the stub is hidden.
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the inflated layout's own root id instead of replacing it.
            controlStub.setInflatedId(View.NO_ID);
            final View stubView = controlStub.inflate();
            if (stubView == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields for updatePlayPauseButtons; the other buttons only
        // need their listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null)
            btn.setOnClickListener(this);

        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null)
            btn.setOnClickListener(this);

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null)
            btn.setOnClickListener(this);
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null)
            btn.setOnClickListener(this);

        // Fixed size tells RecyclerView that adapter changes cannot alter its own size; later code
        // reads recyclerView without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // reconnect becomes true when a tag fetch was in progress, which later forces the playlist
        // load with a maximum age of 0.
        boolean reconnect = false;
        if (savedState != null) {
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            // Keys match those written in onSaveInstanceState, including the spelling
            // LastBad7Html.
            lastBadHtml = savedState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                reconnect = true;
            }

            infoTitle = savedState.getString("TrackInfoTitle");
            infoAlbum = savedState.getString("TrackInfoAlbum");
            infoArtist = savedState.getString("TrackInfoArtist");
            infoYear = savedState.getString("TrackInfoYear");
            infoShoutcast = savedState.getString("TrackInfoShoutcast");
            infoDescription = savedState.getString("TrackInfoDescription");
            infoScrollY = savedState.getInt("TrackInfoScrollY", 0);

            statusText = savedState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        // Launch extras are read only on a fresh start, so a recreated activity does not repeat
        // the auto-play request.
        Intent intent = getIntent();
        if (intent != null && savedState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;
        // When the manager is idle, an expandable playlist is requested through loadPlaylist with
        // a maximum age of 0 when track info must be restored and 86,400,000 ms (24 hours)
        // otherwise, while a plain playlist is built at once from the four resource arrays and
        // shown. When the manager is busy, only the flags are set on a fresh start and the spinner
        // is shown if it is expanding.
        if (!Audio623155_PlaylistManager.isBusyLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio623155_track_types, R.array.Audio623155_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist((showingTrackInfo || reconnect) ? 0L : 86400000L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio623155/playlist_582424_609878_623155";
                Playlist.PlaylistExpander filled = expander.addTracks(this, R.array.Audio623155_track_files,
                                               R.array.Audio623155_track_titles,
                                               R.array.Audio623155_track_descriptions,
                                               R.array.Audio623155_track_types);
                filled.expandMode = Playlist.ExpandMode.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.ownerClassName = getClass().getName();
                playlist = filled.build();
                refreshPlaylistView();
            }
        } else {
            if (savedState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio623155_track_types, R.array.Audio623155_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio623155_PlaylistManager.isExpanding(this))
                startRefresh();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        applyToolbarTheme(-1);
    }

    @Override
    protected final void applyColors(int primaryColor, int textColor) {
        if (primaryColor != -1) {
            barColor = primaryColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.barColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        return;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }

        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        View scrollView = infoView != null ? infoView.findViewById(R.id.scrollview) : null;
        if (showingTrackInfo && scrollView != null) {
            infoScrollY = scrollView.getScrollY();
            bundle.putInt("TrackInfoScrollY", infoScrollY);
        }
        bundle.putString("TrackInfoTitle", infoTitle);
        bundle.putString("TrackInfoAlbum", infoAlbum);
        bundle.putString("TrackInfoArtist", infoArtist);
        bundle.putString("TrackInfoYear", infoYear);
        bundle.putString("TrackInfoShoutcast", infoShoutcast);
        bundle.putString("TrackInfoDescription", infoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", progressPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_WAIT_INFO:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        // Nothing is cleared when no task is running at cancel time.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_WAIT_INFO);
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
     * Expands the refresh item's action view as a spinner, or records the request in
     * progressPending until the menu exists.
     */
    private void startRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Collapses the spinner when the item exists and clears the deferred request in either case.
     */
    private void stopRefresh() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        progressPending = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_TRACK_INFO:
            // Nothing is filled unless showingTrackInfo was set by showTrackInfoDialog and the
            // dialog view exists.
            if (!showingTrackInfo || infoView == null) {
                return;
            }

            TextView textView = (TextView) infoView.findViewById(R.id.title_text);
            if (textView != null) {
                String title = getString(R.string.track_has_no_title);
                if (infoTitle != null && infoTitle.length() > 0) {
                    title = infoTitle;
                }
                textView.setText(title);
            }

            View heading = infoView.findViewById(R.id.artist_heading);
            View line = infoView.findViewById(R.id.artist_line);
            textView = (TextView) infoView.findViewById(R.id.artist_text);
            // Each optional section hides its heading, divider and text together when its value is
            // null or empty, so no empty heading is left on screen.
            if (infoArtist != null && infoArtist.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(infoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = infoView.findViewById(R.id.album_heading);
            line = infoView.findViewById(R.id.album_line);
            textView = (TextView) infoView.findViewById(R.id.album_text);
            if (infoAlbum != null && infoAlbum.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(infoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = infoView.findViewById(R.id.year_heading);
            line = infoView.findViewById(R.id.year_line);
            textView = (TextView) infoView.findViewById(R.id.year_text);
            if (infoYear != null && infoYear.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(infoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = infoView.findViewById(R.id.shoutcast_heading);
            line = infoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) infoView.findViewById(R.id.shoutcast_text);
            if (infoShoutcast != null && infoShoutcast.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(infoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = infoView.findViewById(R.id.description_heading);
            line = infoView.findViewById(R.id.description_line);
            textView = (TextView) infoView.findViewById(R.id.description_text);
            if (infoDescription != null && infoDescription.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(infoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after the new description text has been laid
                    // out.
                    final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, infoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            break;
        case DIALOG_WAIT_INFO:
            // Chooses the fetch by item kind: live streams use ShoutcastInfoTask unless their URI
            // matches lastBadHtml, assets use AssetInfoTask on an opened file descriptor, and
            // anything else uses StreamInfoTask on the URI. Each started task is stored in
            // infoTask so cancel and onDestroy can stop it.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        pendingItem = item;
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new Audio623155ShoutcastLoadListener(this, item));
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    // A live stream whose URI matches lastBadHtml shows the dialog at once with
                    // empty Shoutcast info.
                    showTrackInfoDialog(item, ShoutcastInfo.empty());
                    return;
                }
                pendingItem = item;
                // The tags arrive in onTrackInfo, which shows them in the track info dialog.
                final TrackInfoListener progress = new Audio623155TrackInfoListener(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(progress);
                    infoTask = assetTask;
                    try {
                        String assetName = item.uri;
                        String folderName = playlist != null ? playlist.folder : null;
                        // Assets sit under the playlist folder when one is set: folder "music" and
                        // URI "a.mp3" open "music/a.mp3".
                        if (folderName != null && !"".equals(folderName)) {
                            assetName = folderName + "/" + assetName;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_WAIT_INFO);
                                    showTrackInfoDialog(item, ShoutcastInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask metadataTask = new StreamInfoTask(progress);
                infoTask = metadataTask;
                metadataTask.execute(new String[]{item.uri});
                return;
            }
            // Without a pending item the wait dialog is removed and the "unable to get track
            // info" toast is shown. The removal is posted so it runs after this prepare call
            // returns.
            if (handler != null) {
                handler.post(new Audio623155TrackInfoErrorRunnable(this));
            }
            break;

            default:
                break;
        }
    }

    /**
     * Before Android 6.0 (API 23) write-settings access comes with the install, so no request is
     * needed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * False for a null URI or one equal to lastBadHtml.
     */
    private boolean hasNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Returns {@code true} if the cache holds an existing file for the given path.
     */
    private boolean cachedFileExists(String path) {
        // Needs the bound cache service to turn the cache file name into a path; a null or empty
        // name counts as missing.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info) {
        // Clears the fetch state at once, then posts the dialog swap to the handler so it runs
        // outside the calling callback. The title gains the current song after a blank line when
        // there is one: item "Radio" with song "Tune" gives "Radio", two line separators, then
        // "Tune". A status of 0 starts the Shoutcast text with the offline line, any other status
        // with the online line.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_WAIT_INFO);

                    final String endl = System.getProperty("line.separator");
                    // Null, or the object returned by ShoutcastInfo.empty(), counts as no
                    // Shoutcast data; then only the item title and description are shown.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        infoTitle = info.getSongTitle().length() > 0 ? item.title + endl + endl + info.getSongTitle() : item.title;

                        String shoutcastFormat = getString(R.string.metadata_status_online) + endl +
                                                 getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + endl +
                                                 getString(R.string.metadata_peak_listeners, info.peakListeners) + endl +
                                                 getString(R.string.metadata_max_listeners, info.maxListeners) + endl +
                                                 getString(R.string.metadata_bitrate, info.bitrate);
                        if (info.status == 0) {
                            shoutcastFormat = getString(R.string.metadata_status_offline) + endl +
                                              getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + endl +
                                              getString(R.string.metadata_peak_listeners, info.peakListeners) + endl +
                                              getString(R.string.metadata_max_listeners, info.maxListeners) + endl +
                                              getString(R.string.metadata_bitrate, info.bitrate);
                        }
                        infoShoutcast = shoutcastFormat;
                    } else {
                        infoTitle = item.title;
                        infoShoutcast = "";
                    }
                    // Artist, album and year are emptied so their sections hide; the description
                    // comes from the item.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    infoScrollY = 0;

                    // showingTrackInfo is set before showDialog because onPrepareDialog fills
                    // nothing while it is false.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
                startRefresh();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        service = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean eventSent = false;
        switch (item.getItemId()) {
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                eventSent = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                eventSent = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                eventSent = true;
            }
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            eventSent = true;
            break;
        case R.id.stop:
            if (service != null) {
                final Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                startService(intent);
            }
            eventSent = true;
            break;
        case R.id.share:
            {
                Intent intent = null;
                String msg = "";
                // With a prepared service the share text is the now-playing title, unless empty or
                // the no_track placeholder, followed by a space and the URI when the current item
                // is a URL. Otherwise the playlist's current item is described, and an empty text
                // falls back to the title looked up for currentIndex.
                if (service != null && service.isPrepared()) {
                    String title = service.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = service.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = describeItem(playlist.getCurrentItem());
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, MenuActionHandler.getTitle(this, currentIndex));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
            }
            eventSent = true;
            break;
        case R.id.refresh:
            // The list position is saved first so restoreListPosition returns to it once the
            // expanded playlist is shown.
            saveListPosition();
            expandPlaylist();

            getEventName();
            getString(R.string.Audio623155_activity_title);
            eventSent = true;
            break;

        default:
            break;
        }
        return eventSent || super.onOptionsItemSelected(item);
    }

    /**
     * Builds "title (artist, album, year)" from the parts present, separated by commas. Example:
     * title "Song", no artist, album "LP", year "1999" gives "Song (LP, 1999)". URL items get a
     * space and the URI appended; an item without a title uses its URI alone, and a null item an
     * empty string. The result is wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String uri = "";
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
                    String text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    title = text + ")";
                }
                if (item.isUrl()) {
                    uri = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    uri = title;
                }
            } else {
                String itemUri = item.uri;
                if (itemUri != null && itemUri.length() > 0)
                    uri = item.uri;
            }
        }
        return getString(R.string.listening_to, uri);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu sm = shuffleItem.getSubMenu();
            if (sm != null) {
                MenuItem mi = sm.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (mi != null)
                    mi.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu sm = repeatItem.getSubMenu();
            if (sm != null) {
                int itemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                default:
                    break;
                }
                MenuItem mi = sm.findItem(itemId);
                if (mi != null)
                    mi.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        retainedForConfigChange = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_ACTION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_ACTION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_ACTION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio623155_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED)
                    loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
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

    /**
     * Zeroes the seek bar and the time text; the seek bar is looked up again when onStop has
     * cleared it.
     */
    private void clearProgressDisplay() {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev609878.app582424.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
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

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev609878.app582424.Audio623155.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev609878.app582424.Audio623155.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev609878.app582424.Audio623155.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev609878.app582424.Audio623155.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev609878.app582424.Audio623155.PlaylistManager.broadcast.ERROR");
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

        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved on each stop unless the manager is already saving it.
        if (playlistExpandable && !Audio623155_PlaylistManager.isBusySaving(this))
            savePlaylist();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Cached views are dropped so they are looked up again after a restart; clearing seekBar
        // also ends the progressUpdater loop, which checks it.
        titleView = null;
        seekBar = null;
        stopRefresh();
    }

    @Override
    protected final boolean shouldShowAds() {
        return dialogHelper.isAllowed(this, "none");
    }

    /**
     * Updates the service connection when the activity connects or disconnects.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        /**
         * Called by the system when the service is first connected to our activity.
         *
         * @param className The component name of the service.
         * @param binder The binder we can use to access the service.
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder exposes the service through serviceRef; if that yields null, service
            // stays null and the blocks below skip their work.
            service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateControls();
            // A paused service on this playlist stops the time blink timer.
            if (service != null && isServicePlaylist() && service.getState() == AudioService.PlaybackState.Paused) {
                if (progressTimer != null) {
                    progressTimer.stop();
                }
            }

            // Reconciles the two playlists: an empty service gets this playlist, and a service
            // holding the same playlist replaces the activity's copy so both share one object and
            // the adapter shows it. A different playlist on the service is left alone.
            if (playlist != null && service != null) {
                Playlist serviceList = service.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    service.setPlaylist(playlist);
                    service.startPosition = 0;
                    service.setAutoResume(false);

                } else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    service.startPosition = 0;
                    service.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // Unlike refreshPlaylistView, this starts the auto-play or refresh track without
                // checking whether the service is already playing.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        /**
         * Called by the system when the service disconnects from our activity.
         *
         * @param className The component name of the service.
         */
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the service field keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Switches the bound cache service to the shared audio_cache.dat file and merges this
            // activity's own cache file into it.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeCache("Audio623155_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears the bound flag and the updater; cacheService keeps its last reference.
            cacheBound = false;
            updater = null;
        }
    };

    /**
     * Ignores null or empty text; the first call creates the toast, later calls change its text
     * and show it again.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Updates the seek bar from an active connection to the AudioService. While
     * the service is playing, the runnable reposts itself every second.
     */
    private Runnable progressUpdater = new Runnable() {
        /** Updates the seek bar and associated text view. */
        @Override
        public void run() {
            // Moves the seek bar to the service position, or to -1 with 0:00 when the position is
            // -1, and reposts itself 1000 ms later while the service plays. The loop ends once
            // playback stops or onStop clears seekBar.
            if (service != null) {
                if (seekBar != null) {
                    int currentPosition = service.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /** Updates the playback controls including play, pause, and seek bar. */
    private void updateControls() {
        // The seek bar is looked up on each call. When the service plays this playlist the bar is
        // enabled; once prepared its maximum becomes the duration, the times and title are filled
        // and the progress loop starts, otherwise only its progress is zeroed. Without the service
        // or with another playlist, the bar is disabled and zeroed, both times show 0:00, the
        // title becomes the no_track string, the time starts blinking and the rows redraw.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (service != null && isServicePlaylist()) {
                seekBar.setEnabled(true);
                if (service.isPrepared()) {
                    seekBar.setMax(service.getDuration());
                    // Example: with statusText equal to the no_track string the service's
                    // now-playing text replaces it, while a real title already shown is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(service.getNowPlayingText());

                    int currentPosition = service.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // A duration of -1 shows as 0:00.
                    int duration = service.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // User drags seek the service only while it still plays this playlist; progress
                // set from code is ignored because fromUser is false.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        if (fromUser && service != null) {
                            if (isServicePlaylist()) service.seekTo(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                updatePlayPauseButtons(service.isPlaying());
            } else {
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
            }
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to load the saved JSON playlist, passing maxAgeMillis as
        // MAX_AGE_MILLISECS; the receiver handles PLAYLIST_LOADED, and PLAYLIST_NOT_LOADED makes
        // it expand the playlist from resources instead.
        Intent intent = new Intent("com.mivorio.dev609878.app582424.Audio623155.PlaylistManager.action.LOAD", null,
                this, Audio623155_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", "Audio623155_playlist.json");
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /** Shows the current playback position in the user interface. */
    private void showCurrentTime() {
        // Starts the blink timer and shows the time, but only once the current-time view has been
        // found.
        if (progressTimer != null && currentTimeView != null) {
            progressTimer.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hands a newly loaded playlist to the service, keeping the service's
     * current track when both playlists hold the same tracks.
     */
    private void syncServicePlaylist(Playlist newList) {
        // Hands newList to the service, carrying over the service's current track and player
        // state, after Playlist.prepare runs. If the service's list is identical to the activity's
        // playlist no index is moved; if it holds a different playlist the method returns without
        // handing over. Otherwise the service's index is kept when it still points at the
        // service's current item, else that item is searched in newList by indexOf and then
        // indexOfUri. Example: the current item at index 4 of the old list found at index 2 of
        // newList sets index 2.
        if (service != null && newList != null) {
            Playlist serviceList = service.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.isIdenticalTo(playlist)) {
                    if (!serviceList.isSamePlaylist(newList)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), service.getCurrentItem())) {
                        AudioItem item = service.getCurrentItem();
                        if (item != null) {
                            index = newList.indexOf(item);
                            if (index == -1)
                                index = newList.indexOfUri(item.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (newList.isValidIndex(index))
                        newList.setCurrentIndex(index);
                }
                newList.playerState = service.getState();
            }

            service.setPlaylist(newList);
            service.startPosition = 0;
        }
    }

    /**
     * The state of the blink timer. Used to toggle the visibility of the current
     * time.
     */
    private boolean blinkState = false;

    /** Timer that blinks the current time. */
    private BlinkTimer progressTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the current-time view between visible and invisible; nothing happens
            // before the view is found.
            if (currentTimeView == null) {
                return;
            }
            currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
            blinkState = !blinkState;
        }
    });

    /**
     * Listen to events from the player service. This object is responsible for
     * connecting the player to our user interface based on the current status
     * of the service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored while the service is not playing this activity's
            // playlist. STATE_CHANGED parses the state name with valueOf, updates buttons, time
            // and title per state, then redraws the rows; POSITION_CHANGED moves the bar and time;
            // NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
            String action = intent.getAction();
            if (!isServicePlaylist()) return;
            if ("com.mivorio.dev609878.app582424.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.STATE");
                intent.getIntExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateText)) {
                // Preparing shows the track title and the pause button and resets the time to
                // 0:00.
                case Preparing:
                    if (service != null) {
                        setTrackTitle(service.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);
                    showCurrentTime();
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;

                // Stopped clears the progress and blanks any real title, leaving the no_track
                // placeholder unchanged.
                case Stopped:
                    clearProgressDisplay();

                    updatePlayPauseButtons(false);
                    showCurrentTime();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                // Playing reruns updateControls, which also starts the progress loop.
                case Playing:
                    updateControls();
                    updatePlayPauseButtons(true);
                    showCurrentTime();
                    break;

                // Paused shows play and stops the blink timer.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (progressTimer != null) {
                        progressTimer.stop();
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
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev609878.app582424.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.mivorio.dev609878.app582424.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.NOW_PLAYING_TEXT");
                // An empty text shows the placeholder; a new text arriving while the service is
                // stopped and a real title is shown blanks the title instead.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (service != null && service.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev609878.app582424.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev609878.app582424.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts.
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
     * Listen for events from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts to the manager's results. LOADED and EXPANDED adopt the manager's playlist
            // with the stored modes, sync it to the service, redraw and update the indicators;
            // LOADED also saves it and updates the controls. NOT_LOADED falls back to expanding
            // from resources, and EXPANDED, or an ERROR with status ERROR_EXPANDING, stops the
            // spinner.
            String action = intent.getAction();

            if ("com.mivorio.dev609878.app582424.Audio623155.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // same is computed before playlist is replaced, so it compares the service's list
                // with the old playlist; a connected service without a playlist counts as same.
                boolean same = service != null && (service.getPlaylist() == null || service.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist newList = Audio623155_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Saving right after loading writes the list back with the modes just applied.
                    savePlaylist();
                    if (same) {
                        // same implies a non-null service, so this call is reached only while the
                        // service is connected.
                        service.setPlaylist(playlist);
                        service.startPosition = 0;
                    }
                    updateControls();
                    if (service != null && isServicePlaylist() && service.getState() == AudioService.PlaybackState.Paused) {
                        if (progressTimer != null) {
                            progressTimer.stop();
                        }
                    }
                }
            } else if ("com.mivorio.dev609878.app582424.Audio623155.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev609878.app582424.Audio623155.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean same = service != null && (service.getPlaylist() == null || service.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist newList = Audio623155_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (same) {
                        service.setPlaylist(playlist);
                        service.startPosition = 0;
                    }
                }
                stopRefresh();
            } else if ("com.mivorio.dev609878.app582424.Audio623155.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev609878.app582424.Audio623155.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                    case ERROR_EXPANDING:
                        stopRefresh();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Any cache broadcast restarts reconciliation: the running task is cancelled and a fresh
     * CacheSyncTask runs against this activity.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio623155.this;
            cacheTask.execute();
        }
    }

    /**
     * Reconciles cache records with the playlist and playback on the AsyncTask background thread,
     * reading the activity's playlist, cacheService and service fields directly, and reports
     * whether anything changed; onPostExecute then redraws the rows on the main thread. Both loops
     * check isCancelled before each item so a cancelled run stops early.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by the receiver before execute; doInBackground reads it without a null check.
         */
        Audio623155 activity = null;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.cacheService != null) {
                // Policy flags are read once per run: keepCached decides whether a cached file may
                // stay marked, autoDownload whether queued items are downloaded.
                final boolean keepCached   = CachePolicy.isCacheEnabled();
                final boolean autoDownload = CachePolicy.isDownloadAllowed();

                if (activity.service != null) {
                    boolean same     = playlist.isSamePlaylist(activity.service.getPlaylist());
                    // For another playlist the comparison target is AudioItem.empty(), so no row
                    // is matched as the service's current item.
                    AudioItem serviceItem = same ? activity.service.getCurrentItem() : AudioItem.empty();

                    changed = false;
                    for (int i = 0, count = playlist.size(); i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url        = item.uri;
                        boolean sameAsCur = item.isSameAs(serviceItem);

                        if (activity.cacheService.containsItem(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            // A marked record whose file is gone, or any marked record while
                            // caching is off, is unmarked.
                            if (cacheItem.marked) {
                                boolean exists   = keepCached && activity.cachedFileExists(cacheItem.fileName);
                                if (!exists) {
                                    activity.cacheService.setMarked(url, false);
                                    changed = true;
                                }
                            } else {
                                // A downloaded but unmarked record is marked when caching is on
                                // and its file is present, otherwise reset to NONE.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setMarked(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued URL items that are not live streams are downloaded when
                            // auto-download is allowed; a record still showing PLAYING or
                            // STREAMING for a row that is not the service's current item is set to
                            // STOPPED.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isUrl() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!same || !sameAsCur)) {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The service's current row gets STREAMING or PLAYING while playing and
                        // PAUSED while paused; other service states leave it as it was.
                        if (same && sameAsCur) {
                            if (activity.service.isPlaying()) {
                                CacheItem.CacheState state = activity.service.isStreaming()
                                        ? CacheItem.CacheState.STREAMING
                                        : CacheItem.CacheState.PLAYING;

                                activity.cacheService.setStatus(url, state);
                                changed = true;
                            } else if (activity.service.isPaused()) {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the marked state is reconciled, and rows whose record
                    // needs no change skip setting changed.
                    changed = false;
                    for (int i = 0, count = playlist.size(); i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url        = item.uri;

                        if (activity.cacheService.containsItem(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            if (cacheItem.marked) {
                                boolean exists   = keepCached && activity.cachedFileExists(cacheItem.fileName);
                                if (!exists) {
                                    activity.cacheService.setMarked(url, false);
                                } else {
                                    continue;   // Same state.
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setMarked(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;   // Same state.
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled ( ) {
        }

        @Override
        protected final void onPostExecute (final Object result ) {
            Boolean changed = (Boolean) result;
            // Rows redraw only when the run changed something and was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

    }

}
