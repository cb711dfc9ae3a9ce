/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle, repeat and a seek bar,
 * and drives playback through a bound AudioService while a bound AudioCacheService handles
 * downloads. onCreate builds the controls and either builds the playlist from resource arrays or
 * asks Audio623158_PlaylistManager to load or expand it; onStart binds both services and registers
 * local broadcast receivers; onStop saves the playlist, unbinds and unregisters everything. The
 * activity's playlist field and the service's playlist are kept in step by the service connection,
 * the playlist manager receiver and syncServicePlaylist. A track's context menu sets it as
 * ringtone, notification or alarm after a write-settings and storage permission chain, shares it,
 * manages its download, or fetches its tags into a track info dialog through background tasks.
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
 * Acts as the click listener for every playback control and as the adapter's callback for row taps
 * and row context menus, so the adapter and the buttons both route back into the same playTrack
 * and service-intent paths.
 */
public class Audio623158 extends MivorioActivity
                        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener,
                        					PlaylistAdapter.PlaylistAdapterCallback {
    private static boolean initialized = true;

    /**
     * Static, so one gate is shared by every instance of this activity; shouldShowAds asks it with
     * the key "none".
     */
    private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();

    /**
     * Passed to MenuActionHandler.getTitle to build share text when neither the service nor the
     * playlist yields a description; -1 until something else assigns it.
     */
    int selectedIndex = -1;

    private SeekBar seekBar;
    /**
     * The activity's own playlist; it can be replaced by the service's instance when both describe
     * the same playlist, or by the one published by the playlist manager after a load or expand.
     */
    private Playlist playlist;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * Sound type of a pending set-as-sound request (1 ringtone, 2 notification, 3 alarm), which
     * doubles as the permission request code; -1 means nothing is pending.
     */
    private int pendingPermissionType = -1;
    /**
     * Track position that goes with pendingPermissionType; both are always set and cleared
     * together.
     */
    private int pendingTrackIndex = -1;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing, saved in
     * instance state and compared with the no_track placeholder to decide whether to overwrite it.
     */
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private MenuItem refreshMenuItem;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused, so showToast updates the same toast with new text
     * instead of building a new one per message.
     */
    private Toast toast = null;

    private int backgroundColor;
    /**
     * Both tint colors keep this default only until applyThemeColors runs from onCreate or
     * applyColors.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * Both service references come from the binder's serviceRef in the connection callbacks and
     * are used directly by click, menu and receiver code, which null-checks them first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Each receiver field is null while unregistered; onStart registers only when the field is
     * null and onStop unregisters and nulls it, so a receiver is never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The most recent cache sync task; a new broadcast cancels it before starting a fresh one and
     * onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    private PendingTask pendingSaveTask;
    /**
     * serviceBound becomes true only in onServiceConnected, so the separate bindRequested flag
     * keeps onStart from binding a second time while the first bind is still pending.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private boolean bindRequested = false;
    /**
     * These flags gate both the context menu entries and the matching actions in
     * onContextItemSelected; the share menu flag decides whether the toolbar share item is kept.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenu = true;
    /**
     * True when the track resource arrays describe a playlist that the playlist manager must load
     * or expand rather than one built directly in onCreate; survives recreation through instance
     * state.
     */
    private boolean playlistExpandable;
    /**
     * True while the track info dialog (id 2) is open; cleared by its OK button or by cancelling,
     * and saved so the dialog's scroll position can be restored.
     */
    boolean showingTrackInfo;
    /**
     * When set, the first track is played as soon as both the playlist and the service are
     * available; onCreate resets it to false.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a request to expand the refresh action that arrived before the options menu
     * existed, so onCreateOptionsMenu can apply it.
     */
    private boolean progressWhenReady;
    /**
     * The inflated track info layout from onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text, saved across recreation and reapplied after the
     * description is laid out.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; it is parcelled into instance state so an unfinished
     * fetch counts as a track info request after recreation.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup; it is cancelled by cancelling the progress dialog or in onDestroy,
     * and cleared once showTrackInfo runs.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the live stream whose last lookup failed, saved under the key "LastBad7Html";
     * volatile so a write from any thread is seen by hasNewBadHtml.
     */
    volatile String lastBadHtml;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Visibility the blink timer applies on its next tick; it flips after each tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so runnables posted from the info paths run on the thread that
     * created the activity.
     */
    private final Handler handler = new Handler();

    /**
     * Screen rotation recorded in onCreate from the default display.
     */
    private int displayRotation = -1;

    /**
     * Track to play automatically, read from the launch intent's "AutoPlayTrack" extra; whichever
     * of the service connection or refreshTrackList runs first with a playlist consumes it and
     * resets it to -1.
     */
    private int autoPlayIndex = -1;

    /**
     * Handles the AudioService binding: stores the service, reconciles its playlist with the
     * activity's and runs any pending automatic playback.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The later null checks on audioService cover a null result from serviceRef.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The seek bar, times and buttons are refreshed before the playlist reconciliation so
            // they reflect what the service is already doing.
            refreshPlaybackUi();
            // A paused service on this playlist makes the current time blink, the same signal the
            // Paused broadcast gives.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is simply handed the activity's
                // playlist with no resume position.
                if (current == null || current.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSamePlaylist(current)) {
                    // When both describe the same playlist, the activity adopts the service's
                    // instance so current index and order are shared, and the adapter is pointed
                    // at it.
                    playlist = current;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(current);
                    }
                }

                // An explicit auto-play index wins over refreshPending; both are cleared so
                // refreshTrackList does not start playback a second time.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    refreshPending = false;
                }
                else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Indicators are updated on every connection, even when playlist is still null.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // bindRequested is left set here, so onStart does not rebind until onStop has reset
            // both flags.
            serviceBound = false;
        }
    };

    /**
     * Handles the AudioCacheService binding; cacheBound is set only once the connection arrives.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // The service is switched to "audio_cache.dat" first and only then is
            // "Audio623158_cache.dat" merged into it, so the merge lands in the switched cache.
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeCache("Audio623158_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropped with the connection so it is not used against a service that is gone.
            pendingSaveTask = null;
        }
    };

    /**
     * Each tick sets the current time view to blinkVisible and flips the flag; because
     * blinkVisible starts false, the first tick hides the time, the second shows it, and so on.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(
                                blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Refreshes the seek bar and current time from the service once a second; it reposts itself
     * only while the service reports isPlaying, so it stops on its own after pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int current = audioService.getCurrentPosition();
                    // getCurrentPosition returns -1 when there is no position, which is shown as
                    // "0:00".
                    if (current != -1) {
                        seekBar.setProgress(current);
                        setCurrentTimeText(TimeFormatter.format(current));
                    }
                    else {
                        seekBar.setProgress(current);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Stores the request first because the permission result arrives later in
     * onRequestPermissionsResult, which reads pendingTrackIndex and uses the type as the request
     * code; with storage permission already granted the sound is set at once and the pending
     * values are cleared.
     */
    private void setWithPermission(final int type, final int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;
        boolean granted = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
        if (!granted) {
            // The rationale dialog is shown only when the platform says the user was asked before;
            // otherwise the permission is requested directly with type as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                // The same listener serves both buttons; default sits with
                                // BUTTON_NEGATIVE so any button other than OK clears the pending
                                // request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio623158.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // Maps request types 1, 2 and 3 to the RingtoneManager sound types; any other type
            // sets nothing but still clears the pending values.
            switch (type) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Used when the app may not write system settings: after OK it opens the system screen for
     * this package with request code 50, and onActivityResult resumes the chain with
     * setWithPermission; Cancel, back or any other button clears the pending request.
     */
    private void requestWriteSettings(final int type, final int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev609878.app582424"));
                                startActivityForResult(intent, 50);
                            }
                            break;

                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Null or empty messages are ignored, which lets callers pass an optional message straight
     * through.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created with empty text and the real message is set just before showing
            // it.
            if (toast == null) {
                toast = Toast.makeText(Audio623158.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up lazily because onStop and playTrack null the cached reference;
     * statusText is updated even when the view cannot be found.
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

    /**
     * Same lazy lookup as setTrackTitle; a missing view makes the call a no-op.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup for the total duration text.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * -1 means no toolbar color was supplied, so the controls background is left unchanged; the
     * text and icon tints are reapplied either way.
     */
    @Override
    protected final void applyColors(int toolBarColor, int toolBarTextColor) {
        if (toolBarColor != -1) {
            backgroundColor = toolBarColor;
            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(backgroundColor);
            }
        }
        // -1 again means the toolbar text color is taken from the theme.
        applyThemeColors(toolBarTextColor);
    }

    private void applyThemeColors(int toolbarTextColor) {
        // primary color
        if (toolbarTextColor == -1) {
            // resolveResourceId returns 0 when the toolbar_theme attribute is missing, and
            // primaryColor then keeps its previous value.
            int textStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (textStyle != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, textStyle));
            }
        }
        else {
            primaryColor = toolbarTextColor;
        }
        // secondary color (shuffle and repeat indicators)
        secondaryColor = primaryColor;
        // secondaryColor was first set equal to primaryColor, so it stays equal when the attribute
        // does not resolve; otherwise it comes from the themed secondary text color with
        // primaryColor passed in.
        int disabledStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (disabledStyle != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, disabledStyle),
                    primaryColor);
        }

        // Play, pause, prev, next and all time and title texts get the primary tint; only the
        // shuffle and repeat indicators get the secondary one, and their mode updates later switch
        // it.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The class list comes from the activity_000_classes string array resource.
     */
    @Override
    public final String[] getActivityClasses() {
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio623158_activity_title);
    }

    /**
     * Delegates to the static gate so every instance answers the same way.
     */
    @Override
    protected final boolean shouldShowAds() {
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The base refresh runs first, then a banner is loaded into contentAdLayout.
     */
    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Group ids pick the action in onContextItemSelected, and the item id carries the track
     * position: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info; for a downloadable
     * track 11 download and play, 12 download, 13 cancel download, 19 delete download. Positions that are not
     * valid get an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Invalid positions, or no playlist, leave the menu empty.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem trackData = playlist.getItem(position);
            // A null item still gets a menu under a generic header, but without a track info
            // entry, and download entries are skipped later because they need trackData.
            if (trackData != null) {
                menu.setHeaderTitle(trackData.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check setAsSound makes before
            // setting a ringtone.
            if (showRingtoneOption && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Download and play, download, cancel and delete are offered only when the item
            // reports itself downloadable.
            if (trackData != null && trackData.isDownloadable()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getString(R.string.Audio623158_activity_title);
    }

    /**
     * Reads the saved first visible row from this activity's private preferences; 0 is used when
     * nothing was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Writes the scroll row to the same "listIndex" key restoreListScroll reads, plus the
     * playlist's player state and current track; commit writes synchronously before onPause
     * returns.
     */
    private void saveListScroll() {
        if (layoutManager != null) {
            // No completely visible row gives NO_POSITION, which is stored as row 0.
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == RecyclerView.NO_POSITION) {
                firstVisibleIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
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
     * The active mode is signalled by tint: SEQUENTIAL and any other value reload the shuffle icon
     * with the secondary tint, while SHUFFLE only switches the current icon to the primary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorView != null) {
            Drawable icon;
            switch (mode) {
                case SEQUENTIAL:
                    icon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    indicatorView.setImageDrawable(icon);
                    indicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicatorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    icon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    indicatorView.setImageDrawable(icon);
                    indicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both indicators are driven from the effective modes, which read preferences first.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /*
     * preference methods
     */
    private SharedPreferences getPrefs() {
        // A named preferences file, separate from the getPreferences file used for the scroll
        // position, holds the shuffle and repeat modes.
        return getSharedPreferences("com.mivorio.dev609878.app582424.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads "REPEAT_MODE" with OFF as the default; Enum.valueOf throws IllegalArgumentException if
     * the stored text is not a RepeatMode name, and null is returned only when getPrefs gives
     * null.
     */
    private Playlist.RepeatMode readRepeatPref() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null
                ? Playlist.RepeatMode.valueOf(
                        prefs.getString("REPEAT_MODE",
                                Playlist.RepeatMode.OFF.name()))
                : null);
    }

    /**
     * The "PLAYLIST_MODE" key holds the shuffle mode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode readShufflePref() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null
                ? Playlist.ShuffleMode.valueOf(
                        prefs.getString("PLAYLIST_MODE",
                                Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null);
    }

    /**
     * The preference value wins; the playlist, then the service, then OFF are used only when
     * readRepeatPref returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readRepeatPref();
        if (repeatMode == null) {
            repeatMode = (playlist != null
                    ? playlist.repeatMode
                    : (audioService != null
                            ? audioService.getRepeatMode()
                            : Playlist.RepeatMode.OFF));
        }
        return repeatMode;
    }

    /**
     * Same order for shuffle: preference, then playlist, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readShufflePref();
        if (shuffleMode == null) {
            shuffleMode = (playlist != null
                    ? playlist.shuffleMode
                    : (audioService != null
                            ? audioService.getShuffleMode()
                            : Playlist.ShuffleMode.SEQUENTIAL));
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, updates the
     * indicator, persists the mode under "PLAYLIST_MODE" and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Turning shuffle on reshuffles the activity's playlist each time; turning it off only
        // changes the mode field.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = (audioService != null
                ? audioService.getPlaylist()
                : null);
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only if it does not already have the activity
                // playlist's order; when both are one shared instance, reshuffling again would
                // undo the order just made.
                if (playlist == null || !serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat OFF shows the plain repeat icon in the secondary tint; ONE_TRACK shows the repeat-one
     * icon and ALL_TRACKS the plain icon, both in the primary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
            Drawable icon;
            switch (mode) {
                case OFF:
                    icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicatorView.setImageDrawable(icon);
                    indicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    icon = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    indicatorView.setImageDrawable(icon);
                    indicatorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicatorView.setImageDrawable(icon);
                    indicatorView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicatorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicatorView.setImageDrawable(icon);
                    indicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Dispatches on the clicked view's id; playback commands go to the service as startService
     * intents built from the service's own action names and class.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            Intent intent;
            // Play hands the service this playlist and asks it to start at the playlist's current
            // index, or 0 with no playlist, with player type 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getString(R.string.Audio623158_activity_title);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service is not on this playlist, previous and next only move the local
                // cursor and redraw the list; nothing starts playing.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast each way.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each
                // new mode.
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

    /**
     * Order mirrors setShuffleMode: service and playlist first, then indicator, then "REPEAT_MODE"
     * preference, then optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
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
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener serves OK and Cancel and tells them apart by the button argument; back or
     * tapping outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button is shown only when the service is playing and the service's playlist is
     * this one; otherwise the play button is shown, so exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = (playing && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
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
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null URI different from the last failed one; with lastBadHtml still null,
     * every non-null URI counts as new.
     */
    private boolean hasNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Blinking marks a paused state; the timer runnable flips the current time view's visibility.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * After stopping the timer the time is forced visible, so it is never left hidden mid-blink;
     * nothing happens until the time view has been found.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Expands the refresh item's action view if the menu exists; otherwise records the request so
     * onCreateOptionsMenu applies it.
     */
    private void expandRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    /**
     * Clears the pending request even when there is no menu item, so a later menu creation does
     * not expand it.
     */
    private void collapseRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * The seek bar is looked up again on every call because onStop drops it; the controls are live
     * only while the service plays this playlist, and otherwise everything resets to "0:00" and
     * the no_track title.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Reaching this branch guarantees audioService is not null, which the seek listener
            // and button update below rely on.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text is used only when there is no view yet, no
                    // text, or the placeholder, so titles and errors set by broadcasts are not
                    // overwritten.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // -1 from getCurrentPosition means no position yet and shows as 0 and "0:00",
                    // the same as in progressUpdater.
                    int current = audioService.getCurrentPosition();
                    if (current != -1) {
                        seekBar.setProgress(current);
                        setCurrentTimeText(TimeFormatter.format(current));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    // The once-a-second updater starts only while playing; when paused, the
                    // position shown above stays fixed.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on every refresh, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and the playlist match is rechecked when the drag
                        // happens because the service may have switched playlists since the
                        // listener was installed.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // Without a service playing this playlist, the bar is disabled and reset, blinking
                // stops and the list is redrawn so no row stays marked as playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Order matters: the controls are inflated and wired, the list is set up, saved state is
     * restored, and then the playlist is either requested from the manager or built from
     * resources, which needs trackList to exist for refreshTrackList.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // Every receiver in this activity is registered with this local manager, so only
        // broadcasts sent inside this app process reach them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio623158_activity_title);

        // The music_controls stub is replaced by the music_controls layout; with NO_ID as the
        // inflated id, the inflated root keeps the id from its own layout.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(View.NO_ID);
            if (vs.inflate() == null) {
                vs.setVisibility(View.GONE);
            }
        }
        // Each control registers this activity as its click listener; onClick tells them apart by
        // view id.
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
        ImageButton button;
        button = (ImageButton) findViewById(R.id.prev);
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

        // The layout must contain the recycler: trackList is used without a null check here and
        // later.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // set when track info was showing or being fetched
        boolean trackInfoRequested;
        // Keys read here must match the ones written in onSaveInstanceState, including
        // "LastBad7Html".
        if (savedState != null) {
            trackInfoRequested = savedState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRequested;
            lastBadHtml = savedState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            // A fetch that was still running when state was saved counts as a track info request,
            // which affects the playlist max age below.
            if (pendingItem != null) {
                trackInfoRequested = true;
            }
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            // A missing scroll value defaults to 0, the top of the description.
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoRequested = false;
        }
        // The auto-play track is read only on a fresh launch; after recreation it is not replayed.
        Intent intent = getIntent();
        if (intent != null && savedState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;
        // When the manager is not already loading, an expandable playlist is loaded from its saved
        // file, and a fixed one is built here from the track resource arrays with the saved
        // shuffle and repeat modes.
        if (!Audio623158_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio623158_track_types,
                    R.array.Audio623158_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The saved file is accepted up to 86400000 ms, one day, old; while track info is
                // showing or being fetched, 0 is passed instead.
                long maxAge = (!showingTrackInfo && !trackInfoRequested
                        ? 86400000L
                        : 0L);
                loadPlaylist(maxAge);
            }
            else {
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.id = "Audio623158/playlist_582424_609878_623158";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Audio623158_track_files,
                        R.array.Audio623158_track_titles,
                        R.array.Audio623158_track_descriptions,
                        R.array.Audio623158_track_types);
                // The expander built by addTracks, not the first one, carries the modes and owner
                // class and builds the playlist.
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshTrackList();
            }
        }
        else {
            // While the manager is busy, expandability is recomputed only on a fresh launch,
            // because after recreation it came from saved state; an expansion in progress shows
            // the refresh action at once.
            if (savedState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio623158_track_types,
                        R.array.Audio623158_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio623158_PlaylistManager.isExpanding(this)) {
                expandRefreshAction();
            }
        }
        // Control the media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Rotation is read only when the window manager returns a display.
        Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null) {
            displayRotation = disp.getRotation();
        }

        // -1 selects the toolbar theme's text color for the controls.
        applyThemeColors(-1);
    }

    /**
     * Binds the audio service at most once per start, binds the cache service, registers the four
     * receivers if they are not registered, and then refreshes the playback controls.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type is read from the podcast preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev609878.app582424.audio.action.START", null, this,
                    AudioService.class);
            // Player type 0 is sent with the bind intent, as with the other play intents in this
            // class.
            intent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        // The cache service binding is redone whenever the cache connection has not yet been
        // reported.
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Status, now-playing text, position, track change and error broadcasts from the audio
        // service all go to one receiver, which filters them by action.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev609878.app582424.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev609878.app582424.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev609878.app582424.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev609878.app582424.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev609878.app582424.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Success and error from the ringtone service go to SetRingtoneReceiver.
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

        // Loaded, not loaded, saved, expanded and error results from the playlist manager drive
        // the playlist switch in PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev609878.app582424.Audio623158.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev609878.app582424.Audio623158.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev609878.app582424.Audio623158.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev609878.app582424.Audio623158.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev609878.app582424.Audio623158.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Any of these cache broadcasts restarts the cache sync task.
        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev609878.app582424.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev609878.app582424.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev609878.app582424.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev609878.app582424.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
        }

        // Runs even before the audio service connects, so the controls start disabled until
        // onServiceConnected refreshes them.
        refreshPlaybackUi();
    }

    /**
     * For an expandable playlist, a manager status of EXPANDED triggers a fresh expansion and
     * SAVED triggers a load accepting a file up to one day old; other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Audio623158_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The list position is saved on every pause, so restoreListScroll in refreshTrackList can
     * return to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListScroll();
        retainingInstance = false;
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Mirrors the keys read in onCreate; the track info scroll offset is taken from the live
     * dialog only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null pendingItem is simply not written, and onCreate then reads null.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * The share item is always shown with its icon when sharing is enabled and removed otherwise;
     * the refresh item is kept only for playlists that need it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareMenu) {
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
        // The kept refresh item is stored so expandRefreshAction and collapseRefreshAction can act
        // on it, and a progress request that arrived earlier is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                expandRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Finishes through the superclass createOptionsMenu helper with the same inflater and
        // menu.
        return (super.createOptionsMenu(inflater, menu));
    }

    /**
     * result records whether this method handled the item; unhandled items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The repeat items count as handled only when a playlist exists; the shuffle items leave
        // result false, so they are also passed to the superclass after the mode changes.
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
            }
            break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
            }
            break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
            }
            break;

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;

            // Only a toast is shown for the current track item.
            case R.id.goto_current_track: {
                Toast.makeText(this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
            }
            break;

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                result = true;
            }
            break;

            // The scroll position is saved before the playlist is re-expanded from the track
            // resources.
            case R.id.refresh: {
                saveListScroll();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio623158_activity_title);
                result = true;
            }
            break;

            case R.id.share: {
                String shareText = "";
                // if we're playing something, prefer that
                // otherwise prefer the current track in the playlist
                if (audioService != null && audioService.isPrepared()) {
                    // A prepared service wins: its now-playing text becomes the listening_to
                    // message unless it is empty or the no_track placeholder, and a URL item's URI
                    // is appended after a space.
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if (this.playlist != null &&
                        this.playlist.getCurrentIndex() != -1) {
                    // Without a prepared service, the playlist's current item is described through
                    // describeTrack.
                    shareText = describeTrack(this.playlist.getCurrentItem());
                }
                // handle case when we didn't select a track
                if (shareText.length() == 0) {
                    // Nothing built above falls back to the title MenuActionHandler gives for
                    // selectedIndex.
                    shareText = getString(R.string.listening_to,
                            MenuActionHandler.getTitle(this, this.selectedIndex));
                }
                // The text goes out through a plain-text ACTION_SEND intent.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                result = true;
            }
            break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return (result);
    }

    /**
     * Request code 50 comes from the write settings screen opened by requestWriteSettings.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50: {
                // If settings may now be written and a request is still pending, the chain
                // continues with the storage permission step; otherwise the pending request is
                // dropped.
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 &&
                            pendingTrackIndex != -1) {
                        setWithPermission(pendingPermissionType,
                                pendingTrackIndex);
                    }
                }
                else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            }
            break;
        }
        // The superclass sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Request codes 1, 2 and 3 are the sound types stored by setWithPermission; on a grant the
     * sound is set for pendingTrackIndex.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty results array, which the platform can deliver when the request is
                // interrupted, is treated as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, granted or not, and also for request
        // codes handled by the superclass.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields each time it is shown; dialog 3, the progress
     * dialog, starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // don't reprepare the dialog if the user is not viewing track info
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or missing title shows the track_has_no_title text instead.
                        String title = (trackInfoTitle != null &&
                                trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                        titleText.setText(title);
                    }
                    // artist
                    View artistHeading = trackInfoView
                            .findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView
                            .findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    // Each section's heading, divider and text are shown together only when its
                    // text is non-empty, and hidden together otherwise; album, year, stream info
                    // and description follow the same rule.
                    if (trackInfoArtist != null &&
                            trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    // album
                    View albumHeading = trackInfoView
                            .findViewById(R.id.album_heading);
                    View albumLine = trackInfoView
                            .findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView
                            .findViewById(R.id.album_text);
                    if (trackInfoAlbum != null &&
                            trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    // year
                    View yearHeading = trackInfoView
                            .findViewById(R.id.year_heading);
                    View yearLine = trackInfoView
                            .findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView
                            .findViewById(R.id.year_text);
                    if (trackInfoYear != null &&
                            trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    // shoutcast info
                    View shoutcastHeading = trackInfoView
                            .findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView
                            .findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null &&
                            trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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
                    // description
                    View descriptionHeading = trackInfoView
                            .findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView
                            .findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new description text is
                            // laid out; it only happens when a description is shown.
                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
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
            }
            break;

            case 3: {
                // The field is copied to a final local so the runnables and listeners below keep
                // the item even after pendingItem is cleared.
                final AudioItem executingItem = pendingItem;
                if (executingItem != null) {
                    if (executingItem.type.isLiveStream()) {
                        // A live stream whose URI equals lastBadHtml already failed once, so it is
                        // shown without fetching again. Only a different URI starts a
                        // ShoutcastInfoTask.
                        if (hasNewBadHtml(executingItem.uri)) {
                            pendingItem = executingItem;
                            // A failed lookup keeps the stream's URL in lastBadHtml; onLoaded then
                            // follows.
                            final ShoutcastInfoTask.LoadListener resultHandler =
                                    new Audio623158TrackLoadListener(this, executingItem);
                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(resultHandler);
                            infoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{executingItem.uri});
                        }
                        else {
                            showTrackInfo(executingItem, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        pendingItem = executingItem;
                        // The tags arrive in onTrackInfo, which shows them in the track info dialog.
                        final TrackInfoListener resultHandler =
                                new Audio623158TrackInfoLoadListener(this, executingItem);
                        // Assets are opened through the asset manager and read by AssetInfoTask;
                        // every other item is read from its URI by StreamInfoTask.
                        if (executingItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(resultHandler);
                            infoTask = assetTask;
                            try {
                                // A non-empty playlist folder is prefixed to the asset name; for
                                // example, folder "sounds" and URI "a.mp3" give "sounds/a.mp3".
                                String assetName = executingItem.uri;
                                String assetFolder = (playlist != null ? playlist.folder : null);
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    assetName = assetFolder + "/" + assetName;
                                }
                                // openFd throws IOException when the asset cannot be opened, which
                                // leads to the error path below.
                                AssetFileDescriptor afd = getAssets().openFd(assetName);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException ex) {
                                // On failure, task and pending item are cleared and the progress
                                // dialog removal and error toast are posted, so they run after
                                // onPrepareDialog returns.
                                ex.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Audio623158.this,
                                                    R.string.error_could_not_get_selected_item,
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            StreamInfoTask streamTask = new StreamInfoTask(resultHandler);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{executingItem.uri});
                        }
                    }
                }
                else {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed and the same error toast is shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Audio623158.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }
            break;
        }
    }

    /**
     * Dialog 2 shows track info and dialog 3 shows progress while it is fetched; other ids go to
     * the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2: {
                // The view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info,
                        null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                // Both ways of closing the dialog clear the flag, so it is not
                                // reopened after recreation.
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
            }
            break;

            case 3: {
                // Indeterminate, because the info tasks report no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        // Cancelling stops the running task with interruption, forgets the item
                        // and removes the dialog, so the next showDialog(3) builds and prepares a
                        // fresh one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;

            default: {
                dialog = super.onCreateDialog(id);
            }
            break;
        }
        return (dialog);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes before the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem subItem = submenu.findItem(
                        shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF, and any mode not listed, checks the repeat-off entry.
                int checkItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem subItem = submenu.findItem(checkItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The item id is the track position and the group id picks the action; group 6 (track info) is
     * handled separately at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuIndex = item.getItemId();
        // An id of -1 carries no position, so the item goes to the superclass.
        if (menuIndex != -1) {
            int menuGroup = item.getGroupId();
            if (menuGroup != 6) {
                Intent intent = null;
                switch (menuGroup) {
                    case 1: // ringtone
                        if (showRingtoneOption) {
                            // Without permission to write settings, the settings screen comes
                            // first; onActivityResult then continues with the storage permission
                            // step.
                            if (canWriteSettings()) {
                                setWithPermission(1, menuIndex);
                            }
                            else {
                                requestWriteSettings(1, menuIndex);
                            }
                        }
                        break;

                    case 2: // notification
                        if (showNotificationOption) {
                            if (canWriteSettings()) {
                                setWithPermission(2, menuIndex);
                            }
                            else {
                                requestWriteSettings(2, menuIndex);
                            }
                        }
                        break;

                    case 3: // alarm
                        if (showAlarmOption) {
                            if (canWriteSettings()) {
                                setWithPermission(3, menuIndex);
                            }
                            else {
                                requestWriteSettings(3, menuIndex);
                            }
                        }
                        break;

                    // Sharing builds the text from the chosen row's tags with describeTrack and
                    // sends it with ACTION_SEND.
                    case 4: // share
                        if (showShareOption) {
                            if (playlist != null) {
                                AudioItem trackData =
                                        playlist.getItem(menuIndex);
                                if (trackData != null) {
                                    String shareText = describeTrack(trackData);
                                    if (shareText.length() == 0) {
                                        shareText = getString(R.string.listening_to,
                                                MenuActionHandler.getTitle(this, selectedIndex));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                                }
                                else {
                                    Toast.makeText(this,
                                            R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
                            }
                            // intent stays null after either error toast, so nothing is started.
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;

                    case 11: // download to the cache and play when ready
                        if (playlist != null) {
                            final AudioItem trackData =
                                    playlist.getItem(menuIndex);
                            // Live streams are excluded even when downloadable.
                            if (trackData != null
                                    && trackData.isDownloadable()
                                    && !trackData.type.isLiveStream()) {
                                // Fresh request codes keep each PendingIntent separate;
                                // PendingIntents with the same request code and an equal intent
                                // would otherwise be shared.
                                int requestCode = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String trackTitle = trackData.title;
                                // The play intent carries the track position, player type 0, the
                                // playlist id, the manager's action prefix and the title if
                                // present, so it can be replayed later.
                                Intent playIntent = new Intent("com.mivorio.dev609878.app582424.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX",
                                        menuIndex);
                                playIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }
                                // The playlist manager's action prefix goes along with the play
                                // intent.
                                playIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio623158_PlaylistManager.getActionPrefix());
                                if (trackTitle != null && !trackTitle.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev609878.app582424.extra.TITLE", trackTitle);
                                }
                                // A second PendingIntent that loads "Audio623158_playlist.json"
                                // through the playlist manager rides inside the play intent.
                                Intent loadIntent = Audio623158_PlaylistManager.createLoadIntent(this,
                                        "Audio623158_playlist.json");
                                playIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this,
                                                IdGenerator.next(), loadIntent,
                                                0));
                                // The play intent is wrapped as a service PendingIntent, which the
                                // cache service receives as the action to run once the download
                                // completes.
                                PendingIntent pendingIntent = PendingIntent.getService(this,
                                        requestCode, playIntent, 0);
                                if (pendingIntent != null) {
                                    // A bound cache service is called directly; otherwise the same
                                    // request goes to it as a DOWNLOAD intent with autoplay on and
                                    // the PendingIntent attached.
                                    if (cacheService != null) {
                                        cacheService.startDownload(trackData.uri, false, true,
                                                pendingIntent);
                                    }
                                    else {
                                        intent = new Intent("com.mivorio.dev609878.app582424.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", trackData.uri);
                                        intent.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getString(R.string.Audio623158_activity_title);
                                }
                                else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;

                    case 12: // download to the cache
                        if (playlist != null) {
                            AudioItem trackData = playlist.getItem(menuIndex);
                            if (trackData != null
                                    && trackData.isDownloadable()
                                    && !trackData.type.isLiveStream()) {
                                // Like case 11, but without autoplay.
                                if (cacheService != null) {
                                    cacheService.download(trackData.uri);
                                }
                                else {
                                    intent = new Intent("com.mivorio.dev609878.app582424.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", trackData.uri);
                                    intent.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                        break;

                    case 13: // cancel the download
                        // Cancelling needs the bound cache service; without it nothing happens.
                        if (playlist != null && cacheService != null) {
                            AudioItem trackData = playlist.getItem(menuIndex);
                            if (trackData != null) {
                                cacheService.cancelDownload(trackData.uri);
                            }
                        }
                        break;

                    case 14: // play
                    case 15: {
                        playTrack(menuIndex);
                        getEventName();
                        getString(R.string.Audio623158_activity_title);
                    }
                    break;

                    case 16: // pause
                        // Pause and stop are sent only when the service plays this playlist and
                        // the row is its current track; the resume position and auto-resume are
                        // reset first.
                        if (audioService != null && playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(menuIndex)) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                intent = new Intent(audioService.getPauseAction(), null, this,
                                        audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;

                    case 17: // stop
                        if (audioService != null && playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(menuIndex)) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                intent = new Intent(audioService.getStopAction(), null, this,
                                        audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;

                    case 18: // reset position
                        if (audioService != null && playlist != null) {
                            // The list is redrawn only if a saved position was actually reset.
                            boolean refreshList = false;
                            // For the track that is playing, playback also seeks to 0; either way
                            // the cache's saved progress for the track's URI goes to 0, which
                            // needs a bound cache service.
                            if (playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(menuIndex)) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(menuIndex), 0);
                                }
                                refreshList = true;
                            }
                            else if (cacheService != null) {
                                // For any other track, only the cache's saved progress is reset.
                                cacheService.setProgress(playlist.getUri(menuIndex), 0);
                                refreshList = true;
                            }
                            if (refreshList) {
                                RecyclerView.Adapter adapter = trackList.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;

                    case 19: { // delete the cached file
                        if (this.playlist != null) {
                            AudioItem trackData = playlist.getItem(menuIndex);
                            if (trackData != null) {
                                // Deletion uses the bound cache service when there is one,
                                // otherwise a DELETE intent with the track's URI.
                                if (cacheService != null) {
                                    cacheService.deleteCachedFile(trackData.uri);
                                }
                                else {
                                    intent = new Intent("com.mivorio.dev609878.app582424.AudioCache.action.DELETE",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", trackData.uri);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                    default:
                        // Unknown groups return the superclass result directly instead of true.
                        return super.onContextItemSelected(item);
                }
            }
            else if (this.playlist != null) { // track info
                // Track info only records the item and shows the progress dialog; onPrepareDialog
                // for id 3 starts the actual lookup.
                AudioItem trackData = playlist.getItem(menuIndex);
                if (trackData != null) {
                    pendingItem = trackData;
                    showDialog(3);
                }
            }
            // Every known group counts as handled, even when its checks skipped the action.
            return true;
        }
        // Reached only for id -1.
        return (super.onContextItemSelected(item));
    }

    /**
     * Undoes onStart: saves the playlist, cancels the cache sync, unbinds both services,
     * unregisters the receivers, drops cached views and collapses the refresh action.
     */
    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved only when the manager is not already saving or
        // expanding, so two writes of the file do not overlap.
        if (playlistExpandable && !Audio623158_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Both flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Each receiver field is nulled after unregistering, which lets onStart register it again.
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
        // The cached views are dropped so the setters and refreshPlaybackUi look them up again
        // after the next start.
        trackTitleView = null;
        seekBar = null;
        collapseRefreshAction();
    }

    /**
     * A running info lookup is cancelled and its item forgotten; audioService is dropped before
     * the superclass finishes destruction.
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
     * The playlist is handed over through setCurrentPlaylist before starting the SAVE action; the
     * intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev609878.app582424.Audio623158.PlaylistManager.action.SAVE",
                null, this, Audio623158_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME",
                "Audio623158_playlist.json");
        // Playlist-loaded and playlist-expanded handling in this class reads the manager's current
        // playlist slot, the same one written here.
        Audio623158_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The outcome comes back as a PLAYLIST_LOADED broadcast, or PLAYLIST_NOT_LOADED, which makes
     * the receiver expand the playlist from resources.
     */
    private void loadPlaylist(long maxage) {
        Intent intent = new Intent("com.mivorio.dev609878.app582424.Audio623158.PlaylistManager.action.LOAD",
                null, this, Audio623158_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME",
                "Audio623158_playlist.json");
        // The age limit is passed in milliseconds.
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS", maxage);
        startService(intent);
    }

    /**
     * Builds the share description: the title followed by any album, artist and year in
     * parentheses, then the URI for URL items; for example, title "Song", album "A" and artist "B"
     * give "Song (A, B)". Without a title only the URI is used.
     */
    private String describeTrack(AudioItem track) {
        String description = "";
        if (track != null) {
            String title = track.title;
            // A track without a title skips all tags and uses its URI alone.
            if (title != null && title.length() > 0) {
                description = title;
                String album = track.album;
                boolean hasAlbum = (album != null && album.length() > 0);
                String artist = track.artist;
                boolean hasArtist = (artist != null && artist.length() > 0);
                String year = track.year;
                boolean hasYear = (year != null && year.length() > 0);
                // Commas separate only the tags that are present, so a single tag gives "(tag)"
                // with no comma.
                if (hasAlbum || hasArtist || hasYear) {
                    description += " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        description += artist;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }
                // A space separates the URI from the text before it.
                if (track.isUrl()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += track.uri;
                }
            }
            else {
                String trackFile = track.uri;
                if (trackFile != null && trackFile.length() > 0) {
                    description = track.uri;
                }
            }
        }
        // The result is always wrapped in the listening_to string, even when the description is
        // empty.
        return (getString(R.string.listening_to, description));
    }

    /**
     * True only when the service is bound and its playlist is the same playlist as the activity's,
     * as judged by isSamePlaylist.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before API 23 there is no runtime check for writing settings, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Settings.System.canWrite(this));
    }

    /**
     * Without a TelephonyManager the device is assumed to have telephony; otherwise a phone type
     * of NONE means it has none.
     */
    private boolean hasTelephony() {
        // if phone type is available and is something other than NONE, presume Telephony
        boolean hasTelephony = true;
        TelephonyManager manager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            hasTelephony = (manager.getPhoneType() !=
                    TelephonyManager.PHONE_TYPE_NONE);
        }
        return (hasTelephony);
    }

    /**
     * External storage counts only when its state is exactly MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    /**
     * Needs a bound cache service and a non-empty file name; the file must exist at the path the
     * cache service gives for it.
     */
    private boolean isCachedFileValid(String fileName) {
        return cacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Fills the trackInfo fields that dialog 2 shows; artist, album and year are always cleared,
     * and the description comes from the track.
     */
    private void fillTrackInfo(AudioItem track, ShoutcastInfo shoutcast) {
        String shoutcastInfo;
        // ShoutcastInfo.empty() is compared by reference, so only that exact instance is treated
        // as having no stream info.
        if (shoutcast != null && shoutcast != ShoutcastInfo.empty()) {
            final String newline = System.getProperty("line.separator");

            // A stream song title is put under the track title after two line separators, such as
            // "Station", a blank line, and then "Song".
            trackInfoTitle = (shoutcast.getSongTitle().length() > 0
                    ? track.title + newline + newline + shoutcast.getSongTitle()
                    : track.title);

            // A non-zero status shows as online and zero as offline; the listener and bitrate
            // lines follow, each separated by a line separator.
            shoutcastInfo = getString((shoutcast.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)) + newline;

            shoutcastInfo += getString(R.string.metadata_current_listeners,
                                shoutcast.currentListeners, shoutcast.uniqueListeners) + newline;

            shoutcastInfo += getString(R.string.metadata_peak_listeners,
                        shoutcast.peakListeners) + newline;

            shoutcastInfo += getString(R.string.metadata_max_listeners,
                    shoutcast.maxListeners) + newline;

            shoutcastInfo += getString(R.string.metadata_bitrate, shoutcast.bitrate);
        }
        else {
            trackInfoTitle = track.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * Clears the lookup state at once, then posts the dialog work through the handler: the
     * progress dialog is removed, the fields are filled, the scroll is reset to the top and dialog
     * 2 is shown.
     */
    void showTrackInfo(final AudioItem track, final ShoutcastInfo shoutcast) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(track, shoutcast);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewBadHtml(track.uri);
                }
            });
        }
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping the track the service
     * is on; when the service's playlist is a different playlist from both the current and the new
     * one, the service is left alone.
     */
    private void syncServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();
            // A service without a playlist gets the new one directly, with no index matching.
            if (serviceList != null) {
                Playlist.prepare();
                // When the service's list matches the activity's current playlist by
                // isIdenticalTo, no index search is done; only the player state is copied.
                if (!serviceList.isIdenticalTo(playlist)) {
                    if (!serviceList.isSamePlaylist(newList)) {
                        return;
                    }
                    // find the track the service is playing in the new list
                    int playingIndex = serviceList.getCurrentIndex();
                    if (playingIndex == -1 || !AudioItem.areSame(serviceList.getItem(playingIndex),
                            audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            // The playing item is found in the new list by item first and then by
                            // URI; -1 from both leaves the new list's current index as it was.
                            playingIndex = newList.indexOf(playingItem);
                            if (playingIndex == -1) {
                                playingIndex = newList.indexOfUri(playingItem.uri);
                            }
                        }
                        else {
                            playingIndex = -1;
                        }
                    }
                    if (newList.isValidIndex(playingIndex)) {
                        newList.setCurrentIndex(playingIndex);
                    }
                }
                // The service's playback state is copied into the new list in every case that
                // reaches here.
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }
    }

    /**
     * Sets a track as ringtone, notification or alarm sound by starting SetRingtoneService with
     * the item, the playlist folder and the sound type; each failed check shows a toast instead.
     */
    private void setAsSound(int index, int type) {
        boolean sdcard = isExternalStorageMounted();
        // External storage must be mounted before anything else is checked.
        if (sdcard) {
            AudioItem trackItem = null;
            if (playlist != null) {
                // An invalid index leaves trackItem null and leads to the could-not-get-item
                // toast.
                if (playlist.isValidIndex(index)) {
                    trackItem = playlist.getItem(index);
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                return;
            }
            if (trackItem != null) {
                // Live streams cannot be set as sounds, and ringtones need telephony.
                if (trackItem.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                }
                else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    // This toast only concerns ringtones; notification and alarm sounds are still
                    // set without telephony.
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                }
                else {
                    // The service receives the item, the playlist folder and the sound type, and
                    // reports back through the RINGTONE_SET and ERROR broadcasts.
                    Intent intent = new Intent(this,
                            SetRingtoneService.class);
                    intent.putExtra(
                            "com.mivorio.dev609878.app582424.SetRingtoneService.AUDIO_ITEM",
                            trackItem);
                    intent.putExtra(
                            "com.mivorio.dev609878.app582424.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra(
                            "com.mivorio.dev609878.app582424.SetRingtoneService.RINGTONE_TYPE",
                            type);
                    startService(intent);
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used in this class are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resourceId = -1;
        switch (type) {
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
                throw new IllegalArgumentException(
                        "Invalid type: " + String.valueOf(type));
        }
        return getString(resourceId);
    }

    /**
     * Moves the playlist cursor to index, then, if the adapter has an item there and the service
     * is known, gives the service the playlist and a play intent for that index; without the
     * service only the cursor moves.
     */
    private void playTrack(int index) {
        // set current track in list
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item is taken from the adapter, so the index must be valid for the adapter's list; a
        // null item skips playback.
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem trackData = (adapter != null ? adapter.getItem(index) : null);
        if (trackData != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            final Intent intent = new Intent(audioService.getPlayAction(),
                    null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX", index);
            startService(intent);

            // The title view is dropped so the next setTrackTitle looks it up again.
            trackTitleView = null;
            // If the service is not yet bound, the same play intent also binds it, and
            // onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection,
                        BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Creates the adapter on first use or points the existing one at the current playlist,
     * restores the saved scroll, and then handles any pending automatic playback.
     */
    private void refreshTrackList() {
        if (trackList == null) {
            return;
        }

        if (trackList.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio623158);
            trackList.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolling runs after the adapter has the playlist, so the restored row exists.
        restoreListScroll();

        // Automatic playback needs both the playlist and the service; otherwise autoPlayIndex and
        // refreshPending stay for onServiceConnected.
        if (playlist != null && audioService != null) {
            boolean playThis = false;
            if (autoPlayIndex >= 0) {
                playThis = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on another playlist,
                // so a paused track of this same playlist is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !playThis)) {
                    playTrack(autoPlayIndex);
                }
                // The auto-play request is consumed even when nothing was started.
                autoPlayIndex = -1;
                refreshPending = false;
            }
            else if (refreshPending) {
                playThis = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playThis)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
     * afterwards; the result comes back as PLAYLIST_EXPANDED or as ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev609878.app582424.Audio623158.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio623158_PlaylistManager.class);
        // The expander carries the same id, expand mode, shuffle and repeat modes and owner class
        // as the resource playlist built in onCreate, and its build result is handed to the
        // manager before the EXPAND intent is sent.
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.id = "Audio623158/playlist_582424_609878_623158";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio623158_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio623158_track_files);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio623158_track_titles);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio623158_track_descriptions);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio623158_track_types);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME",
                "Audio623158_playlist.json");
        // Saving after expanding is requested, which the EXPANDED handler relies on since it does
        // not save the playlist itself.
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh action shows progress until the EXPANDED or ERROR broadcast collapses it.
        expandRefreshAction();
    }

    /**
     * Reconciles cache entries with the playlist on a background thread and reports through a
     * Boolean whether anything changed, so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, as AudioCacheServiceReceiver does, because doInBackground
         * reads the activity's playlist and services through it.
         */
        Audio623158 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // The playlist and services are read from the activity's fields on the background
            // thread.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // verifyFiles controls whether cached files are checked on disk; requestDownload
                // controls whether queued entries are downloaded.
                boolean verifyFiles = CachePolicy.isCacheEnabled();
                boolean requestDownload = CachePolicy.isDownloadAllowed();

                // With the service known, playing state is synced as well; otherwise only the
                // cached files are checked in the loop below.
                if (activity.audioService != null) {
                    // service is running; also sync the state of the track being played
                    boolean samePlaylist = currentPlaylist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    // The service's current item is compared only when both play the same
                    // playlist; otherwise AudioItem.empty() is used for the comparison.
                    AudioItem currentItem = (samePlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty());
                    int trackCount = currentPlaylist.size();
                    for (int ndx = 0;
                         ndx < trackCount && !isCancelled();
                         ++ndx) {
                        AudioItem item = currentPlaylist.getItem(ndx);
                        if (item != null) {
                            String trackUri = item.uri;
                            boolean currentTrack = item.isSameAs(currentItem);
                            if (activity.cacheService.containsItem(trackUri)) {
                                CacheItem cacheItem = activity.cacheService
                                        .getItem(trackUri);
                                // check missing tracks
                                if (cacheItem.marked) {
                                    if (!(verifyFiles && activity.isCachedFileValid(cacheItem.fileName))) {
                                        activity.cacheService.setMarked(trackUri, false);
                                        changed = true;
                                    }
                                }
                                // check downloaded tracks
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded entry is marked when its file is verified, or
                                    // reset to NONE when it cannot be; either way the list
                                    // changes.
                                    if (verifyFiles && activity.isCachedFileValid(cacheItem.fileName)) {
                                        activity.cacheService.setMarked(trackUri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(trackUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are downloaded only when downloading is allowed
                                // and the item is downloadable and not a live stream.
                                if (requestDownload
                                        && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !currentTrack)) {
                                    // PLAYING or STREAMING left on a track the service is not on
                                    // now is turned into STOPPED.
                                    activity.cacheService.setStatus(trackUri,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The track the service is on gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; a stopped service leaves its status alone.
                            if (samePlaylist && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(trackUri,
                                                CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setStatus(trackUri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(trackUri,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // service is not running; only check the cached files
                    int trackCount = currentPlaylist.size();
                    // The same missing-file and downloaded-file checks as above, without any
                    // playing-state updates.
                    for (int ndx = 0;
                         ndx < trackCount && !isCancelled();
                         ++ndx) {
                        AudioItem item = currentPlaylist.getItem(ndx);
                        if (item != null) {
                            String trackUri = item.uri;
                            if (activity.cacheService.containsItem(trackUri)) {
                                CacheItem cacheItem = activity.cacheService
                                        .getItem(trackUri);
                                // check missing tracks
                                if (cacheItem.marked) {
                                    if (!(verifyFiles && activity.isCachedFileValid(cacheItem.fileName))) {
                                        activity.cacheService.setMarked(trackUri, false);
                                        changed = true;
                                    }
                                }
                                // check downloaded tracks
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (verifyFiles && activity.isCachedFileValid(cacheItem.fileName)) {
                                        activity.cacheService.setMarked(trackUri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(trackUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // Returns false when the playlist or cache service is missing.
            return (changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when entries changed and the list still exists.
            if (!isCancelled() && changed && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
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
     * Applies audio service broadcasts to the controls; broadcasts about any other playlist are
     * dropped by the check at the top.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // ignore broadcasts unless this playlist is playing
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev609878.app582424.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra(
                        "com.mivorio.dev609878.app582424.extra.STATE");
                intent.getIntExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the service's now-playing text, switches to the pause
                    // button, stops blinking and resets the position to "0:00".
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    }
                    break;

                    // Playing does a full refresh, which also restarts the once-a-second updater.
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                    }
                    break;

                    // Paused keeps the last position and makes it blink.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                    }
                    break;

                    // Stopped resets the position, and clears the title unless it already shows
                    // the no_track placeholder.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;

                    default:
                        break;
                }
                // Every state change redraws the list so the rows can reflect the new state.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev609878.app582424.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra is in the seek bar's units, the same milliseconds
                // TimeFormatter formats; a missing extra means 0.
                if (seekBar != null) {
                    int millis = intent.getIntExtra("com.mivorio.dev609878.app582424.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(millis);
                    String current = TimeFormatter.format(millis);
                    setCurrentTimeText(current);
                }
            }
            else if ("com.mivorio.dev609878.app582424.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra(
                        "com.mivorio.dev609878.app582424.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows the no_track placeholder.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else {
                    // clear the text once playback has been stopped
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                // Track changes are not handled here; the rows are redrawn on the next
                // STATE_CHANGED.
                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev609878.app582424.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.mivorio.dev609878.app582424.broadcast.ERROR".equals(action)) {
                // An error message replaces the title text; a missing message leaves the title as
                // it was.
                String errorMessage = intent.getStringExtra(
                        "com.mivorio.dev609878.app582424.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Every cache broadcast cancels the previous sync task and starts a new one, so at most one
     * sync runs at a time from this receiver.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            // The activity is set before execute because doInBackground reads everything through
            // it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio623158.this;
            cacheTask.execute();
        }
    }

    /**
     * Switches the activity to a playlist published by the playlist manager, keeping the current
     * shuffle and repeat modes.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev609878.app582424.Audio623158.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // the service keeps playing this playlist
                boolean playingThisList = !(audioService == null
                        || (audioService.getPlaylist() != null
                                && !audioService.getPlaylist().isSamePlaylist(playlist)));
                // playingThisList is true only with a known service whose playlist is null or the
                // same playlist as the old one; it is computed before the playlist field is
                // replaced.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                // A null playlist from the manager leaves everything unchanged.
                Playlist imported = Audio623158_PlaylistManager.getCurrentPlaylist();
                if (imported != null) {
                    playlist = imported;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    // The service is synced to the new playlist before the list is redrawn, so the
                    // rows can show the track it is on.
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIndicators();
                    // A loaded playlist is saved again right away; for an expanded one the manager
                    // saves it itself.
                    savePlaylist();

                    if (playingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // The controls are refreshed and blinking resumes if the service is paused on
                    // this playlist.
                    refreshPlaybackUi();
                    if (audioService != null
                            && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev609878.app582424.Audio623158.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is rebuilt from the track resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev609878.app582424.Audio623158.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // the service keeps playing this playlist
                boolean playingThisList = !(audioService == null
                        || (audioService.getPlaylist() != null
                                && !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                // Same switch as for a loaded playlist, without the save or control refresh; the
                // refresh action collapses even when no playlist arrived.
                Playlist imported = Audio623158_PlaylistManager.getCurrentPlaylist();
                if (imported != null) {
                    playlist = imported;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIndicators();
                    if (playingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                collapseRefreshAction();
            }
            else if ("com.mivorio.dev609878.app582424.Audio623158.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.mivorio.dev609878.app582424.Audio623158.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra is parsed with PlaylistStatus.valueOf, which throws for an
                // unknown name; only ERROR_EXPANDING changes anything, by ending the refresh
                // progress.
                String statusString = intent.getStringExtra(
                        "com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            collapseRefreshAction();
                        }
                        break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered for the ringtone service's success and error broadcasts; both branches take no
     * action.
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
}
