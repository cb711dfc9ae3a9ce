/*
 * Drives one screen that lists a playlist of audio tracks, with a play/pause/previous/next bar, a
 * seek bar, shuffle and repeat toggles, and a per-track context menu for track info, ringtone,
 * notification and alarm sounds, sharing and downloads. In onStart it binds to AudioService for
 * playback and to AudioCacheService for downloads, and onStop unbinds both. It also registers
 * local receivers for player, playlist-manager, ringtone and cache broadcasts. The playlist is
 * either built directly from resource arrays or, when expandable, loaded or expanded by
 * Audio623172_PlaylistManager. That manager hands the result back through its static
 * loaded-playlist slot plus a broadcast. Most control updates are gated by isQueueActive, which is
 * true only while the service holds the same playlist as this screen. Shuffle and repeat modes
 * persist in a named preferences file, and the list scroll position and player state persist in
 * the activity's own preferences.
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

/**
 * Acts as the click listener for every control-bar button and as both PlaylistAdapter callbacks,
 * so the adapter's context-menu and track-selection events come back into this activity.
 */
public class Audio623172 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.PlaylistAdapterCallback {
    private static boolean enabledFlag = true;
    /**
     * Static, so one gate is shared by every instance of this screen; shouldShowAds asks it with
     * the key "none".
     */
    private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();
    /**
     * Background of the control bar; applyColors updates it only when it is passed something other
     * than -1.
     */
    private int controlsColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText", and its comparison with the no_track string decides whether a new now-playing
     * text may overwrite the title.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * be set after the connection drops while serviceBound is false.
     */
    private AudioService audioService;
    /**
     * Registered in onStart and unregistered and nulled in onStop; the null check in onStart keeps
     * it from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    /**
     * May be null while unbound, so the download and delete actions fall back to starting
     * AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one sync runs at a time: each cache broadcast cancels the previous task before
     * starting a new one, and onStop cancels the last one.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated once by onCreateDialog for dialog 2 and refilled by onPrepareDialog each time that
     * dialog is shown.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is captured in onSaveInstanceState,
     * reapplied after layout in onPrepareDialog, and reset to 0 whenever new info is shown.
     */
    int infoScrollY;
    /**
     * These six texts feed the track info dialog. They are set by fillStreamTrackInfo or the info
     * listeners and round-trip through the instance-state bundle, so the dialog can be rebuilt
     * after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. It is saved as
     * "GettingTrackInfo", and onCreate treats a restored value as a fetch still in progress.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by showTrackInfo once results arrive.
     */
    TrackInfoTask pendingTask;
    /**
     * URL of a live stream whose info fetch failed. isNewHtml compares against it so that stream
     * is not queried again and its dialog opens with empty stream info. volatile makes a write
     * from another thread visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays require the playlist manager. In that case the playlist is
     * saved in onStop, reloaded or re-expanded in onRestart, and the refresh menu item is kept.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList or onServiceConnected starts track 0 once, whichever first sees both
     * a playlist and a service, and then clears it.
     */
    private boolean playFirstPending;
    private boolean retained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The options menu's refresh item, or null before the menu exists or when refresh was removed
     * from it; progress is shown by expanding its action view.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a progress request made before refreshItem existed; onCreateOptionsMenu replays
     * it, and it is saved as "StartProgressWhenActionReady".
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists and saved in instance state.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is meant to be on screen; the dialog's OK and cancel
     * handlers clear it, and it is saved so the dialog can be refilled after recreation.
     */
    boolean showingTrackInfo;
    /**
     * This screen's own playlist. It can be a different object from the service's playlist;
     * isSamePlaylist decides whether both describe the same list.
     */
    private Playlist playlist;
    private AudioCacheLoader cacheLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to MenuActionHandler.getTitle to build the fallback share text when no track can be
     * described.
     */
    int activityIndex = -1;
    /**
     * Context-menu group (1 ringtone, 2 notification, 3 alarm) and row position waiting on a
     * permission answer, with -1 meaning none. Every outcome of the permission flows resets both
     * to -1.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * ARGB color used until applyThemeColors replaces it; secondaryColor below starts with the same
     * value.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Current blink phase; each blinkTimer tick shows the label when it is true, hides it when
     * false, and then flips it.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so everything posted to it
     * runs on the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none. It is
     * consumed once by onServiceConnected or refreshList, whichever first has both a playlist and
     * a service.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService. On connect it merges this screen's playlist with whatever the
     * service already holds and then runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries the service through serviceRef; the null checks below cover the
            // case where that reference yields nothing.
            Audio623172.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio623172.this.serviceBound = true;
            Audio623172.this.updateControls();
            Audio623172.traceSeekBar();
            // A queue that is already paused when the screen reconnects starts the time label
            // blinking again.
            if (Audio623172.this.audioService != null && Audio623172.this.isQueueActive() && Audio623172.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio623172.this.startBlinking();
            }
            // Three cases follow. If the service holds a non-empty playlist that is the same list,
            // the screen adopts the service's instance so both share one current index and player
            // state. If the service's list is empty or null, it receives this screen's list. If
            // the service holds a different non-empty list, it is left alone.
            if (Audio623172.this.playlist != null && Audio623172.this.audioService != null) {
                Playlist loaded = Audio623172.this.audioService.getPlaylist();
                if (loaded != null && loaded.size() != 0) {
                    if (Audio623172.this.playlist.isSamePlaylist(loaded)) {
                        Audio623172.this.playlist = loaded;
                        Audio623172.this.audioService.startPosition = 0;
                        Audio623172.this.audioService.setAutoResume(Audio623172.isAutoPlayOnLoad());
                        Audio623172.isAutoPlayOnLoad();
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio623172.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(loaded);
                        }
                    }
                } else {
                    Audio623172.this.audioService.setPlaylist(Audio623172.this.playlist);
                    Audio623172.this.audioService.startPosition = 0;
                    Audio623172.this.audioService.setAutoResume(Audio623172.isAutoPlayOnLoad());
                }
                Audio623172.isAutoPlayOnLoad();
                // A requested track takes priority over playing the first track, and both requests
                // are cleared once one of them has played.
                if (Audio623172.this.autoPlayTrack >= 0) {
                    Audio623172.this.playTrack(Audio623172.this.autoPlayTrack);
                    Audio623172.this.autoPlayTrack = -1;
                    Audio623172.this.playFirstPending = false;
                } else if (Audio623172.this.playFirstPending) {
                    Audio623172.this.playTrack(0);
                    Audio623172.this.playFirstPending = false;
                }
            }
            Audio623172.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService stays set, which is the state playTrack
            // detects to rebind.
            Audio623172.this.serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. On connect it points the service at its cache files; on
     * disconnect it clears the bound flag so onStart binds again.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio623172.this.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio623172.this.cacheBound = true;
            Audio623172.this.cacheService.switchCache("audio_cache.dat");
            Audio623172.this.cacheService.mergeCache("Audio623172_cache.dat");
            Audio623172.isAutoPlayOnLoad();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio623172.this.cacheBound = false;
            Audio623172.this.cacheLoader = null;
            Audio623172.isAutoPlayOnLoad();
        }
    };
    // Toggles the current time label to make it blink while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The label is found lazily by setCurrentTime, so a tick can arrive before it exists.
            if (Audio623172.this.currentTimeView != null) {
                // INVISIBLE keeps the label's space, so the
                // layout does not shift while blinking.
                Audio623172.this.currentTimeView.setVisibility(Audio623172.this.blinkOn ? View.VISIBLE : View.INVISIBLE);
                Audio623172.this.blinkOn = !Audio623172.this.blinkOn;
            }
        }
    });
    /**
     * Polls the player once a second and copies the position into the seek bar and the time label.
     * It reposts itself only while isPlaying is true, so the chain ends by itself on pause or
     * stop. A position of -1 goes to the bar unchanged, where ProgressBar clamps it to the bottom
     * of its range, and the label shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio623172.this.audioService != null) {
                if (Audio623172.this.seekBar != null) {
                    int position = Audio623172.this.audioService.getCurrentPosition();
                    if (position != -1) {
                        Audio623172.this.seekBar.setProgress(position);
                        Audio623172.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio623172.this.seekBar.setProgress(position);
                        Audio623172.this.setCurrentTime("0:00");
                    }
                    if (Audio623172.this.audioService.isPlaying()) {
                        Audio623172.this.seekBar.postDelayed(Audio623172.this.progressRunnable, 1000L);
                    }
                    return;
                }
                Audio623172.traceSeekBar();
            }
        }
    };

    /**
     * Expands the refresh item's action view at once when the item exists. Otherwise the request
     * is recorded in progressPending for onCreateOptionsMenu to replay.
     */
    private void toggleRefreshProgress() {
        boolean pending;
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        this.progressPending = pending;
    }

    /**
     * Collapses the refresh action view if present and drops any recorded request, so a later menu
     * rebuild does not show progress again.
     */
    private void stopRefreshProgress() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressPending = false;
    }

    /**
     * Re-finds the seek bar on every call because onStop drops the cached reference. With an
     * active queue it enables the bar, copies duration, position, title and play/pause state from
     * the service, and installs the seek listener. Otherwise it resets everything to the no-track
     * state.
     */
    private void updateControls() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isQueueActive()) {
                this.seekBar.setEnabled(true);
                // Before the player is prepared there is no duration, so only the bar is zeroed
                // and max is left unchanged.
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when no title view is cached, no status exists
                    // yet, or the status still says no_track. This keeps an error message or a
                    // newer broadcast text from being overwritten; playTrack clears trackTitleView
                    // to force the update.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    // A position or duration of -1 means the player has none, and the label shows
                    // 0:00 instead of formatting it.
                    int position = this.audioService.getCurrentPosition();
                    String time;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = this.audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the one-second polling chain of progressRunnable while audio is
                    // playing.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A new listener is installed on each call. Only user drags act: they seek when
                // the queue is active, and the label follows the thumb in either case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio623172.this.audioService != null) {
                            if (Audio623172.this.isQueueActive()) {
                                Audio623172.this.audioService.seekTo(progress);
                            }
                            Audio623172.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                setPlayButtonVisible(this.audioService.isPlaying());
                return;
            }
            // Inactive queue: the bar is disabled and zeroed, play is shown, both times read 0:00,
            // the title says no_track and blinking stops. The adapter is redrawn so row play-state
            // marks clear.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            setPlayButtonVisible(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetTitleBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The SAVE intent carries only the file name. The playlist object goes through the static
     * setLoadedPlaylist slot, which is filled before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev609878.app582424.Audio623172.PlaylistManager.action.SAVE", null, this, Audio623172_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", "Audio623172_playlist.json");
        Audio623172_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(intent);
    }

    private void resetTitleBlink() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the share text for one item. For a title "Song" with artist "A", no album and year
     * "1999" it yields "Song (A, 1999)"; with no details it is just "Song". URL items get the uri
     * appended after a space, and an item without a title falls back to its uri. The result is
     * always wrapped in the listening_to format string, even when the text is empty.
     */
    private String describeItem(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                if (audioItem.isUrl()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    text = title + audioItem.uri;
                } else {
                    text = title;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing maxAge in milliseconds;
     * onCreate and onRestart pass 86400000, which is 24 hours, and onCreate passes 0 when it is
     * restoring track info. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev609878.app582424.Audio623172.PlaylistManager.action.LOAD", null, this, Audio623172_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", "Audio623172_playlist.json");
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the dialog texts for an item. With real stream info the title becomes the item title,
     * a blank line and the current song title. For example, "Radio X" with song "Tune" gives
     * "Radio X", two line separators, then "Tune". The stream section lists status, listeners,
     * peak, max and bitrate, with status 0 meaning offline. Without stream info only the item
     * title is used and the stream section is empty. Artist, album and year are cleared so values
     * from a previous item do not show.
     */
    private void fillStreamTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
        String details;
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String property = System.getProperty("line.separator");
            this.trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ? audioItem.title + property + property + shoutcastInfo.getSongTitle() : audioItem.title;
            details = new StringBuilder()
                    .append(getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(property)
                    .append(getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)).append(property)
                    .append(getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)).append(property)
                    .append(getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)).append(property)
                    .append(getString(R.string.metadata_bitrate, shoutcastInfo.bitrate)).toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            details = "";
        }
        this.trackInfoShoutcast = details;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Called by the info listeners when a fetch ends. It clears the pending task and item at once,
     * then posts the dialog swap to the UI thread: progress dialog 3 is removed, texts are filled,
     * the scroll is reset, and info dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio623172.this.removeDialog(3);
                    Audio623172.this.fillStreamTrackInfo(audioItem, shoutcastInfo);
                    Audio623172.this.infoScrollY = 0;
                    Audio623172.this.showingTrackInfo = true;
                    Audio623172.this.showDialog(2);
                    Audio623172.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Shuffle on draws the icon in primaryColor; sequential draws it in the dimmer secondaryColor.
     * The SHUFFLE case keeps whichever drawable is already set.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryColor;
                    break;
                case SHUFFLE:
                    color = this.primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist. The service's list
     * is reshuffled only when its order differs from the screen's, so when both are the same
     * object it is not shuffled twice. The mode is stored with a synchronous commit, and a toast
     * appears only for a non-empty message; menu paths pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Off draws the plain icon in secondaryColor. One-track switches to the repeat-one drawable.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.primaryColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // This filter is replaced by the SRC_IN filter set after the switch, so the
                    // ALL_TRACKS icon ends up in primaryColor.
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.primaryColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the new mode through its own setter rather than through its playlist, and
     * the screen's playlist is updated too. The mode is persisted under REPEAT_MODE, and the toast
     * rule matches setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, so callers switch on the button id; dismissing with
     * back goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The pause button shows only when playing and the player holds this screen's playlist;
     * otherwise play shows. Exactly one of the two is visible.
     */
    private void setPlayButtonVisible(boolean playing) {
        boolean showPause = playing && isQueueActive();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise it checks
     * the file at the path the cache service gives for that name.
     */
    private boolean isCachedFileExisting(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * False for a null URL or for the stream that last failed; onPrepareDialog uses this to skip a
     * repeat fetch.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Stores the request first, so asynchronous answers can find it, and then takes one of three
     * paths. If the storage permission is missing and a rationale is due, the user is asked first.
     * If it is missing otherwise, the system prompt opens directly. If it is granted, the sound is
     * set now. The request code is the menu type 1 to 3, which onRequestPermissionsResult maps
     * back to a ringtone type.
     */
    private void handleStoragePermission(int type, int position) {
        this.pendingType = type;
        this.pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // The same listener serves both buttons.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio623172.this.pendingType = -1;
                                Audio623172.this.pendingPosition = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType equals the type passed in, so this request code
                                // matches the direct request path.
                                ActivityCompat.requestPermissions(Audio623172.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio623172.this.pendingType);
                                return;
                            default:
                                Audio623172.this.pendingType = -1;
                                Audio623172.this.pendingPosition = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio623172.this.pendingType = -1;
                        Audio623172.this.pendingPosition = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // Menu types 1, 2 and 3 become the RingtoneManager types for ringtone, notification and
        // alarm.
        switch (type) {
            case 1:
                setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Only the already-granted path reaches here; the other paths clear the request in their
        // own callbacks.
        this.pendingType = -1;
        this.pendingPosition = -1;
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service without losing the track it is
     * playing. If the service's list differs from the new one in identity, the method returns and
     * the service keeps its own list. Otherwise the current track is carried over: the service's
     * index is kept if it still points at the playing item, or the item is looked up in the new
     * list by identity and then by uri. For example, a track at old index 4 that sits at index 6
     * in the new list gets index 6.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.isIdenticalTo(this.playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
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
                // The player state is copied so the list can mark the playing row.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * The Toast is created lazily with empty text and then reused for every message.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Opens the system write-settings screen for this package with request code 50.
     * onActivityResult then rechecks the permission and continues with handleStoragePermission
     * using the stored type and position.
     */
    private void requestWriteSettings(int type, int position) {
        this.pendingType = type;
        this.pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio623172.this.pendingType = -1;
                        Audio623172.this.pendingPosition = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev609878.app582424"));
                        Audio623172.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio623172.this.pendingType = -1;
                        Audio623172.this.pendingPosition = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio623172.this.pendingType = -1;
                Audio623172.this.pendingPosition = -1;
            }
        });
    }

    /**
     * The view is cached on the first lookup; onStop does not clear this cache.
     */
    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * -1 means derive the color from the toolbar theme's primary text color. Because -1 is also
     * opaque white as an ARGB int, white cannot be requested directly. If the theme has no
     * toolbar_theme, primaryColor keeps its previous value.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.primaryColor = color;
            }
        } else {
            this.primaryColor = color;
        }
        // secondaryColor is the secondary text color derived from primaryColor. It marks the
        // shuffle and repeat indicators when their mode is off.
        this.secondaryColor = this.primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.primaryColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.primaryColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.primaryColor);
        }
    }

    /**
     * Checks in order: storage mounted, playlist present, valid item, not a live stream, and
     * telephony present for TYPE_RINGTONE. Each failure shows its own long toast.
     * The playlist folder travels with the item.
     */
    private void setAsRingtone(int position, int type) {
        // On success it starts SetRingtoneService with the item, the playlist folder and the
        // RingtoneManager type; the outcome comes back as a SetRingtoneService broadcast.
        if (isStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(position)) {
                    audioItem = this.playlist.getItem(position);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds are still allowed on devices without
                    // telephony; only the ringtone type needs isPhoneCapable.
                    if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * Moves the screen's current index first, then plays only if the adapter has an item at that
     * index and a service reference exists. The playlist is handed over with auto-resume off, and
     * playback is started through the play action with the track index.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((playlistAdapter != null ? playlistAdapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view lets updateControls replace the title with the new
            // now-playing text.
            this.trackTitleView = null;
            // This branch is reached after a disconnect, when audioService is still set but the
            // connection is gone. It rebinds with the same intent and leaves updateControls to
            // onServiceConnected.
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    /**
     * statusText changes even when the view is missing, so the saved state and later comparisons
     * see the latest text.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Accepts only the three RingtoneManager types. Any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int type) {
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

    private static boolean traceStateRefresh() {
        return true;
    }

    private static boolean traceSeekBar() {
        return false;
    }

    private static boolean traceNowPlaying() {
        return true;
    }

    private static boolean isAutoPlayOnLoad() {
        return false;
    }

    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Starts a fresh expansion from the four resource arrays. An empty expander with this
     * playlist's id, the current modes and this class name goes through the static slot, while the
     * intent carries the array ids and file name and asks the manager to save afterwards. The
     * application context is used for the intent. Progress shows until the PLAYLIST_EXPANDED or
     * ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev609878.app582424.Audio623172.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio623172_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio623172/playlist_582424_609878_623172";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio623172_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILES_RES_ID", R.array.Audio623172_track_files);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio623172_track_titles);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio623172_track_descriptions);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio623172_track_types);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", "Audio623172_playlist.json");
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        toggleRefreshProgress();
    }

    /**
     * Creates the adapter on first use, with this activity as its context-menu listener and
     * callback, or swaps the playlist into the existing adapter. It then restores the saved scroll
     * position.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio623172));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        restoreListIndex();
        // Auto-play never interrupts another list: it plays only when the player is stopped, or
        // when it is paused on a different playlist, since && binds tighter than ||. A requested
        // track is consumed even when it is not played.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // With nothing requested there is nothing to clear, so the method returns before
                // the final reset.
                if (!this.playFirstPending) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            this.playFirstPending = false;
        }
    }

    /**
     * Looks the bar up if onStop dropped it, then zeroes it and the time label.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Shuffle and repeat modes are stored in this named file. The list
     * position lives in getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev609878.app582424.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stored preference first, then the screen's playlist, then the service, then OFF. Because
     * loadRepeatMode falls back to OFF whenever a preferences object exists, the later fallbacks
     * apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                return Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, ending in SEQUENTIAL; here too the stored value wins whenever a
     * preferences object exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                return Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
     * constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
     * constant.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * Scrolls to the row stored by savePlaybackState, or to row 0 when nothing was stored.
     */
    private void restoreListIndex() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, with NO_POSITION stored as 0, plus the player state
     * and current index. Nothing is written before the layout manager exists.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisiblePosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Redraws both indicators from the effective modes, preference first, as returned by the
     * getters.
     */
    private void updateModeIndicators() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * True only when a service is connected, this screen has a playlist, and the service's
     * playlist is the same list. Control actions and player broadcasts are applied only then.
     */
    private boolean isQueueActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23; on older versions the permission is granted at
     * install, so this reports true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as capable. Only PHONE_TYPE_NONE rules out setting a
     * ringtone.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    @Override
    protected final void applyColors(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.controlsColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.controlsColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && isPhoneCapable()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            if (audioItem != null && audioItem.isDownloadable()) {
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
        if (position < 0) {
            return;
        }
        playTrack(position);
        eventName();
        getString(R.string.Audio623172_activity_title);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio623172_activity_title);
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
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingType != -1 && this.pendingPosition != -1) {
                    handleStoragePermission(this.pendingType, this.pendingPosition);
                }
            } else {
                this.pendingType = -1;
                this.pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventName();
                    getString(R.string.Audio623172_activity_title);
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isQueueActive()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isQueueActive()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Track info only opens progress dialog 3; onPrepareDialog then starts the fetch for
        // pendingItem.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    this.pendingItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;
            // Share sends describeItem's text as plain text. If that text is empty it sends the
            // listening_to string built around the screen title instead.
            case 4:
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(itemId);
                        if (selected != null) {
                            String description = describeItem(selected);
                            String shareText = description.length() == 0 ? getString(R.string.listening_to, MenuActionHandler.getTitle(this, this.activityIndex)) : description;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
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
            // Download-and-play wraps a PLAY intent for this track in a PendingIntent and passes
            // it to the cache service with the download. The intent holds the track index,
            // playlist id, manager prefix, optional title, and a nested PendingIntent that reloads
            // the playlist. Each PendingIntent gets its own IdGenerator request code, so with
            // flags 0 a matching earlier PendingIntent is not reused with stale extras.
            case 11:
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist current = this.playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.mivorio.dev609878.app582424.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
                        if (current != null) {
                            playIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_ID", current.id);
                        }
                        playIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_MANAGER_PREFIX", Audio623172_PlaylistManager.getPackagePrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev609878.app582424.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio623172_PlaylistManager.createLoadIntent(this, "Audio623172_playlist.json");
                        playIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            // A bound cache service takes the request directly; otherwise the same
                            // request goes in a DOWNLOAD intent with the PendingIntent as
                            // AUTOPLAY_INTENT.
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(selected.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev609878.app582424.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            eventName();
                            getString(R.string.Audio623172_activity_title);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download without playing, either directly on the bound service or through a DOWNLOAD
            // intent with AUTOPLAY false. Live streams and non-downloadable items are skipped.
            case 12:
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        if (this.cacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev609878.app582424.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            this.cacheService.download(selected.uri);
                        }
                    }
                }
                break;
            // Cancel needs a bound cache service; without one the selection does nothing.
            case 13:
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null) {
                        this.cacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                eventName();
                getString(R.string.Audio623172_activity_title);
                break;
            // Pause and stop act only when the row is the service's current track in this same
            // playlist; auto-resume is turned off first.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoResume(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoResume(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Rewind. For the playing row the player seeks to 0 and any stored progress for the
            // uri is reset. For another row only the stored progress is reset, which needs the
            // cache service. Rows redraw only if something changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file for the row, directly when the cache service is bound or
            // otherwise through a DELETE intent.
            case 19:
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null) {
                        if (this.cacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev609878.app582424.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", selected.uri);
                            startService(deleteIntent);
                        } else {
                            this.cacheService.deleteCachedFile(selected.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio623172_activity_title);
        // setInflatedId(View.NO_ID) lets the inflated root keep the id from its
        // layout. applyToolbarColors looks up music_controls through that id.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            // inflate returns the new view; if there is none, the stub is hidden so it takes no
            // space.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on its contents, which lets RecyclerView skip
        // relayout of the parent on item changes.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean restoringTrackInfo;
        // Keys mirror onSaveInstanceState exactly, including the spelling "LastBad7Html".
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A fetch that was running counts as restoring track info, which later sets the load
            // age to 0.
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.infoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so recreation after rotation does not
        // auto-play again.
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.playFirstPending = false;
        if (!Audio623172_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio623172_track_types, R.array.Audio623172_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // A normal start accepts a saved playlist up to 86400000 ms (24 hours) old;
                // restoring track info passes 0.
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Non-expandable lists are built synchronously from the four resource arrays, with
                // the stored modes, and shown immediately without the manager.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio623172/playlist_582424_609878_623172";
                Playlist.PlaylistExpander expander = playlistExpander.addTracks(this, R.array.Audio623172_track_files, R.array.Audio623172_track_titles, R.array.Audio623172_track_descriptions, R.array.Audio623172_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                this.playlist = expander.build();
                refreshList();
            }
        } else {
            // While the manager is busy, a fresh start recomputes whether the refresh item is
            // needed. An expansion in progress shows progress right away, and the manager's
            // broadcast finishes the job.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio623172_track_types, R.array.Audio623172_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            if (Audio623172_PlaylistManager.isExpanding(this)) {
                toggleRefreshProgress();
            }
        }
        // The volume keys control media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // getSystemService("window") is the WindowManager; its display rotation is stored here.
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio623172.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio623172.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio623172.this.pendingTask != null) {
                            Audio623172.this.pendingTask.cancel(true);
                            Audio623172.this.pendingTask = null;
                            Audio623172.this.pendingItem = null;
                            Audio623172.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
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
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                toggleRefreshProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    public void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                eventName();
                getString(R.string.Audio623172_activity_title);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = describeItem(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0 ? getString(R.string.listening_to, MenuActionHandler.getTitle(this, this.activityIndex)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        savePlaybackState();
        this.retained = false;
    }

    /**
     * Sections with empty text are hidden, heading and divider included. The scroll
     * restore is posted so it runs after layout, and happens only when a description is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 refills each section from the stored texts. Dialog 3 starts the fetch for
        // pendingItem. A live stream gets a Shoutcast query unless its URL failed before, in which
        // case empty info is shown at once. An asset is read through a file descriptor, and
        // anything else through StreamInfoTask on its uri.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or missing title shows track_has_no_title instead of a blank line.
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(this.trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(this.trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(this.trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(this.trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(this.trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio623172.this.infoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        this.pendingItem = item;
                        // Its onError keeps the stream's URL in lastBadHtml.
                        ShoutcastInfoTask streamInfoTask = new ShoutcastInfoTask(new Audio623172ShoutcastLoadListener(this, item));
                        this.pendingTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                this.pendingItem = item;
                // The tags arrive in onTrackInfo, which shows them in the track info dialog.
                TrackInfoListener listener = new Audio623172TrackInfoListener(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    this.pendingTask = assetInfoTask;
                    try {
                        String uri = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Assets are opened under the playlist folder when one is set. For
                        // example, folder "tracks" with uri "a.mp3" opens "tracks/a.mp3", while an
                        // empty or null folder opens "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the dialog still appears, posted to the
                        // UI thread, with title-only info from fillStreamTrackInfo's no-info
                        // branch.
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Audio623172.this.showTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask remoteInfoTask = new StreamInfoTask(listener);
                this.pendingTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{item.uri});
                return;
            }
            // Without an item there is nothing to fetch: an error toast. Removal is posted so the
            // progress dialog is not removed while it is still being prepared.
            if (this.handler != null) {
                this.handler.post(new Audio623172TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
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
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the menu types from handleStoragePermission. An empty grantResults
     * means the request was interrupted and counts as a refusal.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingType = -1;
        this.pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio623172_PlaylistManager.readStatus(this);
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
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.infoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.infoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressPending);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev609878.app582424.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev609878.app582424.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev609878.app582424.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev609878.app582424.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev609878.app582424.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev609878.app582424.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev609878.app582424.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev609878.app582424.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev609878.app582424.Audio623172.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev609878.app582424.Audio623172.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev609878.app582424.Audio623172.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev609878.app582424.Audio623172.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev609878.app582424.Audio623172.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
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
        if (this.playlistExpandable && !Audio623172_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        if (cacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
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
     * LOADED and EXPANDED install the new playlist with the stored modes, carry over the service's
     * track, refresh list and indicators, and hand the list to the service when allowed. LOADED
     * also saves again. NOT_LOADED falls back to expanding from resources. An ERROR carrying
     * ERROR_EXPANDING stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.mivorio.dev609878.app582424.Audio623172.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean updateService = true;
            if (loaded) {
                // Computed before the swap, so it compares the service's list with the screen's
                // previous list. No service, or a service holding another list, means the service
                // is left untouched.
                if (Audio623172.this.audioService == null
                        || Audio623172.this.audioService.getPlaylist() != null && !Audio623172.this.audioService.getPlaylist().isSamePlaylist(Audio623172.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio623172.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio623172.this.getShuffleMode();
                Playlist loadedPlaylist = Audio623172_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio623172.this.playlist = loadedPlaylist;
                    Audio623172.this.playlist.repeatMode = repeatMode;
                    Audio623172.this.playlist.shuffleMode = shuffleMode;
                    Audio623172.this.syncServicePlaylist(Audio623172.this.playlist);
                    Audio623172.this.refreshList();
                    Audio623172.this.updateModeIndicators();
                    Audio623172.this.savePlaylist();
                    if (updateService) {
                        Audio623172.this.audioService.setPlaylist(Audio623172.this.playlist);
                        Audio623172.this.audioService.startPosition = 0;
                    }
                    Audio623172.traceStateRefresh();
                    Audio623172.this.updateControls();
                    Audio623172.traceSeekBar();
                    // Restarts the blink if the newly adopted queue is paused, as
                    // onServiceConnected does.
                    if (Audio623172.this.audioService != null && Audio623172.this.isQueueActive()
                            && Audio623172.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio623172.this.startBlinking();
                    }
                    Audio623172.isAutoPlayOnLoad();
                }
                return;
            }
            if ("com.mivorio.dev609878.app582424.Audio623172.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio623172.this.expandPlaylist();
                return;
            }
            // The manager was asked to save after expanding, so this branch does not save again;
            // it always stops the refresh progress, even with no playlist delivered.
            if ("com.mivorio.dev609878.app582424.Audio623172.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio623172.this.audioService == null
                        || Audio623172.this.audioService.getPlaylist() != null && !Audio623172.this.audioService.getPlaylist().isSamePlaylist(Audio623172.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio623172.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio623172.this.getShuffleMode();
                Playlist expandedPlaylist = Audio623172_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null) {
                    Audio623172.this.playlist = expandedPlaylist;
                    Audio623172.this.playlist.repeatMode = repeatMode;
                    Audio623172.this.playlist.shuffleMode = shuffleMode;
                    Audio623172.this.syncServicePlaylist(Audio623172.this.playlist);
                    Audio623172.this.refreshList();
                    Audio623172.this.updateModeIndicators();
                    if (updateService) {
                        Audio623172.this.audioService.setPlaylist(Audio623172.this.playlist);
                        Audio623172.this.audioService.startPosition = 0;
                    }
                    Audio623172.isAutoPlayOnLoad();
                }
                Audio623172.this.stopRefreshProgress();
                return;
            }
            if (!"com.mivorio.dev609878.app582424.Audio623172.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev609878.app582424.Audio623172.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a status name
                    // that is not one of its constants.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Audio623172.this.stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Every cache broadcast, whatever its action, restarts the sync. The previous task is
     * cancelled first, so only the newest task can refresh the list.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Audio623172.isAutoPlayOnLoad();
            if (Audio623172.this.cacheSyncTask != null) {
                Audio623172.this.cacheSyncTask.cancel(true);
            }
            Audio623172.this.cacheSyncTask = new CacheSyncTask();
            Audio623172.this.cacheSyncTask.activity = Audio623172.this;
            Audio623172.this.cacheSyncTask.execute();
        }
    }

    /**
     * Ignores every player broadcast unless the service is playing this screen's playlist.
     * STATE_CHANGED updates the buttons, title, seek bar and blink, then redraws rows.
     * POSITION_CHANGED moves the bar and label. NOW_PLAYING_TEXT_CHANGED sets the title. ERROR
     * shows the message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio623172.this.isQueueActive()) {
                return;
            }
            if ("com.mivorio.dev609878.app582424.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.STATE");
                intent.getIntExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws NullPointerException when the extra is missing and
                // IllegalArgumentException for an unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing already shows the pause button and zeroes the position, so the
                    // screen reacts before playback really starts.
                    case Preparing:
                        if (Audio623172.this.audioService != null) {
                            Audio623172.this.setTrackTitle(Audio623172.this.audioService.getNowPlayingText());
                        }
                        Audio623172.this.setPlayButtonVisible(true);
                        Audio623172.this.resetTitleBlink();
                        if (Audio623172.this.seekBar != null) {
                            Audio623172.this.seekBar.setProgress(0);
                        }
                        Audio623172.this.setCurrentTime("0:00");
                        break;
                    // Stopped blanks the title only when it holds real text; a no_track title is
                    // left as it is.
                    case Stopped:
                        Audio623172.this.resetSeekBar();
                        Audio623172.this.setPlayButtonVisible(false);
                        Audio623172.this.resetTitleBlink();
                        if (Audio623172.this.statusText != null && !Audio623172.this.statusText.equals(Audio623172.this.getString(R.string.no_track))) {
                            Audio623172.this.setTrackTitle("");
                        }
                        break;
                    // Playing reruns updateControls, which loads duration and title and starts the
                    // one-second polling.
                    case Playing:
                        Audio623172.traceStateRefresh();
                        Audio623172.this.updateControls();
                        Audio623172.this.setPlayButtonVisible(true);
                        Audio623172.this.resetTitleBlink();
                        break;
                    case Paused:
                        Audio623172.this.setPlayButtonVisible(false);
                        Audio623172.this.startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Audio623172.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev609878.app582424.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio623172.this.seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev609878.app582424.extra.SEEK_POSITION", 0);
                    Audio623172.this.seekBar.setProgress(position);
                    Audio623172.this.setCurrentTime(TimeFormatter.format(position));
                    return;
                }
                Audio623172.traceSeekBar();
                return;
            }
            if ("com.mivorio.dev609878.app582424.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                Audio623172.traceNowPlaying();
                String nowPlaying = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A real text that arrives while stopped and after
                // a real title becomes blank, matching what the Stopped state shows.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Audio623172.this.audioService != null && Audio623172.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio623172.this.statusText != null
                            && !Audio623172.this.statusText.equals(Audio623172.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio623172.this.getString(R.string.no_track);
                }
                Audio623172.this.setTrackTitle(nowPlaying);
                return;
            }
            if (!"com.mivorio.dev609878.app582424.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev609878.app582424.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio623172.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the receiver before execute; doInBackground reads the activity's playlist and
         * services from the worker thread.
         */
        Audio623172 activity;

        /**
         * Runs on a worker thread and checks isCancelled before each item. With a player, it
         * reconciles cache marks, downloaded files and playback states for every item. Without
         * one, it fixes only marks and downloaded states. Marked entries whose file is gone are
         * unmarked. Unmarked DOWNLOADED entries are marked when the file exists, or reset to NONE
         * when it does not. The result says whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                boolean storageAvailable = DeviceState.isStorageAvailable();
                boolean downloadAllowed = CachePolicy.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    boolean active = playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the queue is not active, AudioItem.empty() is compared instead;
                    // isCurrent is only read together with active, so its value then has no
                    // effect.
                    AudioItem currentItem = active ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (this.activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.marked) {
                                    if (!(storageAvailable && this.activity.isCachedFileExisting(cacheItem.fileName))) {
                                        this.activity.cacheService.setMarked(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && this.activity.isCachedFileExisting(cacheItem.fileName)) {
                                        this.activity.cacheService.setMarked(uri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when downloads are allowed
                                // and the item can be downloaded; PLAYING or STREAMING states left
                                // on any row other than the active current track become STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!active || !isCurrent)) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The active current track gets its state from the player: STREAMING
                            // or PLAYING while playing, PAUSED while paused. When stopped it is
                            // skipped with no update.
                            if (active && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        service = this.activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = this.activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.marked) {
                                    // A marked entry whose file still exists needs no change; a
                                    // marked entry whose file is gone is unmarked.
                                    if (storageAvailable && this.activity.isCachedFileExisting(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setMarked(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && this.activity.isCachedFileExisting(cacheItem.fileName)) {
                                        this.activity.cacheService.setMarked(uri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread and redraws rows only when the task was not cancelled and reported
         * a change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
