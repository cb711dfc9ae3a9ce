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
import android.text.TextUtils;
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

public class Audio623116 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.PlaylistAdapterCallback {
    private static boolean firstStart = true;
    /**
     * Static, so every instance of this activity consults the same ad gate in shouldShowAds.
     */
    private static MivorioActivity.AdGate adHelper = new MivorioActivity.AdGate();
    /**
     * Color last passed as primary to applyColors; it paints the player controls strip behind the
     * buttons.
     */
    private int backgroundColor;
    /**
     * Last text written through setTrackTitle. It is saved under StatusText so a recreated
     * activity shows the same title, and it is compared with the no_track string to decide whether
     * a new now-playing text may overwrite the title.
     */
    private String statusText;
    /**
     * Set when the playback service connects and cleared in onDestroy; nearly every use first
     * checks it for null because the binding is asynchronous.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True between the cache service connecting and onStop unbinding it; onStart binds again only
     * while this is false.
     */
    private boolean cacheBound;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one reconciliation pass is kept here; each cache broadcast cancels the running pass
     * before starting a new one, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * View inflated for the track info dialog in onCreateDialog, then filled in onPrepareDialog
     * and read for its scroll offset in onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description in the info dialog. It is saved with the instance state
     * and reapplied after layout, and it is reset to 0 whenever new info arrives.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what the info dialog shows. Callbacks fill them before showDialog,
     * and they are saved and restored so a dialog recreated after rotation is refilled with the
     * same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched. It is non-null while the progress dialog is up and is
     * saved as a parcelable, so after recreation onPrepareDialog starts the fetch again.
     */
    AudioItem pendingItem;
    /**
     * Background metadata task now running. Cancelling the progress dialog or destroying the
     * activity cancels it.
     */
    TrackInfoTask infoTask;
    /**
     * Stream URL compared in isDifferentBadHtml: a live stream whose URL equals it skips the
     * server query and shows only local metadata.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need expanding by the playlist manager. It controls the
     * loading path in onCreate, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Requests playback of track 0 once both the service and the list are ready; refreshList and
     * onServiceConnected clear it after use.
     */
    private boolean startFromFirst;
    private boolean instanceRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null when the menu has not been created yet or the item was
     * removed because no refresh is needed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner start is asked for before the refresh menu item exists;
     * onCreateOptionsMenu starts the spinner and the flag is cleared.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu; it is saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is meant to be visible. onPrepareDialog fills the dialog
     * only when it is set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PendingTask infoLoader;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to MenuActionHandler.getTitle to build fallback share text when no track text can be
     * derived.
     */
    int trackIndex = -1;
    /**
     * The pair pendingRequestCode and pendingRingtoneType remembers a sound request across
     * permission prompts. The first holds request code 1, 2 or 3, the second holds the playlist
     * position of the track, and -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting value for accentColor and controlColor until applyThemeColors runs at the end of
     * onCreate.
     */
    private int accentColor = -536870913;
    private int controlColor = -536870913;
    /**
     * serviceBound is true from onServiceConnected until onStop unbinds. serviceStarting is set
     * when a bind is issued, so onStart does not issue a second bind while the first is still
     * pending.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * The four feature flags decide which context-menu entries are added and whether a selected
     * entry acts; shareActionEnabled also decides whether the share item stays in the options
     * menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Phase of the time-label blink: each timer tick applies the current phase, then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so callbacks posted through it
     * run there, where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track position taken from the launch intent extra AutoPlayTrack, with -1 meaning none.
     * Whichever of onServiceConnected or refreshList runs with both the service and the playlist
     * present consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    // Activity lifecycle override methods
    @Override
    protected final void applyColors(int primary, int accent) {
        // A primary of -1 leaves the background as it was; the accent is still passed on, and -1
        // there means derive it from the theme.
        if (primary != -1) {
            backgroundColor = primary;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(backgroundColor);
            }
        }
        applyThemeColors(accent);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // Each entry's item id is the row position and its group id selects the action, which
        // onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share, 11
        // to 13 and 19 download actions.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item, whereas the sound and share
                // entries depend only on the feature flags.
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs hasPhoneService, which is true unless the telephony
            // manager reports PHONE_TYPE_NONE.
            if (ringtoneEnabled && this.hasPhoneService()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // The four download entries appear together for any downloadable item; live streams
            // are filtered out later, when the action runs.
            if (item != null && item.isDownloadable()) {
                contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
                contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    public final void onTrackSelected(int position) {
        // A negative position from the adapter means no row and is ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getString(R.string.Audio623116_activity_title);
    }

    // Activity implementation methods
    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio623116_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Ads are shown only if the shared gate allows them for the "none" key.
        return adHelper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // Main Activity life cycle methods

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the return from the system write-settings screen opened by
        // requestWriteSettingsPermission. If access is now granted and a request is still pending,
        // the sound request continues with its saved code and track; otherwise the pending pair is
        // cleared.
        if (requestCode == SYSTEM_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    setAsSoundWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Click listener for the player controls.
     */
    @Override
    public void onClick(View view) {
        // Button ids select the action. Play, pause and stop go to the service as intents, while
        // prev and next either go to the service or move the local cursor, depending on which list
        // the service holds.
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // The service is given this playlist and a start position of 0 before the play
                // intent, so it starts the list's current track from the beginning.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist, index 0 is sent.
                serviceIntent.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);

                getEventName();
                getString(R.string.Audio623116_activity_title);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.prev) {
            // When the service holds this playlist, it moves to the previous track itself.
            // Otherwise only the local cursor moves and the rows are redrawn so the highlight
            // follows.
            if (isPlaylistPlaying()) {
                Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(serviceIntent);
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
            if (isPlaylistPlaying()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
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
            // Toggles between SEQUENTIAL and SHUFFLE; any value other than SEQUENTIAL switches
            // shuffle off.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the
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
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 did not come from the playlist rows, so the base class handles it.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Group 6 only stores the item and opens the progress dialog; onPrepareDialog for that
        // dialog starts the fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    pendingItem = selected;
                    showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                }
            }
            return true;
        }

        // Groups 1 to 3 go straight to setAsSoundWithPermission when settings are writable, or ask
        // for write-settings access first. For example, ringtone on row 5 with access granted
        // calls setAsSoundWithPermission(1, 5).
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(RINGTONE_REQUEST, itemId);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_REQUEST, itemId);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(NOTIFICATION_SOUND_REQUEST, itemId);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_SOUND_REQUEST, itemId);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(ALARM_SOUND_REQUEST, itemId);
                    } else {
                        requestWriteSettingsPermission(ALARM_SOUND_REQUEST, itemId);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    // The share text comes from buildListeningText for the chosen row, with a
                    // fallback built from MenuActionHandler.getTitle when it is empty.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            String listening = buildListeningText(selected);
                            if (listening.length() == 0) {
                                listening = getString(R.string.listening_to,
                                        MenuActionHandler.getTitle(this, trackIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listening);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    // Download-and-play applies only to downloadable items that are not live
                    // streams; other rows do nothing.
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // A fresh request code for each PendingIntent keeps getService from
                        // returning an earlier matching PendingIntent that would keep its old
                        // extras, since flags are 0.
                        int requestCode = IdGenerator.next();
                        String title = selected.title;
                        Intent playIntent = new Intent("com.mivorio.dev609878.app582424.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio623116_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev609878.app582424.extra.TITLE", title);
                        }
                        // The nested PendingIntent lets the play request reload the saved playlist
                        // JSON before playing the track by index.
                        Intent loadIntent = Audio623116_PlaylistManager.createLoadIntent(this,
                                "Audio623116_playlist.json");
                        playIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // The play intent is wrapped so the cache service can fire it once the
                        // download finishes.
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            // A bound cache service is called directly. Without a binding, the
                            // same request goes as a DOWNLOAD intent carrying the AUTOPLAY flag
                            // and the play PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selected.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev609878.app582424.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY_INTENT",
                                        service);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getString(R.string.Audio623116_activity_title);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // Plain download: an intent with AUTOPLAY false when the cache service is
                        // not bound, or a direct call when it is.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent(
                                    "com.mivorio.dev609878.app582424.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.download(selected.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service; without one the entry does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the chosen row.
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getString(R.string.Audio623116_activity_title);
                break;
            case 16:
                // Pause, and stop below, act only when the service holds this playlist and the row
                // is its current track, so the menu cannot pause a different track.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Restart from the beginning. For the current track of the service's list the service
            // seeks to 0 and the cached progress is reset; for any other row only the cached
            // progress is reset, which needs the cache service.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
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
            // Deletes the cached copy, by intent when the cache service is not bound and by a
            // direct call when it is.
            case 19:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev609878.app582424.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", selected.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCachedFile(selected.uri);
                        }
                    }
                }
                break;
            // Unknown groups go to the base class; every handled group returns true.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        // The base onCreate runs first, so setContentLayout has already set audio_main and the
        // views below can be found.
        super.onCreate(bundle);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio623116_activity_title);

        // The controls are inflated from a stub; setInflatedId(-1) leaves the inflated root with
        // the id it has in its own layout.
        ViewStub spareStub = (ViewStub) findViewById(R.id.music_controls);
        if (spareStub != null) {
            spareStub.setLayoutResource(R.layout.music_controls);
            spareStub.setInflatedId(-1);
            if (spareStub.inflate() == null) {
                spareStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles them often;
        // the other buttons only need their click listener.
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

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton mode = (ImageButton) findViewById(R.id.indicator_repeat);
        if (mode != null) {
            mode.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // restored becomes true when the saved state shows a visible info dialog or a pending info
        // fetch; this affects the maximum age passed to loadPlaylist.
        boolean restored;
        if (bundle != null) {
            restored = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restored;
            // Keys must match those in onSaveInstanceState exactly, including LastBad7Html.
            lastBadHtml = bundle.getString("LastBad7Html");

            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restored = true;
            }

            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            // The saved title may be service metadata or an error text, and it is shown again as
            // is.
            statusText = bundle.getString("StatusText");
            // This could be the service metadata title or the error text...
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The spinner, refresh and expandability flags are restored so onCreateOptionsMenu and
            // onStop act as they did before recreation.
            progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restored = false;
        }

        Intent intent = getIntent();
        // The launch extras are read only on a fresh start, so a recreated activity does not
        // replay the auto-play request.
        if (intent != null && bundle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startFromFirst = false;

        // While the manager is not busy, the playlist is either loaded asynchronously, which needs
        // expansion, or built synchronously from the resource arrays and shown at once.
        if (!Audio623116_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio623116_track_types,
                    R.array.Audio623116_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The maximum age is 86400000 ms, which is 24 hours, on a normal start, and 0
                // while an info dialog or fetch is being restored; the PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED broadcast continues the flow.
                loadPlaylist(!showingTrackInfo && !restored ? 86400000L : 0L);
            } else {
                // The fixed id lets isSamePlaylist match this list against the one the service
                // holds; the current shuffle and repeat modes are copied in.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio623116/playlist_582424_609878_623116";
                Playlist.PlaylistExpander expander = builder.addTracks(this,
                        R.array.Audio623116_track_files,
                        R.array.Audio623116_track_titles,
                        R.array.Audio623116_track_descriptions,
                        R.array.Audio623116_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // The manager is already working; on a fresh start expandability is recomputed, and a
            // running expansion shows the spinner.
            if (bundle == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio623116_track_types,
                        R.array.Audio623116_track_files);
            }
            if (Audio623116_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors derive the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: showDialog creates each one once, onPrepareDialog fills it before every
        // showing, and removeDialog discards it.
        Dialog dialog = null;

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // OK and cancel both clear the flag, so onSaveInstanceState stops
                                // saving the dialog as visible.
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
            case TRACK_INFO_PROGRESS_DIALOG_ID:
                // An indeterminate spinner shown while metadata loads; cancelling it stops the
                // fetch task.
                ProgressDialog trackProgress = new ProgressDialog(this);
                dialog = trackProgress;
                trackProgress.setMessage(getString(R.string.getting_track_info));
                trackProgress.setIndeterminate(true);
                trackProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Clean up the info task and our pointers...
                        if (infoTask != null) {
                            // Cleanup runs only when a task exists, and the dialog is removed so
                            // the next showing goes through onPrepareDialog with a fresh item.
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            Audio623116.this.removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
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
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled the share item always shows as an action with the share icon;
        // otherwise it is removed.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and a spinner requested before
        // the menu existed is started now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's createOptionsMenu builds the rest of the menu and supplies the result.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // Cancels the info fetch so its callbacks do not post dialog work to a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // result stays false for unhandled items, so they go on to the base class.
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.share: {
                String listening = "";

                // Share text prefers the service's now-playing text, unless it is empty or
                // no_track, followed by the stream URL for URL items, for example "Listening to X"
                // plus a space and the URL.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        listening = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isUrl()) {
                        if (listening.length() > 0) {
                            listening += " ";
                        }
                        listening += playingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listening = buildListeningText(playlist.getCurrentItem());
                }

                if (listening.length() == 0) {
                    listening = getString(R.string.listening_to, MenuActionHandler.getTitle(this, trackIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listening);
                startActivity(shareIntent);
            }
            result = true;
            break;

            case R.id.refresh:
                // The scroll position is saved before expanding because refreshList restores it
                // once the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio623116_activity_title);
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                result = true;
                break;

            // Menu choices pass a null message, so no toast appears, unlike the indicator button.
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

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            default:
                break;
        }

        // Any item not handled here is also offered to the base class.
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving the scroll row here lets refreshList restore it after the playlist is reloaded.
        saveListPosition();

        instanceRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // The fields are filled only when the dialog is meant to be visible and its view
                // exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                TextView trackTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackTitle != null) {
                    trackTitle.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // The artist, album, year, server and description sections follow the same rule:
                // heading, divider and text are shown with the value when it is non-empty, and all
                // three are hidden otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout measures the new
                        // description; scrolling earlier would be limited by the old content
                        // height.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                break;
            case TRACK_INFO_PROGRESS_DIALOG_ID:
                // A null pendingItem means nothing to fetch. The dialog is removed from a posted
                // runnable, after preparation has finished, and an error toast is shown.
                final AudioItem item = pendingItem;
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Audio623116.this.removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                                Toast.makeText(Audio623116.this, R.string.error_getting_track_info,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    return;
                }

                // Live streams ask the stream server for its status, except when the URL equals
                // lastBadHtml, in which case only local metadata is shown.
                if (item.type.isLiveStream()) {
                    if (isDifferentBadHtml(item.uri)) {
                        pendingItem = item;
                        ShoutcastInfoTask.LoadListener shoutcastCallback = new Audio623116ShoutcastLoadListener(this, item);

                        ShoutcastInfoTask task = new ShoutcastInfoTask(shoutcastCallback);
                        infoTask = task;
                        task.execute(item.uri);
                    } else {
                        // This site is known to have no info -- just show the local metadata...
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                    return;
                }

                pendingItem = item;
                // The shared listener handles both asset and remote results; each outcome clears
                // the task and item and posts the dialog change to the main thread.
                TrackInfoListener audioCallback = new TrackInfoListener() {
                    public void handleError(final Exception e) {
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Audio623116.this.removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                                    if (TextUtils.isEmpty(e.getMessage())) {
                                        Toast.makeText(Audio623116.this, R.string.error_getting_track_info,
                                                Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(Audio623116.this, e.getMessage(),
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Audio623116.this.removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);

                                    // Each result first resets every info field, so nothing from a
                                    // previous track remains in the dialog.
                                    trackInfoTitle = item.title;
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;

                                    if (item.isAsset()) {
                                        // Tag metadata is used only for assets; stream items keep
                                        // blank artist, album and year. A null info means the
                                        // tags could not be read.
                                        if (info != null) {
                                            trackInfoArtist = info.artist;
                                            trackInfoAlbum = info.album;
                                            trackInfoYear = info.year;

                                            // Get the title if we need to
                                            if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                                                trackInfoTitle = info.title;
                                            }
                                        }
                                    }

                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG_ID);
                                }
                            });
                        }
                    }
                };

                // Assets are opened from the APK's assets, prefixed with the playlist folder when
                // one is set. For example, folder "music" and uri "a.mp3" open "music/a.mp3".
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(audioCallback);
                    infoTask = task;

                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            fileName = folder + "/" + fileName;
                        }

                        AssetFileDescriptor fd = getAssets().openFd(fileName);
                        task.execute(fd);
                    } catch (IOException e) {
                        e.printStackTrace();

                        infoTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Audio623116.this.removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                                    if (TextUtils.isEmpty(item.title)) {
                                        Toast.makeText(Audio623116.this,
                                                R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(Audio623116.this,
                                                Audio623116.this.getString(R.string.error_getting_track_info_title_x,
                                                        item.title), Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }
                    }
                } else {
                    // Items that are neither assets nor live streams are read from their URI by
                    // StreamInfoTask.
                    StreamInfoTask task = new StreamInfoTask(audioCallback);
                    infoTask = task;
                    task.execute(item.uri);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The submenus check the entry matching the current mode, so the radio groups reflect
        // preferences that were changed through the indicator buttons.
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu shuffleModeMenu = shuffleMode.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem menuItem = shuffleModeMenu.findItem(
                        mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatModeMenu = repeatMode.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Repeat defaults to the off entry, including for any mode other than ONE_TRACK or
                // ALL_TRACKS.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem menuItem = repeatModeMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The permission request codes equal the pending request codes, and they map to sound
        // types 1 ringtone, 2 notification and 4 alarm. pendingRingtoneType supplies the track
        // position.
        switch (requestCode) {
            case RINGTONE_REQUEST:if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsSound(pendingRingtoneType, 1);
            }
            break;

            case NOTIFICATION_SOUND_REQUEST:if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsSound(pendingRingtoneType, 2);
            }
            break;

            case ALARM_SOUND_REQUEST:if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsSound(pendingRingtoneType, 4);
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after any result, granted, denied or unrelated.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to the activity, an expandable list is refreshed according to the manager's
        // stored status: an EXPANDED status is expanded again, and a SAVED one is reloaded with
        // the 24-hour maximum age.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio623116_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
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
        // Marks that the activity is being retained for a configuration change; onPause clears it.
        instanceRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only when a fetch is running, so onCreate can tell whether to
        // resume it.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured from the live dialog only while it shows; otherwise the
        // last stored value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read fresh each start, so preference changes made elsewhere apply
        // when the user returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding happens only when neither bound nor already binding. BIND_AUTO_CREATE creates
        // the service if it is not running, and the START action with player type 0 is carried in
        // the bind intent.
        if ((!serviceBound) && (!serviceStarting)) {
            serviceStarting = true;

            Intent serviceIntent = new Intent("com.mivorio.dev609878.app582424.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound independently; its connection selects the cache data files.
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // and nulls them, so registrations never pile up across start and stop cycles.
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
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev609878.app582424.Audio623116.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev609878.app582424.Audio623116.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev609878.app582424.Audio623116.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev609878.app582424.Audio623116.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev609878.app582424.Audio623116.PlaylistManager.broadcast.ERROR");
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

        // The controls are refreshed right away; if the service is not bound yet they show the
        // idle state until onServiceConnected refreshes them again.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on leaving, unless the manager is already saving.
        if (playlistExpandable && !Audio623116_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // serviceStarting is cleared together with serviceBound so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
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

        // The cached title view and seek bar are dropped so they are looked up again after the
        // next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
        // Called when the user presses the home button.
    }

    /**
     * Shows the message in a reused toast.
     */
    private void notifyUser(String message) {
        // A null or empty message shows nothing. One Toast is reused and its text replaced, so
        // quick repeated taps update a single toast instead of queueing several.
        if (message != null && message.length() > 0) {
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
     * A blink timer for the current time display of the player.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick shows or hides the time label according to blinkVisible and then flips it,
            // so the label alternates while paused; showStatusText stops this and leaves the label
            // visible.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Brings the cache states of the playlist items in line with the cache files and the player.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the receiver before execute; the pass reads the playlist and both services
         * through it.
         */
        Audio623116 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true when any cache state or mark changes; onPostExecute redraws the rows
            // only then.
            boolean changed = false;

            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePolicy.isCacheEnabled();
                boolean queueDownloads = CachePolicy.isDownloadAllowed();

                if (activity.audioService != null) {
                    String url;
                    CacheItem item;
                    // active means the service holds this playlist. Otherwise the empty item is
                    // compared instead of the service's current item, and the later status update
                    // also requires active, so rows of a list that is not playing never get a
                    // playing status.
                    boolean active = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playing = active ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem ai = playlist.getItem(i);
                        if (ai != null) {
                            url = ai.uri;
                            boolean current = ai.isSameAs(playing);
                            // Only items the cache already tracks are reconciled here; untracked
                            // rows skip straight to the playing-status update.
                            if (activity.audioCacheService.containsItem(url)) {
                                item = activity.audioCacheService.getItem(url);
                                // A marked item loses its mark when caching is off or its file is
                                // gone. An unmarked DOWNLOADED item is marked if its file exists,
                                // or reset to NONE otherwise. For example, DOWNLOADED with the
                                // file present becomes marked, and the next pass leaves it alone.
                                if (item.marked) {
                                    if (!(cacheEnabled && activity.cacheFileExists(item.fileName))) {
                                        activity.audioCacheService.setMarked(url, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cacheFileExists(item.fileName)) {
                                        activity.audioCacheService.setMarked(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // With downloads allowed, a QUEUED item starts downloading if it
                                // is downloadable and not live; other QUEUED items stay queued.
                                CacheItem.CacheState state = item.state;
                                if (queueDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (ai.isDownloadable() && !ai.type.isLiveStream()) {
                                        activity.audioCacheService.download(ai.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!active || !current) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item's status then follows the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and unchanged otherwise.
                            if (active && current) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url,
                                                                             CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file checks run; no download queueing or
                    // playing status is touched.
                    String url;
                    CacheItem item;

                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem ai = playlist.getItem(i);
                        if (ai != null) {
                            url = ai.uri;
                            if (activity.audioCacheService.containsItem(url)) {
                                item = activity.audioCacheService.getItem(url);
                                if (item.marked) {
                                    if (!(cacheEnabled && activity.cacheFileExists(item.fileName))) {
                                        activity.audioCacheService.setMarked(url, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cacheFileExists(item.fileName)) {
                                        activity.audioCacheService.setMarked(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object object) {
            // The Boolean is the changed flag; a cancelled pass never redraws, even if it changed
            // something.
            Boolean result = (Boolean) object;
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The updater stops quietly while the service or seek bar is absent.
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            int position = audioService.getCurrentPosition();

            // A position of -1 means the service has none, so the label shows 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            // It reposts itself every 1000 ms while playing, so the bar advances once a second and
            // stops on its own when playback stops.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * accentColor tints play, pause, prev, next and the time and title text. controlColor, a blend
     * of the toolbar color and the accent, tints the idle shuffle and repeat indicators.
     */
    private void applyThemeColors(int accent) {
        ImageView view;

        // Without a given accent color, derive it from the toolbar theme...
        if (accent == -1) {
            // For -1, the accent is the contrast color of the toolbar theme's color; when the
            // theme attribute is missing, the earlier accent stays.
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                int color = ThemeUtils.getThemeColor(this, theme);
                accent = ThemeUtils.getContrastColor(color);
                accentColor = accent;
            }
        } else {
            accentColor = accent;
        }
        controlColor = accentColor;

        // Without a toolbar theme, controlColor equals the accent.
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            int color = ThemeUtils.getThemeColor(this, theme);
            controlColor = ThemeUtils.blendColors(color, accentColor);
        }

        view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(accentColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(accentColor);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(accentColor);
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance comes from the binder's serviceRef. The UI is refreshed first,
            // and blinking resumes if this playlist is paused.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                // Blink the current time again while paused.
                startBlinking();
            }

            // If the service already holds a non-empty list with the same id, that instance
            // replaces this one and is given to the adapter, so both show the same cursor and
            // state. If the service holds no list or an empty one, it gets this playlist. A
            // different non-empty list in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist streamingList = audioService.getPlaylist();
                if (streamingList != null && streamingList.size() != 0) {
                    if (playlist.isSamePlaylist(streamingList)) {
                        playlist = streamingList;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(streamingList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // A pending auto-play track wins over startFromFirst, and both requests are
                // cleared once used.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startFromFirst = false;
                } else if (startFromFirst) {
                    playTrack(0);
                    startFromFirst = false;
                }
            }

            // The icons are refreshed because getShuffleMode and getRepeatMode may now answer from
            // the service.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache is switched to audio_cache.dat first, and the activity's own cache file is
            // merged after the switch.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio623116_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // On disconnect only the flag and infoLoader are cleared; audioCacheService keeps its
            // last reference.
            infoLoader = null;
        }
    };

    private static String getEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private static boolean isExternalStorageMounted() {
        // Sound files are set only while external storage is mounted for reading and writing.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }

        return false;
    }

    private boolean canWriteSettings() {
        // From API 23 (M) on, changing system sounds needs the user-granted write-settings access;
        // earlier versions have no such check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        // Otherwise always true...
        return true;
    }

    /**
     * Checks if the device has a phone radio; only phones can have ringtones.
     * @return True if the device has a phone type or its type is unknown, false otherwise.
     */
    private boolean hasPhoneService() {
        // A missing telephony manager counts as having phone service, so ringtones are only
        // blocked when the device reports PHONE_TYPE_NONE.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            return true;
        }
    }

    private void requestWriteSettingsPermission(int type, final int trackIndex) {
        // Save this for later; the system settings result is delivered to onActivityResult, not to
        // onRequestPermissionsResult.
        pendingRequestCode = type;
        // The result comes back through onActivityResult with SYSTEM_SETTINGS_REQUEST, which reads
        // these two fields to continue.
        pendingRingtoneType = trackIndex;

        // Request the write settings permission for the alarm/ringtone/notifications...
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button keeps the pending request, opening the app's
                // write-settings page; negative or any other choice clears it.
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev609878.app582424"));
                        startActivityForResult(writeSettingsIntent, SYSTEM_SETTINGS_REQUEST);
                        return;
                    default:
                        break;
                }

                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
           DialogInterface.OnCancelListener onCancel) {
        // Both buttons share one listener, which tells them apart by the which argument; back or
        // touching outside goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    private void setAsSoundWithPermission(int args, int type) {
        // Remember what we are trying to do...
        pendingRequestCode = args;
        // The fields hold the request while the runtime permission dialog is up;
        // onRequestPermissionsResult reads them back.
        pendingRingtoneType = type;

        // Writing external storage is required to set the sound...
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // We need to ask...
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why we are asking for permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The permission request code is the pending request code, 1, 2 or
                                // 3, so the result handler knows which sound type to set.
                                ActivityCompat.requestPermissions(Audio623116.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            } else {
                // Otherwise, request the permission (the system handles the Never Ask Again...)
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
            }
        } else {
            // The permission is already granted -- just go from there...
            switch (pendingRequestCode) {
                // Request codes map to sound types: 1 to 1 (ringtone), 2 to 2 (notification), 3 to
                // 4 (alarm). For example, setAsSoundWithPermission(3, 7) calls setAsSound(7, 4).
                case RINGTONE_REQUEST:
                    setAsSound(pendingRingtoneType, 1);
                    break;
                case NOTIFICATION_SOUND_REQUEST:
                    setAsSound(pendingRingtoneType, 2);
                    break;
                case ALARM_SOUND_REQUEST:
                    setAsSound(pendingRingtoneType, 4);
                    break;
                default:
                    break;
            }

            // The pending request is cleared once it is handed on, so a later settings result
            // cannot repeat it.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    private void setAsSound(int position, final int type) {
        // The checks run in order: storage, playlist, valid index, not live, and phone service for
        // ringtones. Each failure shows a toast and returns before the service starts.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        // An out-of-range position leaves item null, which shows the could-not-get-item toast.
        if (playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
        }

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                           Toast.LENGTH_LONG).show();
            return;
        }

        // Without a phone radio only the ringtone type (1) is refused; notification and alarm
        // sounds still go ahead.
        if (!hasPhoneService()) {
            if (type == 1) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
        }

        // The ringtone service gets the item, the playlist folder and the type code, and reports
        // back through the RINGTONE_SET or ERROR broadcasts.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    private boolean isPlaylistPlaying() {
        // True whenever the bound service holds this activity's playlist, whether it is playing,
        // paused or stopped; the receivers and buttons use it to tell whether service events
        // concern this list.
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
            return true;
        }

        return false;
    }

    private String getSoundTypeName(int type) {
        int id;
        // Only type codes 1, 2 and 4 are valid; any other code throws IllegalArgumentException.
        switch (type) {
            case 1:
                id = R.string.ringtone;
                break;
            case 2:
                id = R.string.notification_sound;
                break;
            case 4:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(id);
    }

    private String buildListeningText(AudioItem item) {
        // The result is always wrapped in the listening_to string, even when no title or URI gave
        // any text.
        String listening = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                listening = item.title;
                // Album, artist and year appear in that order inside parentheses, separated by
                // commas. For example, title "Song", album "A", no artist and year "1999" give
                // "Song (A, 1999)"; only artist "B" gives "Song (B)".
                if (hasAlbum || hasArtist || hasYear) {
                    listening += " (";
                    if (hasAlbum) {
                        listening += album;
                        if (hasArtist) {
                            listening += ", " + artist;
                        }
                        if (hasYear) {
                            listening += ", " + year;
                        }
                    } else if (hasArtist) {
                        listening += artist;
                        if (hasYear) {
                            listening += ", " + year;
                        }
                    } else if (hasYear) {
                        listening += year;
                    }

                    listening += ")";
                }
                // URL items add their URI after a space.
                if (item.isUrl()) {
                    if (listening.length() > 0) {
                        listening += " ";
                    }

                    listening += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                listening = item.uri;
            }
        }
        return getString(R.string.listening_to, listening);
    }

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
     * The receiver interested in playlist manager events.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev609878.app582424.Audio623116.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // autoPlay is decided before the playlist is replaced: it needs a bound service
                // whose list is either null or the same as the current one.
                boolean autoPlay = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    autoPlay = false;
                }

                // Maintain the shuffle/repeat modes of the current playlist...
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands over the loaded list through getCurrentPlaylist; the
                // activity's shuffle and repeat modes are copied onto it so a reload does not
                // reset them.
                Playlist loadedPlaylist = Audio623116_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is synced first, so the list adopts the service's current track,
                    // then the rows and icons are refreshed and the list is saved back.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    savePlaylist();

                    // With autoPlay the service gets the list once more with start position 0.
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // Blink the current time again while paused.
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev609878.app582424.Audio623116.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When nothing usable was loaded, the tracks are expanded from resources instead.
                expandPlaylist();
            } else if ("com.mivorio.dev609878.app582424.Audio623116.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Expansion follows the same steps as loading but does not save, since
                // expandPlaylist asks the manager to save after expanding, and it ends the
                // spinner.
                boolean autoPlay = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    autoPlay = false;
                }

                // Maintain the shuffle/repeat modes of the current playlist...
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio623116_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshSpinner();
            } else if (!"com.mivorio.dev609878.app582424.Audio623116.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev609878.app582424.Audio623116.PlaylistManager.broadcast.ERROR".equals(action)) {
                // On a manager error the status extra names a PlaylistStatus; valueOf throws for a
                // name that is not a constant. Only ERROR_EXPANDING needs handling, by stopping
                // the spinner.
                String statusName = intent.getStringExtra(
                        "com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any cache broadcast restarts the reconciliation pass, cancelling a running one so
            // only the newest pass redraws the list.
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio623116.this;
            cacheTask.execute();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this playlist, so events about
            // another screen's list do not change these controls.
            if (!isPlaylistPlaying()) {
                // Not for us -- just return out.
                return;
            }

            if ("com.mivorio.dev609878.app582424.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.STATE");
                intent.getIntExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
                // The state extra is parsed with valueOf, which throws if it is missing or not a
                // constant name.
                AudioService.PlaybackState servicePlaybackState = AudioService.PlaybackState.valueOf(stateName);
                switch (servicePlaybackState) {
                    // Preparing shows the pause button and the new title, stops any blinking and
                    // puts the bar and label back to 0.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showStatusText();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the bar and shows play. The title is cleared unless it is
                    // already no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        showStatusText();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing runs the full refresh, which also restarts the once-a-second
                        // progress updater.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        showStatusText();
                        break;
                    // Paused shows play and blinks the time label until the state changes.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // We've got a change in the player, update the list...
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws the rows so the playing marker follows the service.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev609878.app582424.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position broadcasts move the bar and label only while a seek bar is
                    // attached.
                    int position = intent.getIntExtra("com.mivorio.dev609878.app582424.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev609878.app582424.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. A stopped service whose title is still showing some
                // other text gets an empty title.
                if (statusText == null || statusText.length() == 0) {
                    statusText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        Audio623116.this.statusText != null && !Audio623116.this.statusText.equals(
                        getString(R.string.no_track))) {
                    statusText = "";
                }
                setTrackTitle(statusText);
            } else if (!"com.mivorio.dev609878.app582424.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev609878.app582424.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title line; a missing message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    private void setCurrentTimeText(String time) {
        // The view is found lazily and cached; a null result means the controls were not inflated,
        // and the text is then dropped.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * Shows the title in the player and remembers it as the status text.
     *
     * @param title
     */
    private void setTrackTitle(String title) {
        // The text is recorded even when no title view exists, so it is still saved with the
        // instance state.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void updatePlaybackUi() {
        // The seek bar is looked up again each time because onStop drops it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Without the service, or when it holds another list, the controls show the idle
            // state: bar disabled at 0, both times 0:00, play button visible and the no_track
            // title.
            if (audioService == null || !isPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));
                showStatusText();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    // The bar's maximum is the track duration, so progress values are positions in
                    // the same units as getCurrentPosition.
                    seekBar.setMax(audioService.getDuration());

                    // The service's text replaces the title only when none is shown yet or the
                    // title is no_track, so an error text already shown stays.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Progress polling starts only while playing; progressUpdater stops itself
                    // once playback ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int seekPosition, boolean fromUser) {
                        // Only user drags seek, and only when the service holds this playlist; the
                        // label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(seekPosition);
                            }
                            setCurrentTimeText(TimeFormatter.format(seekPosition));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                // The buttons follow the service's actual playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev609878.app582424.Audio623116.PlaylistManager.action.SAVE", null,
                this, Audio623116_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", "Audio623116_playlist.json");
        // The manager reads the list from its static current playlist, so it is set before the
        // SAVE intent is sent.
        Audio623116_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blinking and shows the current time.
     */
    private void showStatusText() {
        // Stopping the timer can leave the label hidden mid-blink, so it is made visible
        // explicitly.
        if (blinkController != null && timeCurrentView != null) {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    private void resetProgress() {
        // The bar is looked up again when onStop has dropped it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private boolean cacheFileExists(String fileName) {
        // Needs a bound cache service and a non-empty name; the path comes from the service and
        // the file must exist on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands the new playlist to the service, keeping the service's current track where both lists match.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list. A service holding no list just receives
        // the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist streamingList = audioService.getPlaylist();
            if (streamingList != null) {
                Playlist.prepare();
                // When the service's list is the same instance content as the current one, no
                // index mapping is needed. When it belongs to another playlist id, the method
                // returns and the service keeps its own list.
                if (!streamingList.isIdenticalTo(playlist)) {
                    if (!streamingList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current track is located in its list. If that slot is -1 or
                    // holds another item, the current item is searched in the new list by
                    // equality, then by URI. For example, an item at index 4 of the old list found
                    // at 6 of the new one makes 6 current.
                    int streamingListIndex = streamingList.getCurrentIndex();
                    if (streamingListIndex == -1 ||
                            !AudioItem.areSame(streamingList.getItem(streamingListIndex),
                            audioService.getCurrentItem())) {
                        AudioItem streamingItem = audioService.getCurrentItem();
                        if (streamingItem != null) {
                            streamingListIndex = newPlaylist.indexOf(streamingItem);
                            if (streamingListIndex == -1) {
                                streamingListIndex = newPlaylist.indexOfUri(streamingItem.uri);
                            }
                        } else {
                            streamingListIndex = -1;
                        }
                    }
                    // An index that is still -1 or out of range leaves the new list's cursor as it
                    // was.
                    if (newPlaylist.isValidIndex(streamingListIndex)) {
                        newPlaylist.setCurrentIndex(streamingListIndex);
                    }
                }
                // The new list carries the service's playback state, which saveListPosition stores
                // as playerState.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void loadPlaylist(long maxAge) {
        // The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when the saved file is
        // missing or older than maxAge.
        Intent intent = new Intent("com.mivorio.dev609878.app582424.Audio623116.PlaylistManager.action.LOAD", null,
                this, Audio623116_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", "Audio623116_playlist.json");
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // The fields are cleared at once, while the dialog work is posted to the main thread.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio623116.this.removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    // With no server data the dialog shows just the item title and an empty server
                    // section.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        // A current song title from the server is appended below the item title
                        // after a blank line.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        String currentListeners = getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners,
                                info.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners,
                                info.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, info.bitrate);

                        // A non-zero status reads as online. The server section lists status,
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = getString(info.status != 0 ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                currentListeners + newline + peakListeners + newline + maxListeners + newline + bitrate;
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isDifferentBadHtml(item.uri);
                }
            });
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // This list is reshuffled when shuffle turns on. The service's list is reshuffled only
        // when its order differs from this list, and it receives the mode in either case.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist streamingList = null;
        if (audioService != null) {
            streamingList = audioService.getPlaylist();
        }

        if (streamingList != null) {
            streamingList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !streamingList.hasSameOrder(playlist) : true)) {
                streamingList.shuffle();
            }
        }

        updateShuffleIcon(mode);

        // The mode is stored under PLAYLIST_MODE; getSavedShuffleMode reads it back, so it
        // outlasts the activity. commit writes synchronously.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            notifyUser(message);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playing counts only when the service holds this playlist, so another screen's playback
        // never shows the pause button here.
        if (isPlaying) {
            if (!isPlaylistPlaying()) {
                isPlaying = false;
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // Exactly one of play and pause is visible: pause while playing, play otherwise.
        if (playButton != null) {
            if (isPlaying) {
                // hide the play and show the pause...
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

    private boolean isDifferentBadHtml(String url) {
        boolean show = false;

        // A null URL gives false; any other URL not equal to lastBadHtml gives true, which lets
        // the server query run.
        if (url != null && !url.equals(lastBadHtml)) {
            show = true;
        }

        return show;
    }

    private SharedPreferences getPrefs() {
        // A private named preference file holding the shuffle and repeat modes, separate from
        // getPreferences, which stores the list position.
        return getSharedPreferences("com.mivorio.dev609878.app582424.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Because getSavedRepeatMode returns a mode whenever the preferences exist, defaulting to
        // OFF, the playlist and service fallbacks only run when getPrefs returns null.
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                // Report on our service (if we have one)...
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                // Report on our service (if we have one)...
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException if the stored text is not a constant name.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color = controlColor;

            // OFF draws the plain icon in controlColor. ONE_TRACK uses the repeat-one icon and
            // ALL_TRACKS the plain icon, both tinted with accentColor.
            switch (repeatMode) {
                case OFF: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = controlColor;
                    break;
                }
                case ONE_TRACK: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                }
                case ALL_TRACKS: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                }
                default: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            // The service, the local list and the icon all receive the mode, and it is persisted
            // under REPEAT_MODE, so all four agree.
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            notifyUser(message);
        }
    }

    private void restoreListPosition() {
        // Scrolls back to the row stored by saveListPosition, or to 0 if none was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored. NO_POSITION becomes 0, for example in an
            // empty list.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, for example in an empty list, so position 0
            // is stored instead.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // The player state and current index are stored only when a playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev609878.app582424.Audio623116.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio623116_PlaylistManager.class);
        // The placeholder list gives the manager the id, modes and owner class name; the track
        // resources travel as extras.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio623116/playlist_582424_609878_623116";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        // The expander result carries only id, modes and class name. The track arrays go in the
        // intent for the manager to expand.
        Audio623116_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio623116_track_files);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio623116_track_titles);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio623116_track_descriptions);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio623116_track_types);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", "Audio623116_playlist.json");
        // The manager saves to the JSON file after expanding, which is why the EXPANDED handler
        // does not save.
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as context-menu listener and
        // callback; later calls only swap the list.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio623116));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll is restored after every refresh, since a new list resets the rows.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            boolean active;
            // A pending auto-play track is consumed even when it does not start. It plays only if
            // the service is stopped, or paused on a different playlist, so a running or paused
            // session of this list is not interrupted.
            if (autoPlayTrack >= 0) {
                active = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !active)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (startFromFirst) {
                active = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !active)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            // Reached only after one of the two requests, which clears startFromFirst.
            startFromFirst = false;
        }
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The cursor moves before the service is involved, so even without a service the row
            // becomes current.
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        // The item is taken from the adapter; with no adapter or no item nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item == null) {
            return;
        }

        if (audioService == null) {
            return;
        }

        // The service gets this list, starts from 0 without auto-resume, and plays by index.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoResume(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX", index);
        startService(intent);
        // The title view is dropped so the next update looks it up again.
        trackTitleView = null;

        // Bind first if we have no service yet...
        if (!serviceBound) {
            // If the service is not bound yet, the play intent also binds it, and
            // onServiceConnected later refreshes the UI.
            serviceStarting = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlaybackUi();
        }
    }

    private void startRefreshSpinner() {
        // Expanding the refresh item's action view shows the spinner. Without the item the request
        // is deferred through progressWhenReady to onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            // Start once the menu item is available.
            progressWhenReady = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Request codes 1 to 3 serve both as the pending request code and as the runtime permission
     * request code.
     */
    private static final int RINGTONE_REQUEST = 1;
    private static final int NOTIFICATION_SOUND_REQUEST = 2;
    private static final int ALARM_SOUND_REQUEST = 3;

    /**
     * Result code for the system write-settings screen, handled in onActivityResult.
     */
    private static final int SYSTEM_SETTINGS_REQUEST = 50;

    /**
     * Ids for the managed dialogs built in onCreateDialog.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            int color;
            // SEQUENTIAL redraws the shuffle icon in controlColor; SHUFFLE tints the current
            // drawable with accentColor.
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = controlColor;
                    break;
                }
                case SHUFFLE: {
                    color = accentColor;
                    break;
                }
                default: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
}
