/*
 * Shows a list of audio tracks and drives their playback, downloads, sharing, track info and
 * ringtone setting through bound services. onCreate either builds the playlist from resource
 * arrays at once or, when those tracks need expanding, asks a playlist manager service to load or
 * expand it, with the result arriving as a local broadcast. onStart binds the playback and cache
 * services and registers four receivers, and onStop releases them, so the service fields are
 * usable only between the two. Button and menu actions become service intents, while service
 * broadcasts update the seek bar, title, buttons and rows. isSamePlaylist decides throughout
 * whether the service holds this screen's playlist.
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
import android.support.v4.view.MenuItemCompat;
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

public class Audio623168 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.PlaylistAdapterCallback {

    private static boolean restoreScroll = true;
    /**
     * Static, so one gate is shared by every instance of this activity; shouldShowAds asks it,
     * with the tag "none", whether banner ads may appear.
     */
    private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();


    /**
     * Background of the music control bar, taken from the primary color passed to applyColors; a
     * -1 there leaves it unchanged.
     */
    private int bgColor;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It survives
     * recreation through the instance state, and several places compare it with the no_track
     * string to decide whether a new title should replace it.
     */
    private String statusText;
    /**
     * Playback service, set in audioConnection once bound and cleared in onDestroy; most uses test
     * it for null, since it is absent until the bind completes.
     */
    private AudioService audioService;

    /**
     * Set only when cacheConnection reports a connection and cleared on disconnect or in onStop;
     * onStart binds the cache again only while it is false.
     */
    private boolean cacheBound;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    /**
     * Bound cache service. While it is null, the delete and download actions fall back to starting
     * the cache service with an intent instead of calling it directly.
     */
    private AudioCacheService audioCache;

    /**
     * Fetched in onCreate; the receivers below are registered with it in onStart and removed in
     * onStop, each field set back to null after removal so the next onStart registers a fresh one.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Only the latest sync gets to redraw the list: each cache broadcast cancels the previous task
     * before starting a new one, and onStop cancels it too.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Content view of the track info dialog (id 2), inflated once in onCreateDialog, filled in
     * onPrepareDialog and read in onSaveInstanceState for its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description area, restored by a post in onPrepareDialog and reset to 0
     * whenever showTrackInfo fills in new content.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the content of dialog 2. showTrackInfo writes them,
     * onPrepareDialog shows each one and hides its section when it is null or empty, and all of
     * them are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null from the context menu choice until showTrackInfo
     * or a cancel clears it. It is saved as a parcelable, so a recreated activity can tell that a
     * fetch was under way.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task, cancelled with interruption when the progress dialog is cancelled or
     * the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the live stream whose status fetch last failed, so isNewHtml can skip fetching it
     * again. Being volatile, a write from any thread is visible to the next read; it is also kept
     * across recreation.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable reports that the track resource arrays need expanding. The
     * playlist then comes from the playlist manager service instead of being built in onCreate,
     * and the flag also enables saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    private boolean autoPlayFirst;

    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item of the options menu, or null when the menu has no refresh action or has
     * not been created yet.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to show refresh progress made before refreshItem existed;
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh action; it is set only for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog should be showing; its OK button and cancel clear it, and
     * it is kept across recreation so the dialog can be prepared again.
     */
    boolean showingTrackInfo;

    /**
     * Playlist shown by the list. After binding it may become the very object the service holds,
     * and from then on changes to it also change the service's playlist.
     */
    private Playlist currentPlaylist;
    private PendingTask pendingTask;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Passed to MenuActionHandler.getTitle to build the fallback share text; nothing in this class
     * changes it from -1.
     */
    int selectedIndex = -1;

    /**
     * Ringtone request carried across the permission dialogs and the settings screen: the type is
     * 1 for ringtone, 2 for notification and 3 for alarm, and the index is the list row. Both are
     * -1 when no request is pending.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing behind it.
     */
    private Toast toast = null;

    /**
     * Defaults until applyThemeColors runs from onCreate. The primary color tints the transport
     * buttons and time labels, and the accent color tints the shuffle and repeat indicators while
     * those modes are off.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    /**
     * bindPending stops onStart from binding a second time while a bind is still in flight; onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    /**
     * Each flag gates both the context menu entry and the action for ringtone, notification, alarm
     * and share; showShareAction decides whether the options menu keeps its share item.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotification = true;
    private boolean canSetAlarm = true;
    private boolean canShare = true;
    private boolean showShareAction = true;

    /**
     * Whether the current time label is shown on the next blink tick; toggled by the blinkTimer
     * runnable.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the looper of the thread that builds the activity, the main thread, so
     * runnables posted to it run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is consumed
     * once, either when the service connects or in refreshList, and set back to -1 afterwards.
     */
    private int autoPlayTrack = -1;

    private int lastRotation = -1;

    /**
     * Receives the playback service and brings this screen and the service into agreement about
     * which playlist is current.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The checks below allow this reference to come back null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;
            // Controls are refreshed before the playlist handover, so they first reflect the
            // service's state at the moment of binding.
            updateControls();

            // A paused track on this playlist makes the current time label blink, as the Paused
            // broadcast would.
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) blinkTimer.start();
                }
            }

            if ((currentPlaylist != null) && (audioService != null)) {
                Playlist svcPlaylist = audioService.getPlaylist();

                // A service with no playlist, or an empty one, receives this one, starting from
                // position 0 without resuming a saved position.
                if ((svcPlaylist == null) || (svcPlaylist.size() == 0)) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    // When the service already holds the same playlist, its object replaces the
                    // local one so both sides share the current index and state; the adapter is
                    // pointed at it too.
                    if (currentPlaylist.isSamePlaylist(svcPlaylist)) {
                        currentPlaylist = svcPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter playlistAdapter = ((PlaylistAdapter)recyclerView.getAdapter());
                        if (playlistAdapter != null) playlistAdapter.setPlaylist(svcPlaylist);
                    }
                }

                // A pending launch track wins over autoPlayFirst, and both are cleared so a bind
                // plays at most once. Example: a launch with AutoPlayTrack 2 plays row 2 here and
                // sets autoPlayTrack back to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Icons are redrawn because, when neither preferences nor a local playlist supply the
            // modes, they can now be read from the service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the service reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binds the download cache service; on connect it calls switchCache and then mergeCache with
     * two file names before any other use.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCache = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheBound = true;

            audioCache.switchCache("audio_cache.dat");
            audioCache.mergeCache("Audio623168_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingTask = null;
        }
    };


    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityType() { return "Audio"; }

    @Override
    protected final String getActivityTitle() { return getString(R.string.Audio623168_activity_title); }

    /**
     * A value of -1 means no color was given: a -1 primary leaves the control bar background as it
     * is, and a -1 accent makes applyThemeColors derive the colors from the toolbar theme.
     */
    @Override
    protected final void applyColors(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            bgColor = primaryColor;
            LinearLayout control = (LinearLayout)findViewById(R.id.music_controls);
            if (control != null) control.setBackgroundColor(bgColor);
        }

        applyThemeColors(accentColor);
    }

    /**
     * Works out primaryColor and accentColor and tints the controls with them. With -1, primary
     * becomes the text color of the toolbar_theme attribute when that resolves, and keeps its old
     * value when it does not; any other value is used as primary directly. Accent starts equal to
     * primary and becomes the theme's secondary text color for that primary when the theme
     * resolves.
     */
    private void applyThemeColors(int initialAccentColor) {
        if (initialAccentColor == -1) {
            int darkThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (darkThemeId != 0) {
                initialAccentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, darkThemeId));
                primaryColor = initialAccentColor;
            }
        } else {
            primaryColor = initialAccentColor;
        }

        // Without a toolbar theme, accent stays equal to primary, so the shuffle and repeat
        // indicators look the same on and off.
        accentColor = primaryColor;

        int darkThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (darkThemeId != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, darkThemeId), primaryColor);
        }

        // Each view is optional: a missing one is skipped, so a layout lacking some controls still
        // works.
        ImageView imageView;
        TextView textView;

        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat take the accent color here; updateShuffleIcon and updateRepeatIcon
        // later switch them to primary while a mode is on.
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    protected final boolean shouldShowAds() { return adGate.isAllowed(this, "none"); }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Reloads the banner into the content ad layout after the base refresh.
     */
    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }


    /**
     * Reports telephony as present unless the telephony manager says the phone type is NONE; a
     * missing manager also counts as present. It hides and refuses the ringtone option on devices
     * without phone calls.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) hasTelephony = false;
        }

        return hasTelephony;
    }

    /**
     * Transport, shuffle and repeat clicks. Play, pause and stop need a bound service; prev and
     * next also work without one by moving only the local cursor.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service, replacing whatever it held, and
                    // starts at the current index, or 0 with no playlist, with player type 0.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    eventName();
                    getString(R.string.Audio623168_activity_title);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop act on whatever the service is playing, even another
                    // playlist.
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // On the service's own playlist the service changes tracks; otherwise only the
                // local current index moves and the rows are redrawn, with no playback started.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (currentPlaylist != null) {
                    currentPlaylist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (currentPlaylist != null) {
                    currentPlaylist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, and each choice is saved and
                // announced with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Example: from
                // ONE_TRACK a click sets ALL_TRACKS and shows the repeating_all_songs message.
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
    }

    /**
     * Handles the row context menu. The item id carries the row index and the group id the action,
     * matching the menu.add calls in onCreateItemContextMenu; an id of -1 goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        // Shadows the field of the same name and only decides whether the progress dialog opens
        // after the switch; the field itself is set later by showTrackInfo.
        boolean showingTrackInfo = false;

        switch (item.getGroupId()) {
            // Setting a sound needs system settings write access first and storage permission
            // second; the type codes 1, 2 and 3 travel through both steps to choose ringtone,
            // notification or alarm.
            case 1: /* Ringtone */
                if (canSetRingtone) {
                    if (canWriteSettings()) requestRingtonePermission(1, index);
                    else requestWriteSettingsPermission(1, index);
                }
                break;

            case 2: /* Notification sound */
                if (canSetNotification) {
                    if (canWriteSettings()) requestRingtonePermission(2, index);
                    else requestWriteSettingsPermission(2, index);
                }
                break;

            case 3: /* Alarm sound */
                if (canSetAlarm) {
                    if (canWriteSettings()) requestRingtonePermission(3, index);
                    else requestWriteSettingsPermission(3, index);
                }
                break;

            case 4: /* Share */
                if (canShare) {
                    Intent intent = null;

                    // Share sends the track label as plain text; when the label is empty, the
                    // fallback built from MenuActionHandler.getTitle is sent instead.
                    if (currentPlaylist != null) {
                        AudioItem shareItem = currentPlaylist.getItem(index);

                        if (shareItem != null) {
                            String shareTitle = buildTrackLabel(shareItem);
                            if (shareTitle.length() == 0) {
                                shareTitle = getString(R.string.listening_to, MenuActionHandler.getTitle(this, selectedIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareTitle);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Track info only records the item here; dialog 3 opens after the switch, and its
            // onPrepareDialog starts the fetch.
            case 6: /* Track Info */
                if (currentPlaylist != null) {
                    AudioItem infoItem = currentPlaylist.getItem(index);
                    if (infoItem != null) {
                        trackInfoItem = infoItem;
                        showingTrackInfo = true;
                    }
                }
                break;

            case 14:
            case 15: {
                playTrack(index);

                eventName();
                getString(R.string.Audio623168_activity_title);

                break;
            }

            // Pause and stop act only when the service holds this playlist and the chosen row is
            // its current track, so choosing them on any other row does nothing.
            case 16: /* Pause */
                if (audioService != null) {
                    boolean validTrack = false;

                    if (currentPlaylist != null) {
                        Playlist svcPlaylist = audioService.getPlaylist();
                        if (currentPlaylist.isSamePlaylist(svcPlaylist)) {
                            validTrack = currentPlaylist.isCurrentIndex(index);
                        }
                    }

                    if (validTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pause);
                    }
                }
                break;

            case 17: /* Stop */
                if (audioService != null) {
                    boolean validTrack = false;

                    if (currentPlaylist != null) {
                        Playlist svcPlaylist = audioService.getPlaylist();
                        if (currentPlaylist.isSamePlaylist(svcPlaylist)) {
                            validTrack = currentPlaylist.isCurrentIndex(index);
                        }
                    }

                    if (validTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stop);
                    }
                }
                break;

            // Reset position rewinds the live track when the row is the service's current one, and
            // in every case clears the cache's saved progress for the row while the cache is
            // bound. Rows are redrawn only if something changed.
            case 18: { /* Reset position */
                if ((audioService != null) && (currentPlaylist != null)) {
                    boolean updated = false;

                    if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (audioCache != null) {
                            audioCache.setProgress(currentPlaylist.getUri(index), 0);
                        }

                        updated = true;
                    } else if (audioCache != null) {
                        audioCache.setProgress(currentPlaylist.getUri(index), 0);
                        updated = true;
                    }

                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletion goes to the bound cache directly, or to the cache service through a DELETE
            // intent while it is not bound.
            case 19: { /* Delete */
                if (currentPlaylist != null) {
                    AudioItem deleteItem = currentPlaylist.getItem(index);
                    if (deleteItem != null) {
                        if (audioCache != null) {
                            audioCache.deleteCachedFile(deleteItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev609878.app582424.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", deleteItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Downloads the track and plays it once the download finishes: the play request is
            // wrapped in a PendingIntent handed to the cache. Live streams and items that cannot
            // be downloaded are ignored.
            case 11: { /* Download and play */
                Intent service;

                if (currentPlaylist != null) {
                    AudioItem autoPlayItem = currentPlaylist.getItem(index);

                    if (autoPlayItem != null) {
                        if (autoPlayItem.isDownloadable()) {
                            if (!autoPlayItem.type.isLiveStream()) {
                                // Two separate codes from IdGenerator.next() keep the play and
                                // load PendingIntents distinct. With flags 0, getService hands
                                // back an existing PendingIntent whose intent and code match, and
                                // keeps that intent's old extras. A reused code could therefore
                                // start the wrong track.
                                int requestCode = IdGenerator.next();

                                Playlist playlist = currentPlaylist;
                                String title = autoPlayItem.title;

                                Intent intent = new Intent("com.mivorio.dev609878.app582424.audio.action.PLAY", null, this, AudioService.class);
                                // The play intent names the row, player type 0, the playlist id
                                // and the manager prefix, and carries a second PendingIntent that
                                // starts a load of the saved playlist file.
                                intent.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX", index);
                                intent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
                                if (playlist != null) intent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_ID", playlist.id);
                                intent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_MANAGER_PREFIX", Audio623168_PlaylistManager.getPrefix());
                                // The title extra is left out when the title is null or empty.
                                if ((title != null) && !title.isEmpty()) intent.putExtra("com.mivorio.dev609878.app582424.extra.TITLE", title);

                                Intent loadIntent = Audio623168_PlaylistManager.createLoadIntent(this, "Audio623168_playlist.json");
                                intent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

                                if (pendingIntent != null) {
                                    // A bound cache starts the download directly with autoplay;
                                    // otherwise the same request goes through a DOWNLOAD intent
                                    // with the AUTOPLAY extras.
                                    if (audioCache != null) {
                                        audioCache.startDownload(autoPlayItem.uri, false, true, pendingIntent);
                                    } else {
                                        service = new Intent("com.mivorio.dev609878.app582424.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        service.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", autoPlayItem.uri);
                                        service.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY", true);
                                        service.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(service);
                                    }

                                    eventName();
                                    getString(R.string.Audio623168_activity_title);
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }

                break;
            }

            // Plain download, with the same direct or intent path as above and autoplay off.
            case 12: { /* Download */
                Intent service;

                if (currentPlaylist != null) {
                    AudioItem downloadItem = currentPlaylist.getItem(index);

                    if (downloadItem != null) {
                        if (downloadItem.isDownloadable()) {
                            if (!downloadItem.type.isLiveStream()) {
                                if (audioCache == null) {
                                    service = new Intent("com.mivorio.dev609878.app582424.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    service.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", downloadItem.uri);
                                    service.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY", false);
                                    startService(service);
                                } else {
                                    audioCache.download(downloadItem.uri);
                                }
                            }
                        }
                    }
                }

                break;
            }

            // Cancelling needs the bound cache; while it is unbound this choice does nothing.
            case 13: { /* Stop download */
                if ((currentPlaylist != null) && (audioCache != null)) {
                    AudioItem stopItem = currentPlaylist.getItem(index);

                    if (stopItem != null) {
                        audioCache.cancelDownload(stopItem.uri);
                    }
                }

                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // The progress dialog opens only when the track info branch found an item.
        if (showingTrackInfo) {
            if (trackInfoItem != null) {
                showDialog(3);
            }
        }

        return true;
    }

    /**
     * Builds the row's context menu: track info when the row has an item, the sound and share
     * entries allowed by their flags, and the four download entries only for downloadable items.
     * The ringtone entry also needs telephony. An invalid row or a missing playlist gives an empty
     * menu.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int index) {
        if (currentPlaylist != null) {
            if (currentPlaylist.isValidIndex(index)) {
                AudioItem audioItem = currentPlaylist.getItem(index);

                menu.setHeaderTitle(audioItem != null ? audioItem.title : getString(R.string.audio_context_menu_title));

                if (audioItem != null) {
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                }

                if (canSetRingtone && hasTelephony()) menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                if (canSetNotification) menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                if (canSetAlarm) menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                if (canShare) menu.add(4, index, 0, R.string.audio_context_menu_share);

                if (audioItem != null && audioItem.isDownloadable()) {
                    menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, index, 0, R.string.audio_context_menu_download);
                    menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
                }
            }
        }
    }

    /**
     * Sets up the controls and list, restores saved state, then gets the playlist in one of three
     * ways and applies theme colors last.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio623168_activity_title);

        // The control bar sits in a ViewStub; after inflation its root keeps its own id, and a
        // failed inflation hides the stub.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);

        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the inflated layout's own id.
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlsStub.inflate();

            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Button fields are cached here and looked up again later if still null.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton imageButton;

        imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) imageButton.setOnClickListener(this);

        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) imageButton.setOnClickListener(this);

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) imageButton.setOnClickListener(this);

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) imageButton.setOnClickListener(this);

        // The layout must supply R.id.recycler: it is used here and in other methods without a
        // null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when a track info fetch was in progress at save time; together with the field it
        // selects the max age of 0 below.
        boolean showingTrackInfo = false;

        // Restores the track info state, title text and refresh flags saved by
        // onSaveInstanceState; the title shows at once, before the service binds.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) showingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The launch extra is read only on first creation, so a rotation does not replay the
        // autoplay request.
        if ((intent != null) && (savedInstanceState == null)) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // Three cases: with no load running, an expandable playlist is requested from the manager
        // and a fixed one is built here from the resource arrays; with a load running, only the
        // flags are recovered and the refresh spinner shown if it is expanding.
        if (!Audio623168_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio623168_track_types, R.array.Audio623168_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is 0 while track info was showing or being fetched, and 86400000 ms,
                // which is 24 hours, otherwise.
                requestPlaylistLoad(showingTrackInfo || this.showingTrackInfo ? 0L : 86400000L);
            } else {
                // The fixed playlist uses the shared playlist id and the saved shuffle and repeat
                // modes, then reaches the list through refreshList.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.id = "Audio623168/playlist_582424_609878_623168";

                Playlist.PlaylistExpander tracks = pe.addTracks(this, R.array.Audio623168_track_files, R.array.Audio623168_track_titles, R.array.Audio623168_track_descriptions, R.array.Audio623168_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();

                currentPlaylist = tracks.build();
                refreshList();
            }
        } else {
            // After recreation the restored flags stand; only a first start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio623168_track_types, R.array.Audio623168_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio623168_PlaylistManager.isExpanding(this)) startRefreshAnimation();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the colors from the toolbar theme.
        applyThemeColors(-1);
    }



    /**
     * Managed dialogs: each is created once here and prepared in onPrepareDialog on every
     * showDialog. Id 2 is the track info dialog and id 3 the progress dialog shown while info is
     * fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    // Both OK and cancel clear the flag, so a recreation after closing does not
                    // bring the dialog back.
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            }).create();
            break;

        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);

            dialog = progressDialog;

            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);

            // Cancelling while a task runs stops it, forgets the item so it is not saved, and
            // removes the dialog so the next showDialog(3) builds and prepares a new one.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;

                        removeDialog(3);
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
     * Fills dialog 2 from the trackInfo fields, or for dialog 3 starts the fetch whose result
     * reaches showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A null or empty title shows the track_has_no_title text.
                        textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View seperator = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    // Each section's heading, separator and text are shown together when the value
                    // is non-empty and hidden together otherwise; album, year, stream status and
                    // description follow the same rule.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (seperator != null) seperator.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (seperator != null) seperator.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    seperator = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (seperator != null) seperator.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (seperator != null) seperator.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    seperator = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (seperator != null) seperator.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (seperator != null) seperator.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    seperator = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (seperator != null) seperator.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (seperator != null) seperator.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    seperator = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (seperator != null) seperator.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout, when the description's
                            // height is known.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (seperator != null) seperator.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Copied into a final local so the posted runnable below still sees the item after the
            // field is cleared.
            final AudioItem item = trackInfoItem;

            if (item != null) {
                // Live streams get a status fetch unless the URL is the one that last failed, in
                // which case the dialog shows title and description only. Example: after a failure
                // on URL u, a second request for u skips the fetch and calls showTrackInfo with
                // empty info.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        this.trackInfoItem = item;

                        // Its onError keeps the stream's URL in lastBadHtml.
                        ShoutcastInfoTask.LoadListener cb = new Audio623168LoadListener(this, item);

                        ShoutcastInfoTask task = new ShoutcastInfoTask(cb);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }

                    // Live streams stop here; the file paths below do not apply to them.
                    return;
                }

                this.trackInfoItem = item;

                TrackInfoListener cb = new Audio623168TrackInfoListener(this, item);

                // Asset tracks are read from the app's assets, with the playlist folder prefixed
                // when set. Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or
                // empty folder leaves "a.mp3".
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(cb);
                    trackInfoTask = assetTask;

                    try {
                        String path = item.uri;

                        if ((currentPlaylist != null) && (currentPlaylist.folder != null) && !"".equals(currentPlaylist.folder))
                            path = currentPlaylist.folder + "/" + path;

                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.trackInfoItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                         @Override
                                         public void run() {
                                             showTrackInfo(item, null);
                                         }
                                     }
                            );
                        }
                    }

                    return;
                }
                else {
                    // Any other item is read from its URI.
                    StreamInfoTask streamTask = new StreamInfoTask(cb);
                    trackInfoTask = streamTask;
                    streamTask.execute(new String[]{item.uri});

                    return;
                }
            }

            // With no item, the progress dialog is removed, with an error toast, on a later turn
            // rather than during its own prepare.
            if (handler != null) {
                handler.post(new Audio623168ErrorRunnable(this));
            }
        }
    }

    /**
     * Final step of every info fetch, successful or not. The task and item are cleared at once;
     * the UI work is posted: the progress dialog is removed, dialog 2's fields are filled and the
     * dialog shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                             @Override
                             public void run() {
                                 removeDialog(3);

                                 String shoutcastInfo = "";

                                 // Stream info counts as present only when it is non-null and not
                                 // the object ShoutcastInfo.empty() returns.
                                 if ((info != null) && (info != ShoutcastInfo.empty())) {
                                     String ls = System.getProperty("line.separator");

                                     // The title gets the song title below a blank line. Example:
                                     // item "Radio" with song "Tune" gives "Radio", two line
                                     // separators, then "Tune"; an empty song title leaves just
                                     // "Radio".
                                     trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + ls + ls + info.getSongTitle() : item.title;

                                     // Online or offline status, current and unique listeners,
                                     // peak, maximum and bitrate, one per line.
                                     shoutcastInfo =
                                         getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + ls +
                                         getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + ls +
                                         getString(R.string.metadata_peak_listeners, info.peakListeners) + ls +
                                         getString(R.string.metadata_max_listeners, info.maxListeners) + ls +
                                         getString(R.string.metadata_bitrate, info.bitrate);
                                 } else {
                                     trackInfoTitle = item.title;
                                 }

                                 trackInfoShoutcast = shoutcastInfo;
                                 // This path fills only title, status and description, so any
                                 // earlier artist, album and year are cleared.
                                 trackInfoArtist = "";
                                 trackInfoAlbum = "";
                                 trackInfoYear = "";
                                 trackInfoDescription = item.description;
                                 trackInfoScrollY = 0;

                                 showingTrackInfo = true;
                                 showDialog(2);

                                 isNewHtml(item.uri);
                             }
                         }
            );
        }
    }

    /* True when the url is not the one whose status page last failed. */
    private boolean isNewHtml(String url) {
        // A null URL counts as not new; with no failure recorded, any non-null URL is new.
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * The share item becomes an always-visible action when allowed and is removed otherwise. The
     * refresh item is kept only while needRefreshAction holds, and a spinner requested earlier
     * starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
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
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) startRefreshAnimation();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * rc false passes the item on to the base class: the shuffle choices act and still pass it on,
     * and the repeat choices pass it on only when there is no playlist, in which case they change
     * nothing.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean rc = true;

        switch (item.getItemId()) {
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            rc = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            rc = false;
            break;

        case R.id.repeat_mode_off:
            if (currentPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                break;
            }

            rc = false;
            break;

        case R.id.repeat_mode_single:
            if (currentPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                break;
            }

            rc = false;
            break;

        case R.id.repeat_mode_all:
            if (currentPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                break;
            }

            rc = false;
            break;

        case R.id.share: {
            String shareText = "";

            // With a prepared service, the text is its now playing text, unless that is the
            // no_track placeholder, followed by the item's URI when the item is a URL. Otherwise
            // the label of the local current track is used, and as a last resort the
            // MenuActionHandler title.
            if ((audioService != null) && (audioService.isPrepared())) {
                String title = audioService.getNowPlayingText();
                if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) shareText = getString(R.string.listening_to, title);

                AudioItem currentItem = audioService.getCurrentItem();
                if ((currentItem != null) && currentItem.isUrl()) {
                    if (shareText.length() > 0) shareText += " ";
                    shareText += currentItem.uri;
                }
            } else if ((currentPlaylist != null) && (currentPlaylist.getCurrentIndex() != -1)) {
                shareText = buildTrackLabel(currentPlaylist.getCurrentItem());
            }

            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, MenuActionHandler.getTitle(this, selectedIndex));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            break;
        }

        case R.id.stop:
            if (audioService != null) {
                Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stop);
            }

            break;

        // This option only shows the no_current_track toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        // The scroll is saved so refreshList can bring the list back to it when the expanded
        // playlist arrives.
        case R.id.refresh: {
            saveListScroll();
            expandPlaylist();

            eventName();
            getString(R.string.Audio623168_activity_title);

            break;
        }

        default:
            rc = false;
            break;
        }

        if (rc) return true;
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entries matching the current shuffle and repeat modes before the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem menuItem;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu menuSub = menuItem.getSubMenu();
            if (menuSub != null){
                menuItem = menuSub.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu menuSub = menuItem.getSubMenu();
            if (menuSub != null){
                Playlist.RepeatMode repeatModeSingle = getRepeatMode();
                // Stays on the OFF entry for any mode outside the three cases.
                int id = R.id.repeat_mode_off;

                switch (repeatModeSingle) {
                case OFF:
                    id = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                }

                menuItem = menuSub.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * SEQUENTIAL shows the indicator in the accent color and SHUFFLE in the primary color; any
     * other mode resets the icon and uses the accent color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            int color = accentColor;

            switch (mode) {
            case SEQUENTIAL:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = accentColor;
                break;
            case SHUFFLE:
                color = primaryColor;
                break;
            default:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(accentColor , PorterDuff.Mode.SRC_IN);
                return;
            }

            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the plain icon in the accent color and ONE_TRACK the repeat-one icon in the primary
     * color. ALL_TRACKS sets the plain icon, and the last filter applied to it is the initial
     * primaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            int color = primaryColor;

            switch (mode) {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = accentColor;
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = primaryColor;
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(accentColor , PorterDuff.Mode.SRC_IN);
                return;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both the local playlist and the service's, saves it under PLAYLIST_MODE
     * and shows the toast when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) currentPlaylist.shuffle();
        }

        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;

            // The service playlist is shuffled only when its order differs from the freshly
            // shuffled local one, or there is no local one. When both are the same object their
            // orders match, so it is not shuffled a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (currentPlaylist != null ? !svcPlaylist.hasSameOrder(currentPlaylist) : true)) {
                svcPlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the preference before returning.
                prefsEditor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) showToast(toastMessage);
    }

    /**
     * Sets the mode on the service and the local playlist, saves it under REPEAT_MODE and shows
     * the toast when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) audioService.setRepeatMode(mode);

        if (currentPlaylist != null) currentPlaylist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) showToast(toastMessage);
    }

    /**
     * Scrolls to the row saved by saveListScroll, row 0 when none is saved. These keys live in the
     * activity's own preferences, separate from the getPrefs file.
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
     * Saves the first fully visible row, plus the playlist's player state and current index.
     * NO_POSITION, as with an empty list or a row taller than the screen, is stored as 0.
     */
    private void saveListScroll() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev609878.app582424.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Saved preferences win. Since readSavedRepeatMode returns OFF whenever nothing is stored, the
     * local playlist, the service and the OFF default are consulted only when getPrefs returns
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();

        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order for the shuffle mode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();

        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
        // constant.
        if (prefs != null) return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        return null;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        return null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The list position is saved every time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListScroll();
        retainingInstance = false;
    }

    /**
     * When coming back after onStop, an expandable playlist follows the manager's recorded status:
     * EXPANDED expands again and SAVED loads with a max age of 86400000 ms; other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audio623168_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears it
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Stops any info fetch and drops the service reference; unbinding already happened in onStop.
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
     * Binds both services and registers the four receivers. Each registration is guarded by its
     * field being null, matching onStop, which unregisters and nulls them, so no receiver is
     * registered twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending) {
            bindPending = true;

            // The bind intent carries the START action and player type 0.
            Intent intent = new Intent("com.mivorio.dev609878.app582424.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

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
            IntentFilter filter = new IntentFilter("com.mivorio.dev609878.app582424.Audio623168.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev609878.app582424.Audio623168.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev609878.app582424.Audio623168.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev609878.app582424.Audio623168.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev609878.app582424.Audio623168.PlaylistManager.broadcast.ERROR");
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

        // Runs before the bind completes, so it normally shows the idle controls until
        // onServiceConnected calls it again.
        updateControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the sync task, unbinds both services and unregisters every receiver.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio623168_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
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

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        // With the seek bar cleared, progressUpdater stops reposting itself; with the title view
        // cleared, updateControls retakes the title on the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }


    /**
     * The item is saved only while a fetch runs, and the scroll offset is read from the dialog
     * view only while it shows; the other values are saved as they are, nulls included.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) outState.putParcelable("GettingTrackInfo", trackInfoItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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
    }

    @Override
    protected void onUserLeaveHint() {}



    /**
     * Expands the refresh item's action view when the item exists; otherwise sets
     * startProgressWhenReady so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        boolean ready = refreshItem != null;
        if (ready) MenuItemCompat.expandActionView(refreshItem);
        startProgressWhenReady = !ready;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, time labels, title and play/pause buttons in line with the service. A
     * layout without the seek bar gets no update at all.
     */
    private void updateControls() {
        /* Handle seek bar. */

        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) return;

        // Idle state, when there is no service or it holds another playlist: bar disabled at 0,
        // both times 0:00, no_track title, play button shown, blinking stopped and rows redrawn.
        if ((audioService == null) || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            resetBlinkTimer();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();

            return;
        }

        seekBar.setEnabled(true);

        // For a prepared track the bar's maximum is the duration, and the title is set only when
        // the view has not been looked up, or no title or the placeholder shows. A -1 position or
        // duration shows 0:00. While playing, progressUpdater is scheduled one second later.
        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());

            if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int pos = audioService.getCurrentPosition();
            String posLabel = "";

            if (pos != -1) {
                seekBar.setProgress(pos);
                posLabel = TimeFormatter.format(pos);
            } else {
                seekBar.setProgress(0);
                posLabel = "0:00";
            }

            setCurrentTime(posLabel);

            int endTime = audioService.getDuration();
            String endTimeLabel = "";

            if (endTime != -1) {
                endTimeLabel = TimeFormatter.format(endTime);
            } else {
                endTimeLabel = "0:00";
            }

            setTotalTime(endTimeLabel);

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        // A user drag seeks the service only while it holds this playlist, but the time label
        // follows the drag either way. The listener is replaced on each call.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && (audioService != null)) {
                    if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                    }

                    setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // The pause button shows only while playing; updatePlayPauseButtons also checks the
        // playlist match.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * True whenever the service holds the same playlist, whatever its playback state; it does not
     * test for playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (currentPlaylist != null) && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 writing settings needs no grant, so true; from 23 on, Settings.System.canWrite
     * decides.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        return Settings.System.canWrite(this);
    }


    /**
     * Formats a track for sharing as "title (album, artist, year)", leaving out empty parts and
     * the parentheses when all three are empty, and appending the URI for URL items. Example:
     * title "Song" with artist "Band" and no album or year gives "Song (Band)". An item without a
     * title uses its URI or "", and the result is always wrapped in the listening_to string.
     */
    private String buildTrackLabel(AudioItem item) {
        String trackLabel = "";

        if (item != null) {
            trackLabel = item.title;
            if ((trackLabel != null) && (trackLabel.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    trackLabel += " (";

                    if (hasAlbum) {
                        trackLabel += album;
                        if (hasArtist) trackLabel += ", " + artist;
                        if (hasYear) trackLabel += ", " + year;
                    } else if (hasArtist) {
                        trackLabel += artist;
                        if (hasYear) trackLabel += ", " + year;
                    } else if (hasYear) {
                        trackLabel += year;
                    }

                    trackLabel += ")";
                }

                if (item.isUrl()) {
                    if (trackLabel.length() > 0) trackLabel += " ";
                    trackLabel += item.uri;
                }
            } else {
                trackLabel = item.uri;
                if ((trackLabel != null) && (trackLabel.length() > 0)) {
                    trackLabel = item.uri;
                } else {
                    trackLabel = "";
                }
            }
        }

        return getString(R.string.listening_to, trackLabel);
    }


    /**
     * True only when external storage is mounted with read and write access.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
     * telephony for the ringtone type; each failure shows a toast. It then hands the item,
     * playlist folder and type to SetRingtoneService.
     */
    private void setRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (currentPlaylist != null) {
                AudioItem item = currentPlaylist.isValidIndex(index) ? currentPlaylist.getItem(index) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                    intent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows pause instead of play only when show is true and the service holds this playlist.
     */
    private void updatePlayPauseButtons(boolean show) {
        boolean isCurrentPlaylist = show && isPlayingCurrentPlaylist();

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stops the blink and leaves the time label visible, so it is never left hidden; nothing
     * happens until the label has been looked up.
     */
    private void resetBlinkTimer() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Records the text even when the title view is missing, so it is still saved and compared
     * later.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(time);
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(time);
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button code; back or a
     * touch outside goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
           .setMessage(message)
           .setPositiveButton(android.R.string.ok, onClickListener)
           .setNegativeButton(android.R.string.cancel, onClickListener)
           .setOnCancelListener(onCancelListener)
           .create()
           .show();
    }


    /**
     * Remembers the request and asks the user first; OK opens the system screen for this app's
     * settings write access with request code 50, and onActivityResult continues from there. Any
     * other answer clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;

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

                                      default:
                                          pendingType = -1;
                                          pendingIndex = -1;

                                          break;
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener() {
                              @Override
                              public void onCancel(DialogInterface dialogInterface) {
                                  pendingType = -1;
                                  pendingIndex = -1;
                              }
                          });
    }

    /**
     * Sets the sound at once when storage permission is already held. Otherwise the runtime
     * request uses the type, 1, 2 or 3, as its request code so onRequestPermissionsResult knows
     * which sound to set, with a rationale dialog first when the platform asks for one.
     */
    private void requestRingtonePermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which) {
                                          switch (which) {
                                              case DialogInterface.BUTTON_POSITIVE:
                                                  // pendingType holds the same value as type here, set
                                                  // at the top of the method.
                                                  ActivityCompat.requestPermissions(Audio623168.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                                  break;
                                              default:
                                                  pendingType = -1;
                                                  pendingIndex = -1;
                                                  break;
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener() {
                                      @Override
                                      public void onCancel(DialogInterface dialogInterface) {
                                          pendingType = -1;
                                          pendingIndex = -1;
                                      }
                                  });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Maps the codes to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm.
            switch (type) {
                case 1: setRingtone(index, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setRingtone(index, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setRingtone(index, RingtoneManager.TYPE_ALARM); break;
            }

            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * The row comes from pendingIndex; the pending request is cleared afterwards whatever the
     * result, so after a refusal a fresh menu choice is needed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case 2:
                if ((grantResults.length > 0) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case 3:
                if ((grantResults.length > 0) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Code 50 returns from the settings screen. With access granted and a request pending, it
     * moves on to the storage permission step; without access the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingType != -1) && (pendingIndex != -1)) requestRingtonePermission(pendingType, pendingIndex);
                } else {
                    pendingType = -1;
                    pendingIndex = -1;
                }

                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A null or empty message shows nothing.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Reconciles cache entries with the current playlist off the main thread and returns whether
     * anything changed, so onPostExecute can redraw the rows. With the service bound it also sets
     * playing, streaming or paused states for the service's current item and stops stale ones;
     * without the service it only fixes marks and downloaded entries.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; the task reads this activity's playlist, cache and service from the
         * background thread.
         */
        Audio623168 activity;
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean doUpdate = false;

            Playlist playlist = activity.currentPlaylist;
            if ((playlist != null) && (activity.audioCache != null)) {
                // Auto delete decides whether downloaded files get marked, and auto download
                // whether queued entries start.
                boolean autoDelete = CachePolicy.isCacheEnabled();
                boolean autoDownload = CachePolicy.isDownloadAllowed();

                if (activity.audioService != null) {
                    // autoPlay is true when the service holds this playlist; each row is then
                    // compared with the service's current item, and otherwise with
                    // AudioItem.empty().
                    boolean autoPlay = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem autoPlayItem = autoPlay ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = playlist.size();
                    for (int i = 0; (i < numItems) && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean autoPlayTrack = item.isSameAs(autoPlayItem);
                            if (activity.audioCache.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCache.getItem(url);
                                // A marked entry is unmarked when auto delete is off, its file
                                // name is missing or empty, or the file no longer exists.
                                if (cacheItem.marked) {
                                    if (!autoDelete || (activity.audioCache == null) || (cacheItem.fileName == null) || (cacheItem.fileName.length() <= 0) || !(new File(activity.audioCache.getFilePath(cacheItem.fileName)).exists())) {
                                        activity.audioCache.setMarked(url, false);
                                        doUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (autoDelete && (activity.audioCache != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCache.getFilePath(cacheItem.fileName))).exists()) {
                                        activity.audioCache.setMarked(url, true);
                                    } else {
                                        activity.audioCache.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    doUpdate = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // Queued entries start downloading when auto download is allowed
                                // and the item is downloadable and not a live stream.
                                if (autoDownload && (status == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCache.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) {
                                    if (!autoPlay || !autoPlayTrack) {
                                        activity.audioCache.setStatus(url, CacheItem.CacheState.STOPPED);
                                        doUpdate = true;
                                    }
                                }
                            }

                            // The service's current item takes its live state: STREAMING or
                            // PLAYING while playing, PAUSED while paused; in any other state the
                            // entry is left unchanged.
                            if (autoPlay && autoPlayTrack) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCache.setStatus(url, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    doUpdate = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCache.setStatus(url, CacheItem.CacheState.PAUSED);
                                    doUpdate = true;
                                }
                            }

                        }
                    }
                } else {
                    // Without the service, continue skips entries left unchanged, so doUpdate is
                    // set only when a mark or state was actually written.
                    int numItems = playlist.size();
                    for (int i = 0; (i < numItems) && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCache.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCache.getItem(url);
                                if (cacheItem.marked) {
                                    if (!autoDelete || (activity.audioCache == null) || (cacheItem.fileName == null) || (cacheItem.fileName.length() <= 0) || !(new File(activity.audioCache.getFilePath(cacheItem.fileName)).exists())) {
                                        activity.audioCache.setMarked(url, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (autoDelete && (activity.audioCache != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCache.getFilePath(cacheItem.fileName))).exists()) {
                                        activity.audioCache.setMarked(url, true);
                                    } else {
                                        activity.audioCache.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }

                                doUpdate = true;
                            }
                        }
                    }
                }
            } else if (activity.currentPlaylist != null) {
                AudioCacheService audioCache = activity.audioCache;
            }

            return doUpdate;
        }

        /**
         * Rows are redrawn only when the task was not cancelled and reported a change.
         */
        @Override
        protected final void onPostExecute(Object _doUpdate) {
            boolean doUpdate = (Boolean)_doUpdate;

            if (!isCancelled() && doUpdate) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {}
    }

    /**
     * Row tap from the adapter; negative indexes are ignored.
     */
    @Override
    public final void onTrackSelected(final int index) {
        if (index < 0) return;

        playTrack(index);

        eventName();
        getString(R.string.Audio623168_activity_title);
    }

    /**
     * Makes the row current locally, then plays it when the adapter has an item at that index and
     * the service is known; without a service nothing plays.
     */
    private void playTrack(final int index) {
        if (currentPlaylist != null) currentPlaylist.setCurrentIndex(index);

        PlaylistAdapter playlistAdapter = ((PlaylistAdapter)recyclerView.getAdapter());
        AudioItem trackItem = playlistAdapter != null ? playlistAdapter.getItem(index) : null;

        if ((trackItem != null) && (audioService != null)) {
            // The service receives this playlist, starts from position 0 without resuming, and
            // plays the row.
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the view makes updateControls take the new track's title.
            trackTitleView = null;

            // When not bound, the play intent itself is used for binding, and onServiceConnected
            // then updates the controls.
            if (serviceBound) {
                updateControls();
            } else {
                bindPending = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }


    /**
     * Asks the manager service to expand the playlist from the resource arrays and save it to the
     * playlist file afterwards. A playlist with the fixed id and current modes, with no tracks
     * added here, is handed over through setCurrentPlaylist first; the result arrives as
     * PLAYLIST_EXPANDED, and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent service = new Intent("com.mivorio.dev609878.app582424.Audio623168.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio623168_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);

        pe.id = "Audio623168/playlist_582424_609878_623168";
        pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.ownerClassName = getClass().getName();

        Audio623168_PlaylistManager.setCurrentPlaylist(pe.build());
        service.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILES_RES_ID", R.array.Audio623168_track_files);
        service.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio623168_track_titles);
        service.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio623168_track_descriptions);
        service.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio623168_track_types);
        service.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", "Audio623168_playlist.json");
        service.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(service);
        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved playlist file with the given max age; the answer is
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expansion.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent service = new Intent("com.mivorio.dev609878.app582424.Audio623168.PlaylistManager.action.LOAD", null, this, Audio623168_PlaylistManager.class);
        service.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", "Audio623168_playlist.json");
        service.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(service);
    }

    /**
     * Attaches an adapter on first use or hands the existing one the new playlist, restores the
     * scroll, then serves a pending autoplay.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        } else if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio623168));
        } else {
            PlaylistAdapter playlistAdapter = ((PlaylistAdapter)recyclerView.getAdapter());
            if (playlistAdapter != null) playlistAdapter.setPlaylist(currentPlaylist);
        }

        restoreListScroll();

        if (currentPlaylist != null) {
            if (audioService != null) {
                // A pending track plays only when the service is stopped, or paused on another
                // playlist, so a track paused on this playlist is not restarted; the request is
                // consumed either way.
                if (autoPlayTrack >= 0) {
                    boolean isSame = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                } else if (autoPlayFirst) {
                    boolean isSame = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                        playTrack(0);
                    }
                } else {
                    // autoPlayFirst is already false on this path, so there is nothing to clear.
                    return;
                }

                autoPlayFirst = false;
            }
        }
    }

    /* Hands the new playlist to the service, keeping the service's current track when it is in the new playlist. */
    private void syncServicePlaylist(Playlist playlist) {
        if ((audioService != null) && (playlist != null)) {
            Playlist svcPlaylist = audioService.getPlaylist();

            if (svcPlaylist != null) {
                Playlist.prepare();

                // Callers set currentPlaylist to the new playlist first, so this compares the
                // service's playlist with the new one; when they are identical no index remapping
                // is needed.
                if (!svcPlaylist.isIdenticalTo(currentPlaylist)) {
                    // A different playlist stays with the service untouched: the method returns
                    // before handing anything over.
                    if (!svcPlaylist.isSamePlaylist(playlist)) {
                        return;
                    }

                    int currentTrackIndex = svcPlaylist.getCurrentIndex();

                    // When the service's index is unset or no longer points at its current item,
                    // that item is looked up in the new playlist, first as an item and then by
                    // URI. Example: a playing track found at row 5 of the new list makes 5 its
                    // current index; not found gives -1 and leaves the index as it was.
                    if ((currentTrackIndex == -1) || !AudioItem.areSame(svcPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            currentTrackIndex = playlist.indexOf(currentItem);

                            if (currentTrackIndex == -1) {
                                currentTrackIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }

                    if (playlist.isValidIndex(currentTrackIndex)) {
                        playlist.setCurrentIndex(currentTrackIndex);
                    }
                }

                // The new playlist takes over the service's playback state.
                playlist.playerState = audioService.getState();
            }

            // A service with no playlist also reaches this point and receives the new one.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }


    /**
     * Applies playback broadcasts to the controls; every broadcast is ignored while the service
     * holds another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) return;

            if ("com.mivorio.dev609878.app582424.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.STATE");
                intent.getIntExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);

                // valueOf throws when the state extra is missing or not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        resetBlinkTimer();
                        break;

                    // Paused starts the time label blinking; Playing, Stopped and Preparing stop
                    // it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) blinkTimer.start();
                        break;

                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetBlinkTimer();

                        // A real title is cleared on stop; the placeholder stays.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        resetBlinkTimer();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so the playing row's look follows it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev609878.app582424.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while no seek bar is held, as after onStop.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev609878.app582424.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev609878.app582424.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.NOW_PLAYING_TEXT");
                // Empty text falls back to no_track. While the service is stopped, a non-empty
                // text is blanked when a real title is currently showing.
                if ((text != null) && (text.length() != 0)) {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev609878.app582424.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev609878.app582424.broadcast.ERROR".equals(action)) {
                // Error messages replace the track title; a missing message leaves it.
                String message = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Every cache broadcast restarts the sync task, so only the latest run redraws the rows.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (cacheSyncTask != null) cacheSyncTask.cancel(true);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio623168.this;
            cacheSyncTask.execute();
        }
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
     * Takes the playlist manager's results: a loaded or expanded playlist becomes current, a
     * failed load starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev609878.app582424.Audio623168.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before currentPlaylist is replaced, against the previous one: true
                // when the service has no playlist or holds that previous playlist.
                boolean refreshServicePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio623168_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    // The saved modes override the ones stored with the loaded playlist.
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncServicePlaylist(currentPlaylist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A loaded playlist is saved back here; an expanded one is not, since
                    // expandPlaylist asked the manager to save after expanding.
                    savePlaylist();

                    // After syncServicePlaylist, the service gets the new object when it held none
                    // or the previous one.
                    if (refreshServicePlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }

                    updateControls();

                    if ((audioService != null) && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev609878.app582424.Audio623168.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the file could not be loaded, the playlist is expanded from the resources
                // instead.
                expandPlaylist();
            } else if ("com.mivorio.dev609878.app582424.Audio623168.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean refreshServicePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio623168_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncServicePlaylist(currentPlaylist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (refreshServicePlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when no playlist came back.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev609878.app582424.Audio623168.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev609878.app582424.Audio623168.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus = intent.getStringExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING changes
                    // anything.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);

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
     * Hands currentPlaylist to the manager through setCurrentPlaylist, then asks it to write the
     * playlist file.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev609878.app582424.Audio623168.PlaylistManager.action.SAVE", null, this, Audio623168_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", "Audio623168_playlist.json");

        Audio623168_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(saveIntent);
    }


    /**
     * Returns "audio_event".
     */
    private static String eventName() { return "Audio".toLowerCase() + "_event"; }


    /**
     * Moves the seek bar and time label to the service's position once a second. It reposts itself
     * only while the service plays and a seek bar is held, so pausing, stopping or onStop ends the
     * loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();

                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Toggles the current time label on each tick; started when playback pauses and stopped by
     * resetBlinkTimer. The connection callbacks that use it run after construction, so declaring
     * it after them does no harm.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

}
