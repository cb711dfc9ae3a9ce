/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, previous and next to AudioService as intents, reading state back from
 * the bound service object. onStart binds AudioService and AudioCacheService and registers four
 * local broadcast receivers, and onStop releases them. Loading, expanding and saving go through
 * Audio623111_PlaylistManager, which returns the playlist through a static current-playlist slot
 * plus a broadcast. Context-menu actions set sounds behind permission prompts, share, download,
 * and show a track info dialog that survives recreation through saved instance state.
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

public class Audio623111 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.PlaylistAdapterCallback
{
    /**
     * Keys for the saved-instance Bundle, with three exceptions. AUTO_PLAY_TRACK is read from the
     * launch intent in onCreate, and PLAYER_STATE and CURRENT_TRACK are written to the activity's
     * own preferences by saveListPosition. The TRACK_INFO keys carry the track info dialog's text
     * and scroll offset so onPrepareDialog can redraw it after recreation.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String STATUS_TEXT = "StatusText";

    private static boolean initialized = true;

    /**
     * PLAYLIST_FILENAME is the file name the playlist manager is told to save to and load from.
     * PREFS_NAME names the shared preferences that hold the repeat and shuffle modes. playlistKey
     * is the id given to each playlist this activity builds, both in onCreate and in
     * expandPlaylist.
     */
    private static final String PLAYLIST_FILENAME = "Audio623111_playlist.json";
    private static final String PREFS_NAME = "com.mivorio.dev609878.app582424.AudioActivity";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String playlistKey = "Audio623111/playlist_582424_609878_623111";
    /**
     * These three codes serve two roles. They are the option argument of setAsSoundWithPermission
     * and also the request code passed to requestPermissions, so onRequestPermissionsResult maps
     * them back to RingtoneManager types with a matching switch.
     */
    private static final int permissionRequestRingtone = 1;
    private static final int permissionRequestNotification = 2;
    private static final int permissionRequestAlarm = 3;

    /**
     * Being static, one gate object is shared by every instance of this activity; shouldShowAds
     * asks it with the literal key "none".
     */
    private static AdGate adGate = new AdGate();

    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitle;
    /**
     * Starting tints, white with alpha 0xDF. applyThemeColor, run at the end of onCreate, replaces
     * tintColor when the toolbar theme resolves and always resets tintColorAlt from it.
     */
    private int tintColor = 0xDFFFFFFF;
    private int tintColorAlt = 0xDFFFFFFF;
    private SeekBar seekBar;
    private TextView timeCurrent;
    private TextView timeTotal;
    private Playlist playlist;
    private int bgColor;
    /**
     * serviceBound and bindPending together stop onStart from issuing a second bindService for the
     * player. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private boolean pendingRefresh;
    /**
     * Track index of a set-sound request that is waiting on a permission prompt; -1 means none. It
     * is cleared together with permissionRequestCode whenever the flow ends or is cancelled.
     */
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean cacheBound;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private CacheSyncTask cacheTask;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped by each blinkTask tick after being applied, so consecutive ticks alternate the
     * current-time label between shown and hidden.
     */
    private boolean titleBlinkOn = false;
    /**
     * Result of Playlist.isExpandable on the track resources. It gates saving in onStop and
     * reloading in onRestart, it selects load-versus-build in onCreate, and it is kept across
     * recreation.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * Remembers a refresh-animation request made while refreshItem was still null;
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it only when the
     * playlist is expandable, and it is restored from saved state.
     */
    private boolean refreshNeeded;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    private LocalBroadcastManager broadcastManager;
    private PendingTask pendingTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    private String statusText;
    /**
     * Display rotation read at the end of onCreate; -1 until then.
     */
    private int rotation = -1;

    private void startRefreshAnimation() {
        // start now if the refresh item exists, otherwise once the options menu is created
        if (refreshItem != null) {
            // Expanding the item's action view is the visible animation; stopRefreshAnimation
            // collapses it again.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Clears the deferred flag as well, so a stop that arrives before the menu exists cancels a
     * start that was still waiting.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Track index from the AUTO_PLAY_TRACK launch extra, read only on a fresh start. It is
     * consumed and reset to -1 by playerConnection or by refreshPlaylistView, whichever runs first
     * with both a service and a playlist available.
     */
    private int autoPlayIndex = -1;

    /**
     * Re-reads the seek bar and aligns every transport control with the bound service. When the
     * service is playing this activity's playlist, the bar's max is the service duration and its
     * progress the current position, both formatted with TimeFormatter. Otherwise everything
     * resets to zero with the "no track" title. The seek bar is looked up on every call, so this
     * still works after onStop has nulled the field.
     */
    private void updateNowPlaying() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // don't set title here if it's already set and looks like it's not just the usual "no track" message
                    if (trackTitle == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String timeText = "0:00";
                    int pos = audioService.getCurrentPosition();
                    // A position of -1 from the service means none is known, so the bar goes to 0
                    // and the label stays at "0:00". The duration uses the same -1 convention
                    // below.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        timeText = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setTimeCurrent(timeText);
                    int duration = audioService.getDuration();
                    timeText = "0:00";
                    if (duration != -1) {
                        timeText = TimeFormatter.format(duration);
                    }
                    setTimeTotal(timeText);
                    // The timer is posted only while playing. progressRunnable re-posts itself
                    // every second and stops on its own once isPlaying turns false.
                    if (audioService.isPlaying()) {
                        // start timer for updating progress at intervals
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    // no track, show dummy seekbar
                    seekBar.setProgress(0);
                }
                // The listener is attached again on every call. A user drag seeks the service only
                // when it plays this playlist, but the time label follows the drag whenever any
                // service is bound. So dragging while another playlist plays moves only the label.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setTimeCurrent(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // do nothing
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // do nothing
                    }
                });
                // setPlayButtonsVisible turns "playing" into false by itself unless the service
                // plays this playlist, so the pause button never shows for other playback.
                setPlayButtonsVisible(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayButtonsVisible(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                // startTitleBlink stops the blink timer and makes the time label visible, which
                // ends any paused-state blinking.
                startTitleBlink();
                // Rows are redrawn so the list reflects that nothing from this playlist is active.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only when a service is bound, this activity has a playlist, and Playlist.isSamePlaylist
     * accepts the service's playlist. Most receivers and control updates are gated on it, so
     * playback started from another screen doesn't drive this one.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;
        if (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                ) {
            result = true;
        }
        return result;
    }

    /**
     * Ends blinking: it stops blinkTask and forces the current-time label visible, so a tick that
     * had hidden it can't leave it hidden. It does nothing until timeCurrent has been looked up.
     */
    private void startTitleBlink() {
        if (blinkTask != null && timeCurrent != null) {
            blinkTask.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Mirrors AudioService broadcasts, registered in onStart, onto the controls. Every broadcast
     * is dropped unless the service plays this activity's playlist. STATE_CHANGED carries a
     * PlaybackState name, POSITION_CHANGED a position, NOW_PLAYING_TEXT_CHANGED a title, and ERROR
     * a message shown in the title line. TRACK_CHANGED matches none of the branches and changes
     * nothing here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                // ignore
                return;
            }
            if ("com.mivorio.dev609878.app582424.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.STATE");
                intent.getIntExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState, and NullPointerException when the STATE extra is missing.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again before use.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        setPlayButtonsVisible(false);
                        startTitleBlink();
                        // when it stops, clear the now playing text (but not the dummy "no track" message)
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateNowPlaying();
                        setPlayButtonsVisible(true);
                        startTitleBlink();
                        break;
                    // Paused starts the blink timer. It keeps toggling the time label until a
                    // Stopped, Playing or Preparing state calls startTitleBlink.
                    case Paused:
                        setPlayButtonsVisible(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    // Preparing shows the pause button and resets the position at once, so the
                    // controls look active before the track can report a duration.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtonsVisible(true);
                        startTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    default:
                        break;
                }
                // update the list row state
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {adapter.notifyDataSetChanged();}
            } else if ("com.mivorio.dev609878.app582424.broadcast.POSITION_CHANGED".equals(action)) {
                // update position
                if (seekBar != null) {
                    // The position is used directly as seek-bar progress, on the same scale
                    // updateNowPlaying took from getDuration; a missing extra gives 0.
                    final int position = intent.getIntExtra("com.mivorio.dev609878.app582424.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev609878.app582424.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newTitle = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.NOW_PLAYING_TEXT");
                if (newTitle != null && newTitle.length() != 0) {
                    // if we're stopped and this looks like it's not just the "no track" message, then clear it instead
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        newTitle = "";
                    }
                } else {
                    // either no track or live stream with no title
                    newTitle = getString(R.string.no_track);
                }
                // Worked cases: a non-empty title arriving while playing is shown as is. The same
                // title arriving after Stopped, while the title line holds something other than
                // "no track", becomes empty. A null or empty title becomes the "no track" string.
                setTrackTitle(newTitle);
            } else if (!"com.mivorio.dev609878.app582424.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev609878.app582424.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the title line; when no message comes with
                // the broadcast, the current title stays.
                String errorMessage = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Timer callback that alternates the current-time label between visible and invisible. Paused
     * states start it, and startTitleBlink stops it.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrent != null) {
                timeCurrent.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * info-task callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Polls the service position and reposts itself through the seek bar's postDelayed with a 1000
     * ms delay, but only while the service reports isPlaying. The chain ends by itself after a
     * pause or stop, and it stops early if the service or seek bar is gone.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            String timeText = "0:00";
            int pos = audioService.getCurrentPosition();
            if (pos != -1) {
                seekBar.setProgress(pos);
                timeText = TimeFormatter.format(pos);
            } else {
                seekBar.setProgress(pos);
            }
            setTimeCurrent(timeText);
            if (audioService.isPlaying()) {
                // re-post progress task at intervals
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Dispatches the transport and mode buttons by view id. Play, pause and stop build intents
     * from the bound service's action getters and class, so they do nothing before
     * playerConnection has connected. Previous and next go to the service only when it plays this
     * playlist. Otherwise they move this playlist's current index locally and redraw the list, so
     * a later Play starts from the new index.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play passes this activity's playlist to setPlaylist before starting. It starts
                // at position 0 on the playlist's current index, or index 0 when there is no
                // playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
                startService(intent);
                analyticsEventName();
                getString(R.string.Audio623111_activity_title);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between its two modes. Each change is persisted and announced with a
            // toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Each step is
            // saved in preferences and announced with a toast.
            final Playlist.RepeatMode mode = getRepeatMode();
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
                default:
                    break;
            }
        }
    }

    /**
     * On connect, this keeps the cache service instance obtained from the binder's serviceRef. It
     * then switches the service to audio_cache.dat and merges Audio623111_cache.dat into it, in
     * that order. On disconnect, cacheBound is cleared so the next onStart binds again.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio623111_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingTask = null;
        }
    };

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The instance comes from the binder's serviceRef. The code below checks it for null
            // before every use, and updateNowPlaying tolerates a null service.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }
            // Reconciling playlists: a service with no tracks is given this playlist without
            // auto-resume. A service holding the same playlist wins, and its instance replaces
            // this activity's copy and the adapter's, so both show the service's current index and
            // state. A service holding a different playlist is left alone.
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // service has no playlist yet, so give it ours without starting playback
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Worked case: the activity is launched with AUTO_PLAY_TRACK 3, so autoPlayIndex
                // is 3 here. playTrack(3) starts it even if another playlist is playing, and the
                // index resets so refreshPlaylistView doesn't play it a second time.
                if (autoPlayIndex >= 0) {
                    // always start the selected track regardless of whatever is currently playing
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    // playing takes precedence over refreshing
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            // The indicators are redrawn once the service is available, from the same resolution
            // getShuffleMode and getRepeatMode use everywhere.
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIcon(shuffleMode);
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Binds the player with a START intent and binds the cache service. It registers the four
     * local receivers, each guarded by its field so a repeat onStart doesn't register twice;
     * onStop undoes each step. updateNowPlaying runs right away, before binding completes, so the
     * unbound state shows until playerConnection connects.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev609878.app582424.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev609878.app582424.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev609878.app582424.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev609878.app582424.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev609878.app582424.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev609878.app582424.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev609878.app582424.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev609878.app582424.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev609878.app582424.Audio623111.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev609878.app582424.Audio623111.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev609878.app582424.Audio623111.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev609878.app582424.Audio623111.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev609878.app582424.Audio623111.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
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
        updateNowPlaying();
    }

    /**
     * Releases everything onStart set up. It saves an expandable playlist unless the manager is
     * already busy with it, cancels the cache sync task, and nulls the cached title and seek-bar
     * views so they are looked up fresh after a restart. The refresh animation is stopped as well.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // only save playlist if not already busy saving or loading/expanding
            if (!Audio623111_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // cancel the cache sync task
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (this.serviceBound) {
            // bindPending is cleared together with serviceBound, so the next onStart is allowed to
            // bind again.
            unbindService(playerConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        if (cacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        this.trackTitle = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * Background pass that reconciles the cache service's records with files on disk and with the
     * player's state, for each item in this activity's playlist. It returns Boolean true when it
     * changed any record, and onPostExecute then redraws the list unless the task was cancelled.
     * The activity field must be set before execute; AudioCacheServiceReceiver does that.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        Audio623111 activity;

        @Override
        protected Object doInBackground(Object... params) {
            boolean result = false;
            // A local copy of the reference, so a playlist swap on the UI thread during the loop
            // doesn't change which list is walked.
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                final boolean cachingEnabled = CachePolicy.isCacheEnabled();
                final boolean prefetchEnabled = CachePolicy.isDownloadAllowed();
                // With a bound player, the full pass also stops stale playing states and mirrors
                // the current track's state. Without one, only the file-existence checks below
                // run.
                if (activity.audioService != null) {
                    // service's playlist may or may not be the playlist that matches this activity's current playlist
                    boolean playingOurPlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // currentTrack is also gated by playingOurPlaylist further down, so a track
                    // from another playlist never has its playing state mirrored here.
                    AudioItem currentItem = playingOurPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean currentTrack = item.isSameAs(currentItem);
                            if (activity.audioCacheService.containsItem(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Marked means the record claims a cached file. A marked record
                                // loses its mark when caching is disabled, the file name is empty,
                                // or the file is missing. An unmarked DOWNLOADED record is marked
                                // again if its file exists, and otherwise reset to NONE.
                                if (cacheItem.marked) {
                                    // item is supposed to have a cached file but verify that the file still exists
                                    boolean exists = cachingEnabled
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!exists) {
                                        activity.audioCacheService.setMarked(uri, false);
                                        result = true;
                                    }
                                } else {
                                    // item is not supposed to have a cached file but maybe it actually has one
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // verify that the downloaded file exists
                                        boolean exists = cachingEnabled
                                                && activity.audioCacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (exists) {
                                            activity.audioCacheService.setMarked(uri, true);
                                        } else {
                                            // file does not exist, reset download status to none
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                                // QUEUED records start downloading only when prefetch is allowed
                                // and the item is downloadable and not a live stream. PLAYING or
                                // STREAMING records are set to STOPPED unless they belong to the
                                // player's current track in this playlist.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (prefetchEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    boolean valid = item.isDownloadable()
                                            && !item.type.isLiveStream();
                                    if (valid) {
                                        // put it in the queue if prefetch is enabled
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingOurPlaylist || !currentTrack)
                                        ) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // Worked case: this playlist's track 2 is current and the player is
                            // streaming, so its record becomes STREAMING. If the player is neither
                            // playing nor paused, continue skips the write and leaves result
                            // unchanged.
                            if (playingOurPlaylist && currentTrack) {
                                // adjust cache state to match current service state
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    newState = activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.audioCacheService.setStatus(uri, newState);
                                result = true;
                            }
                        }
                    }
                } else {
                    // quick partial check where no audio service is available
                    final int count = playlist.size();
                    // The same mark and file checks as the bound case, with no state changes and
                    // no downloads.
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.marked) {
                                    // item is supposed to have a cached file but verify that the file still exists
                                    boolean exists =
                                            cachingEnabled
                                                    && activity.audioCacheService != null
                                                    && cacheItem.fileName != null
                                                    && cacheItem.fileName.length() > 0
                                                    && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!exists) {
                                        activity.audioCacheService.setMarked(uri, false);
                                        result = true;
                                    }
                                } else {
                                    // item is not supposed to have a cached file but maybe it actually has one
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // verify that the downloaded file exists
                                        boolean exists =
                                                cachingEnabled
                                                        && activity.audioCacheService != null
                                                        && cacheItem.fileName != null
                                                        && cacheItem.fileName.length() > 0
                                                        && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (exists) {
                                            activity.audioCacheService.setMarked(uri, true);
                                        } else {
                                            // file does not exist, reset download status to none
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object o) {
            // The cast holds because doInBackground returns a boolean, boxed to Boolean.
            final Boolean updateNeeded = (Boolean)o;
            if (!isCancelled()) {
                if (updateNeeded) {
                    if (activity.recyclerView != null) {
                        final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {return getResources().getStringArray(R.array.activity_000_classes);}

    @Override
    protected final String getActivityTitle() {return getString(R.string.Audio623111_activity_title);}

    @Override
    protected final String getActivityType() {return "Audio";}

    @Override
    protected final boolean shouldShowAds() {return adGate.isAllowed(this, "none");}

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Applies a repeat mode to the service and this playlist, redraws the icon, and saves it under
     * REPEAT_MODE so getRepeatMode finds it with no service. A toast appears only for non-empty
     * text, which is why the options-menu callers pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        // save value for future use when service is not active
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(REPEAT_MODE, mode.name());
                prefsEditor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF and unknown modes use the plain repeat icon in the alternate tint. ONE_TRACK uses the
     * repeat-one icon, and ALL_TRACKS the plain icon, both in the main tint. In ALL_TRACKS the
     * primary-color filter is replaced by the second setColorFilter call, so the main tint is what
     * shows.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView rb = (ImageView)findViewById(R.id.indicator_repeat);
        if (rb != null) {
            switch (mode) {
                case OFF:{
                    rb.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    rb.setColorFilter(tintColorAlt, PorterDuff.Mode.SRC_IN);
                }break;
                case ONE_TRACK:{
                    rb.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    rb.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                }break;
                case ALL_TRACKS:{
                    rb.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int contrastColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    rb.setColorFilter(contrastColor);
                    rb.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                }break;
                default:{
                    rb.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    rb.setColorFilter(tintColorAlt, PorterDuff.Mode.SRC_IN);
                }break;
            }
        }
    }

    /**
     * SHUFFLE changes only the tint and keeps whatever drawable is already set. SEQUENTIAL and any
     * other mode reset the shuffle drawable with the alternate tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:{
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColorAlt, PorterDuff.Mode.SRC_IN);
                }break;
                case SHUFFLE:{
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                }break;
                default:{
                    // just in case
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColorAlt, PorterDuff.Mode.SRC_IN);
                }break;
            }
        }
    }

    /**
     * Hands a sound assignment to SetRingtoneService after checks, in order: external storage
     * mounted, a playlist, an item at a valid index, not a live stream, and for ringtones only, a
     * phone radio. option is a RingtoneManager type. Worked case: a notification sound on a device
     * reporting PHONE_TYPE_NONE still proceeds, because the telephony check applies only to
     * TYPE_RINGTONE.
     */
    private void setAsSound(int trackIndex, int option) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                final AudioItem item = playlist.isValidIndex(trackIndex) ?
                        playlist.getItem(trackIndex) :
                        null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(option)), Toast.LENGTH_LONG).show();
                    } else if (this.hasTelephony() || option != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.RINGTONE_TYPE", option);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // getSoundTypeName throws IllegalArgumentException for any other type, so option must
            // be one of the three RingtoneManager types here.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(option)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * option is a permissionRequest code, not a RingtoneManager type. With WRITE_EXTERNAL_STORAGE
     * already granted, it maps the code to its type and calls setAsSound at once. Otherwise it
     * stores the code and index and asks for the permission, after a rationale dialog when the
     * system suggests one. onRequestPermissionsResult finishes the request.
     */
    private void setAsSoundWithPermission(int option, int trackIndex) {
        permissionRequestCode = option;
        pendingTrackIndex = trackIndex;
        final int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // explain why the permission is needed
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // ask OS for permission
                                ActivityCompat.requestPermissions(Audio623111.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            default:
                                // The Cancel button also lands here, because showConfirmDialog
                                // gives both buttons the same listener.
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        option);
            }
        } else {
            switch (option) {
                case permissionRequestRingtone:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case permissionRequestNotification:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case permissionRequestAlarm:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // clear this since permission check is no longer in progress
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * OK and Cancel share clickListener, which tells them apart by the which argument. Back or an
     * outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Maps the request code back to a sound type and uses the pendingTrackIndex stored before the
     * prompt; a denied or empty result does nothing. Both pending fields are cleared afterwards
     * for every code, including codes passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case permissionRequestRingtone: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            } break;
            case permissionRequestNotification: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;
            case permissionRequestAlarm: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            } break;

            default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    // only meaningful on Marshmallow or higher, prior to that can always write settings
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Code of the set-sound request waiting on a permission, or -1. Both the storage prompt and
     * the write-settings prompt store into it, so only one such request can be pending at a time.
     */
    private int permissionRequestCode = -1;

    /**
     * After confirmation, opens the system write-settings screen for this package with request
     * code 50. onActivityResult continues with the stored code and index when the user returns;
     * declining or cancelling clears them.
     */
    private void requestWriteSettingsPermission(int option, int trackIndex) {
        permissionRequestCode = option;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev609878.app582424"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 matches requestWriteSettingsPermission. If the permission is now held,
        // the flow continues into the storage-permission check, which stores the same code and
        // index again.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    // finish whatever we were going to do before we had to ask for permission to write settings
                    setAsSoundWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                // workflow ends, nothing more to do
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private String getSoundTypeName(int option) {
        switch (option) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + option);
        }
    }

    /**
     * Reports a phone radio unless TelephonyManager says PHONE_TYPE_NONE. When the manager is
     * unavailable it answers true.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager mgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (mgr != null) {
            if (TelephonyManager.PHONE_TYPE_NONE == mgr.getPhoneType()) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    private static boolean isExternalStorageMounted() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return true;
        }
        return false;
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
     * Row-tap callback from the adapter. Negative positions are ignored, and any other position is
     * played through playTrack.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        analyticsEventName();
        getString(R.string.Audio623111_activity_title);
    }

    /**
     * Moves this playlist's current index. Then, only if the adapter has an item at that index and
     * a service is bound, it gives the service this playlist and sends a PLAY intent for the index
     * with auto-resume off. trackTitle is nulled so the view is looked up again. When the player
     * isn't bound, the same intent is used to bind, and playerConnection refreshes the screen on
     * connect.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem clickedItem = adapter != null ? adapter.getItem(index) : null;
        if (clickedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX", index);
            startService(intent);
            this.trackTitle = null;
            // if service is not bound, request that the service be bound now
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Resolution order is saved preference, then this playlist, then the service, then SEQUENTIAL.
     * readSavedShuffleMode returns the SEQUENTIAL default whenever a preferences object exists, so
     * the later fallbacks are reached only if getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = readSavedShuffleMode();
        if (result == null) {
            // no saved value, try current playlist
            if (this.playlist != null) {
                result = playlist.shuffleMode;
            } else {
                // no current playlist, try service
                if (audioService != null) {
                    result = audioService.getShuffleMode();
                } else {
                    result = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return result;
    }

    /**
     * Worked case: a stored "ONE_TRACK" gives ONE_TRACK, and nothing stored gives OFF. A stored
     * string naming no RepeatMode makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(
                    prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name())
                    );
        }
        return result;
    }

    /**
     * Same pattern as readSavedRepeatMode under PLAYLIST_MODE, defaulting to SEQUENTIAL; an
     * unknown stored name throws IllegalArgumentException.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(
                    prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())
                    );
        }
        return result;
    }

    /**
     * Same order as getShuffleMode, ending in OFF. Because readSavedRepeatMode returns OFF
     * whenever a preferences object exists, the playlist and service are consulted only if
     * getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = readSavedRepeatMode();
        if (result == null) {
            // no saved value, try current playlist
            if (this.playlist != null) {
                result = playlist.repeatMode;
            } else {
                // no current playlist, try service
                if (audioService != null) {
                    result = audioService.getRepeatMode();
                } else {
                    // use default value
                    result = Playlist.RepeatMode.OFF;
                }
            }
        }
        return result;
    }

    /**
     * Reads "listIndex" from the activity-private preferences from getPreferences, not the
     * PREFS_NAME file, and scrolls there. It uses 0 when nothing is saved.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Runs on every pause and before a refresh, so the list can return to its first fully visible
     * row. It also records this playlist's player-state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION means no row is completely visible; position 0 is saved instead.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        prefsEditor.putString(PLAYER_STATE, playlist.playerState.name());
                        prefsEditor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * The group id selects the action and the item id carries the list position.
     * onContextItemSelected decodes them the same way, so the group numbers here must match its
     * switch: 6 is info, 1 to 3 set sounds, 4 is share, 11 to 13 and 19 download, cancel and delete.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    // no track at the specified position
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // Ringtone is offered only when the device has a phone radio, the same condition
                // setAsSound checks before accepting a ringtone.
                if (ringtoneEnabled && hasTelephony()) {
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
                // The four download actions appear only for downloadable items; the handlers for
                // 11 and 12 also refuse live streams.
                if (item != null && item.isDownloadable()) {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                }
            }
        }
    }

    /**
     * Decodes the row position from the item id and the action from the group id, as set in
     * onCreateItemContextMenu. An id of -1 and any unknown group go to the base class, and each
     * handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 6: {
                    // track info
                    if (playlist != null) {
                        final AudioItem clickedItem = playlist.getItem(index);
                        if (clickedItem != null) {
                            // The item is parked in pendingItem and the progress dialog is shown.
                            // onPrepareDialog for that dialog is where the info fetch starts.
                            pendingItem = clickedItem;
                            showDialog(DIALOG_GETTING_PROGRESS);
                        }
                    }
                }break;
                case 1: {
                    if (ringtoneEnabled) {
                        // Without the write-settings permission, the user is first sent to the
                        // system screen; onActivityResult then resumes into the storage-permission
                        // check. Groups 2 and 3 follow the same path.
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(permissionRequestRingtone, index);
                        } else {
                            requestWriteSettingsPermission(permissionRequestRingtone, index);
                        }
                    }
                }break;
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(permissionRequestNotification, index);
                        } else {
                            requestWriteSettingsPermission(permissionRequestNotification, index);
                        }
                    }
                }break;
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(permissionRequestAlarm, index);
                        } else {
                            requestWriteSettingsPermission(permissionRequestAlarm, index);
                        }
                    }
                }break;
                case 4: {
                    // share
                    if (shareEnabled) {
                        int errorId = 0;
                        String shareText = null;
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem playItem = playlist.getItem(index);
                            if (playItem != null) {
                                // The share text comes from describeItem. When it is empty, the
                                // fallback is the title from MenuActionHandler wrapped in
                                // listening_to.
                                shareText = describeItem(playItem);
                                if (shareText.length() == 0) {
                                    shareText = MenuActionHandler.getTitle(this, pendingTheme);
                                    shareText = getString(R.string.listening_to, shareText);
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                errorId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            errorId = R.string.error_no_playlist;
                        }
                        if (errorId != 0) {
                            Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                }break;
                // Download-and-play builds a PLAY intent for this row carrying the playlist id,
                // the manager's action prefix, the title, and a PendingIntent that loads
                // PLAYLIST_FILENAME. It wraps that intent in a PendingIntent for the cache service
                // with autoplay requested. When the cache service is bound it is called directly;
                // otherwise a DOWNLOAD intent carries the same PendingIntent.
                case 11: {
                    // download, then play
                    if (this.playlist != null) {
                        AudioItem playItem = playlist.getItem(index);
                        if (playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream()) {
                            // PendingIntent matching ignores extras, so distinct request codes
                            // from IdGenerator keep each new autoplay or load intent from being
                            // folded into an earlier one with the same action and component.
                            final int seekRequestCode = IdGenerator.next();
                            final Playlist currentPlaylist = this.playlist;
                            String title = playItem.title;
                            Intent autoPlayIntent = new Intent("com.mivorio.dev609878.app582424.audio.action.PLAY", null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX", index);
                            autoPlayIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                autoPlayIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            autoPlayIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_MANAGER_PREFIX", Audio623111_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                autoPlayIntent.putExtra("com.mivorio.dev609878.app582424.extra.TITLE", title);
                            }
                            final Intent loadIntent = Audio623111_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            autoPlayIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            final PendingIntent pendingSeekIntent = PendingIntent.getService(this, seekRequestCode, autoPlayIntent, 0);
                            if (pendingSeekIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(playItem.uri, false, true, pendingSeekIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev609878.app582424.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", playItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY_INTENT", pendingSeekIntent);
                                    startService(downloadIntent);
                                }
                                analyticsEventName();
                                getString(R.string.Audio623111_activity_title);
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }break;
                case 12: {
                    // download
                    if (this.playlist != null) {
                        AudioItem playItem = playlist.getItem(index);
                        if (playItem != null) {
                            // only download if item is a stream and is not a live stream
                            boolean valid = playItem.isDownloadable()
                                    && !playItem.type.isLiveStream();
                            if (valid) {
                                // Without a bound cache service, the request goes out as a
                                // DOWNLOAD intent with autoplay off; with one bound, download is
                                // called directly.
                                if (audioCacheService == null) {
                                    Intent downloadIntent = new Intent("com.mivorio.dev609878.app582424.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", playItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                } else {
                                    audioCacheService.download(playItem.uri);
                                }
                            }
                        }
                    }
                }break;
                case 13: {
                    // cancel download
                    if (this.playlist != null) {
                        // Cancelling needs the bound cache service; with none bound, this
                        // selection does nothing.
                        if (audioCacheService != null) {
                            AudioItem playItem = playlist.getItem(index);
                            if (playItem != null) {
                                audioCacheService.cancelDownload(playItem.uri);
                            }
                        }
                    }
                }break;
                // Groups 14 and 15 both play the row through playTrack.
                case 14:
                case 15: {
                    playTrack(index);
                    analyticsEventName();
                    getString(R.string.Audio623111_activity_title);
                }break;
                // Pause and stop act only when the service is playing this activity's playlist and
                // the selected row is its current track; otherwise they would act on another screen's
                // playback.
                case 16: {
                    // pause, only if the selected playlist matches the playlist of audio service
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index) // and item at position is the current track
                            ) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }break;
                case 17: {
                    // stop, only if the selected playlist matches the playlist of audio service
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index) // and item at position is the current track
                            ) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }break;
                // The stored progress for the row is reset whenever the cache service is bound.
                // The service is also told to seek to 0 only when this row is its current track, and
                // the list is refreshed only if something changed.
                case 18: {
                    // reset playback position
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index) // and item at position is the current track
                                ) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }break;
                case 19: {
                    // delete downloaded file
                    if (this.playlist != null) {
                        AudioItem playItem = playlist.getItem(index);
                        if (playItem != null) {
                            if (audioCacheService == null) {
                                // Deleting falls back to a DELETE intent for the cache service
                                // when it isn't bound.
                                Intent deleteIntent = new Intent("com.mivorio.dev609878.app582424.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", playItem.uri);
                                startService(deleteIntent);
                            } else {
                                audioCacheService.deleteCachedFile(playItem.uri);
                            }
                        }
                    }
                }break;
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The PREFS_NAME preferences, holding the repeat and shuffle modes. They are separate from the
     * getPreferences file used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * For expandable playlists, acts on the status the playlist manager last recorded. EXPANDED
     * starts a new expansion, and SAVED starts a load that accepts a file up to 86400000 ms (one
     * day) old. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onRestart();
            // check if there is a pending expand or load request, and if so, handle it
            PlaylistStatus status = Audio623111_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reuses one Toast object, so rapid mode changes replace the text instead of queueing new
     * toasts. Null or empty text shows nothing.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * The playlist reaches the manager through its static setCurrentPlaylist, not through the
     * intent, so it must be set before startService; the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.mivorio.dev609878.app582424.Audio623111.PlaylistManager.action.SAVE", null, this, Audio623111_PlaylistManager.class);
        i.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio623111_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * maxAge is in milliseconds; onCreate passes 86400000 normally and 0 while track info was
     * showing or loading. The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver, and the second of these triggers an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent i = new Intent("com.mivorio.dev609878.app582424.Audio623111.PlaylistManager.action.LOAD", null, this, Audio623111_PlaylistManager.class);
        i.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        i.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    }

    /**
     * Builds a playlist with the shared id, the current modes and this owner class, and stores it
     * as the manager's current playlist. The intent carries the four track resource arrays and
     * asks the manager to save after expanding. The refresh animation runs until
     * PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.mivorio.dev609878.app582424.Audio623111.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio623111_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = playlistKey;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        // This owner class matches the one given to the resource-built playlist in onCreate.
        expander.ownerClassName = getClass().getName();
        Audio623111_PlaylistManager.setCurrentPlaylist(expander.build());
        i.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILES_RES_ID", R.array.Audio623111_track_files);
        i.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio623111_track_titles);
        i.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio623111_track_descriptions);
        i.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio623111_track_types);
        i.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        i.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        this.startRefreshAnimation();
    }

    // hands a newly loaded playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Worked case: the service holds the same playlist at index 4 and isn't identical to this
        // activity's. If the service's item 4 is still its current item, index 4 is applied to the
        // new list. Otherwise the current item is searched by item, then by URI, and applied only
        // if found. A service playing a different playlist returns early untouched. An identical
        // list only gets the player state copied.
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
                newPlaylist.playerState = audioService.getState();
            }
            // The new list is given to the service even when the service had no playlist before.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED both adopt the manager's current
     * playlist, reapply this screen's repeat and shuffle modes, sync it to the service and redraw.
     * LOADED also resaves and refreshes the controls, while EXPANDED ends the refresh animation.
     * NOT_LOADED falls back to expanding, and an ERROR whose status is ERROR_EXPANDING stops the
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev609878.app582424.Audio623111.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Matching is judged against the old playlist before it is replaced. A null
                // service counts as not matching, while a service with no playlist counts as
                // matching.
                boolean serviceHasMatchingPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    serviceHasMatchingPlaylist = false;
                }
                // keep local copies of repeat/shuffle modes after reloading playlist
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio623111_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // resave playlist with adjusted repeat and shuffle modes
                    savePlaylist();
                    if (serviceHasMatchingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateNowPlaying();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev609878.app582424.Audio623111.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev609878.app582424.Audio623111.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceHasMatchingPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    serviceHasMatchingPlaylist = false;
                }
                // keep local copies of repeat/shuffle modes after reloading playlist
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio623111_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (serviceHasMatchingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev609878.app582424.Audio623111.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev609878.app582424.Audio623111.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a status name it
                    // doesn't define.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                        }break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Each cache broadcast starts a new CacheSyncTask. The running one is cancelled first, and a
     * cancelled task skips its redraw, so only the newest pass updates the list.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio623111.this;
            cacheTask.execute();
        }
    }

    private static String analyticsEventName() {return "Audio".toLowerCase() + "_event";}

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then restores the scroll
     * position. With a service and a playlist, it may auto-play autoPlayIndex, or track 0 when
     * pendingRefresh is set, but only if the service is stopped or is paused on another playlist.
     * autoPlayIndex is cleared either way, and pendingRefresh only when one of those two branches
     * ran.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio623111);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // auto-play after showing the list
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                final boolean serviceHasMatchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceHasMatchingPlaylist)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (pendingRefresh) {
                // only auto-play first item after refresh
                final boolean serviceHasMatchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceHasMatchingPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            pendingRefresh = false;
        }
    }

    /**
     * Track info dialog state. showingTrackInfo says whether the result dialog is up, and the
     * trackInfo strings and scroll offset are what onPrepareDialog draws and what survives
     * recreation. pendingItem is the item being fetched, and infoTask is its running task.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_PROGRESS = 3;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingItem;
    TrackInfoTask infoTask;

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The list position is saved on every pause, so restoreListPosition can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * URI compared against a live stream's URI in onPrepareDialog. When they are equal, the stream
     * isn't contacted and empty metadata is shown. It is kept across recreation.
     */
    volatile String lastBadHtml;

    /**
     * True only for non-null text that differs from lastBadHtml. Worked case: with lastBadHtml
     * null, "x" gives true; null input always gives false.
     */
    private boolean differsFromLastBadHtml(String htmlText) {
        boolean result = false;
        if (htmlText != null) {
            if (!htmlText.equals(lastBadHtml)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * DIALOG_TRACK_INFO inflates the info layout and keeps it in trackInfoView for
     * onPrepareDialog; closing it with OK or cancel clears showingTrackInfo.
     * DIALOG_GETTING_PROGRESS is an indeterminate spinner. When a task is running, cancelling the
     * spinner aborts that task, forgets the item, and removes the dialog, so the next showDialog
     * builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:{
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            }break;
            case DIALOG_GETTING_PROGRESS:{
                ProgressDialog p = new ProgressDialog(this);
                dialog = p;
                p.setMessage(getString(R.string.getting_track_info));
                p.setIndeterminate(true);
                p.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_PROGRESS);
                        }
                    }
                });
            }break;
            default:{
                dialog = super.onCreateDialog(id);
            }break;
        }
        return dialog;
    }

    /**
     * For the info dialog, fills each field. The title falls back to track_has_no_title. Artist,
     * album, year, metadata and description each show their heading, divider and text only when
     * non-empty, and all three are hidden otherwise. The description restores the saved scroll
     * offset after layout through post.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                String titleText = "";
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText = trackInfoTitle;
                    } else {
                        titleText = getString(R.string.track_has_no_title);
                    }
                    titleView.setText(titleText);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                String trackInfoText = null;
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {heading.setVisibility(View.VISIBLE);}
                    if (line != null) {line.setVisibility(View.VISIBLE);}
                    if (tv != null) {
                        trackInfoText = trackInfoArtist;
                        tv.setText(trackInfoText);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {heading.setVisibility(View.GONE);}
                    if (line != null) {line.setVisibility(View.GONE);}
                    if (tv != null) {tv.setVisibility(View.GONE);}
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {heading.setVisibility(View.VISIBLE);}
                    if (line != null) {line.setVisibility(View.VISIBLE);}
                    if (tv != null) {
                        trackInfoText = trackInfoAlbum;
                        tv.setText(trackInfoText);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {heading.setVisibility(View.GONE);}
                    if (line != null) {line.setVisibility(View.GONE);}
                    if (tv != null) {tv.setVisibility(View.GONE);}
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {heading.setVisibility(View.VISIBLE);}
                    if (line != null) {line.setVisibility(View.VISIBLE);}
                    if (tv != null) {
                        trackInfoText = trackInfoYear;
                        tv.setText(trackInfoText);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {heading.setVisibility(View.GONE);}
                    if (line != null) {line.setVisibility(View.GONE);}
                    if (tv != null) {tv.setVisibility(View.GONE);}
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {heading.setVisibility(View.VISIBLE);}
                    if (line != null) {line.setVisibility(View.VISIBLE);}
                    if (tv != null) {
                        trackInfoText = trackInfoShoutcast;
                        tv.setText(trackInfoText);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {heading.setVisibility(View.GONE);}
                    if (line != null) {line.setVisibility(View.GONE);}
                    if (tv != null) {tv.setVisibility(View.GONE);}
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {heading.setVisibility(View.VISIBLE);}
                    if (line != null) {line.setVisibility(View.VISIBLE);}
                    if (tv != null) {
                        trackInfoText = trackInfoDescription;
                        tv.setText(trackInfoText);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {sv.post(new Runnable() {
                            @Override
                            public void run() {
                                sv.scrollTo(0, trackInfoScrollY);
                            }
                        });}
                    }
                } else {
                    if (heading != null) {heading.setVisibility(View.GONE);}
                    if (line != null) {line.setVisibility(View.GONE);}
                    if (tv != null) {tv.setVisibility(View.GONE);}
                }
            }
        } else if (id == DIALOG_GETTING_PROGRESS) {
            // Live streams use ShoutcastInfoTask unless their URI equals lastBadHtml, in which
            // case empty metadata is shown without contacting the stream. Assets use AssetInfoTask
            // on a descriptor opened relative to the playlist folder, and other items use
            // StreamInfoTask. A null pendingItem means the fetch was abandoned, so an error
            // runnable is posted.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    final boolean htmlBlocked = !differsFromLastBadHtml(item.uri);
                    if (htmlBlocked) {
                        // source is no good, show result immediately without attempting to access radio stream
                        showTrackInfo(item, ShoutcastInfo.empty());
                    } else {
                        // start task to get info from stream
                        pendingItem = item;
                        ShoutcastInfoTask task = new ShoutcastInfoTask(new Audio623111ShoutcastLoadListener(this, item));
                        infoTask = task;
                        task.execute(new String[] {item.uri});
                    }
                } else {
                    pendingItem = item;
                    TrackInfoListener callback = new Audio623111TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        infoTask = task;
                        try {
                            String path = item.uri;
                            String parentFolder = playlist != null ? playlist.folder : null;
                            // Worked case: folder "audio" and uri "a.mp3" give the path
                            // "audio/a.mp3". A null or empty folder leaves the uri as it is.
                            if (parentFolder != null && !"".equals(parentFolder)) {
                                path = parentFolder + "/" + path;
                            }
                            // AssetManager.openFd throws for compressed assets as well as missing
                            // ones. Either way the catch clears the fetch and shows the item's own
                            // text.
                            AssetFileDescriptor fd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[] {fd});
                        } catch (IOException e) {
                            // not a valid asset
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            // The dialog swap is posted rather than done here, because this code is
                            // still inside the dialog's prepare step.
                            if (handler != null) {
                                handler.post(new Audio623111ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // start task to get info from stream
                        StreamInfoTask task = new StreamInfoTask(callback);
                        infoTask = task;
                        task.execute(new String[] {item.uri});
                    }
                }
            } else {
                // no longer getting info (user has cancelled, etc.) so we're done
                if (handler != null) {
                    handler.post(new Audio623111TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Clears the fetch state at once, then on the UI thread removes the progress dialog and shows
     * the result dialog. Shoutcast data that isn't the ShoutcastInfo.empty() object appends the
     * stream's song title to the item title after a blank line and builds a five-line status
     * block. Artist, album and year are always blank here.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_GETTING_PROGRESS);
                String title = "";
                String shoutcast = "";
                String lineSeparator = System.getProperty("line.separator");
                if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                    if (shoutcastInfo.getSongTitle().length() > 0) {
                        title = item.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
                    } else {
                        title = item.title;
                    }
                    // A nonzero status shows as online and zero as offline; the listener counts
                    // and bitrate are formatted by the string resources.
                    int onlineResId = shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                    shoutcast += getString(onlineResId) + lineSeparator +
                            getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSeparator +
                            getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineSeparator +
                            getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineSeparator +
                            getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                } else {
                    title = item.title;
                }
                trackInfoTitle = title;
                trackInfoShoutcast = shoutcast;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                differsFromLastBadHtml(item.uri);
            }
        });}
    }

    /**
     * The scroll offset is read from the live view only while the info dialog is showing;
     * otherwise the last stored value is kept. pendingItem is saved as a Parcelable so onCreate
     * can tell that a fetch was in progress.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Cancels a running info fetch and drops the item and service references; unbinding has
     * already happened in onStop.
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
     * Order matters here. broadcastManager must exist before onStart registers receivers, and the
     * controls stub is inflated before the buttons are looked up. Saved state restores the dialog,
     * menu and title fields. The playlist is then loaded through the manager when expandable, or
     * built from the four resource arrays. If the manager is already loading or expanding, only
     * the flags and animation are set, and the result arrives through PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio623111_activity_title);
        ViewStub content = (ViewStub)findViewById(R.id.music_controls);
        if (content != null) {
            content.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated root keeps the id from its own layout rather than
            // taking one from the stub.
            content.setInflatedId(View.NO_ID);
            View actualContent = content.inflate();
            if (actualContent == null) {
                content.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {playButton = (ImageButton) findViewById(R.id.play);}
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {pauseButton = (ImageButton) findViewById(R.id.pause);}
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

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            // gettingTrackInfo starts from the showing flag and becomes true when a fetch item was
            // saved. Either one makes loadPlaylist use a max age of 0.
            gettingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        } else {
            gettingTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // The auto-play request is read only on a fresh start, so recreating the activity
            // doesn't replay the track.
            autoPlayIndex = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingRefresh = false;
        // only try to load or expand playlist if service is not already involved in so doing
        if (!Audio623111_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio623111_track_types, R.array.Audio623111_track_files);
            if (playlistExpandable) {
                // refresh options menu to enable button
                refreshNeeded = true;
                // Worked case: a fresh launch passes 86400000; a recreation while the info dialog
                // was open passes 0.
                loadPlaylist((!showingTrackInfo && !gettingTrackInfo)
                        ? 86400000L
                        : 0L
                );
            } else {
                // build the playlist from resources using the saved shuffle/repeat modes
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = playlistKey;
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(
                        this,
                        R.array.Audio623111_track_files,
                        R.array.Audio623111_track_titles,
                        R.array.Audio623111_track_descriptions,
                        R.array.Audio623111_track_types
                );
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                // refresh the view with the new playlist
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio623111_track_types, R.array.Audio623111_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio623111_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            rotation = d.getRotation();
        }
        // Passing -1 makes applyThemeColor derive the tint from the toolbar theme.
        this.applyThemeColor(-1);
    }

    /**
     * Keeps share only when shareMenuEnabled, and keeps refresh only when refreshNeeded, capturing
     * it in refreshItem and replaying a deferred animation. Otherwise refreshItem is null, so
     * later animation calls only set the flag. The base class's createOptionsMenu decides the
     * return value.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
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
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Applies the mode to this playlist and the service's, shuffling this one when SHUFFLE is
     * chosen. The service's list is reshuffled only when there is no local playlist or its order
     * differs from this one's. The mode is saved under PLAYLIST_MODE for use when no service is
     * active.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String infoText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        final Playlist servicePlaylist = this.audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // only override this object's random ordering if service's playlist is different
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        // save value for future use when service is not active
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PLAYLIST_MODE, shuffleMode.name());
                prefsEditor.commit();
            }
        }
        if (infoText != null && infoText.length() > 0) {
            showToast(infoText);
        }
    }

    /**
     * Checks the submenu items that match the current modes each time the menu is shown. Any
     * repeat mode other than ONE_TRACK or ALL_TRACKS checks the "off" item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemResId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(itemResId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // select the desired mode
                Playlist.RepeatMode mode = getRepeatMode();
                int itemResId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:{
                        itemResId = R.id.repeat_mode_single;
                    }break;
                    case ALL_TRACKS:{
                        itemResId = R.id.repeat_mode_all;
                    }break;
                    default:
                        break;
                }
                menuItem = subMenu.findItem(itemResId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The shuffle items don't set handled, so they also reach the base class, and the repeat items
     * count as handled only with a playlist. Share text comes from the service's now-playing title
     * and URL when it is prepared, else from describeItem on the current item, else from the
     * activity title.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:{
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }break;
            case R.id.stop:{
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
                handled = true;
            }break;
            case R.id.shuffle_mode_on:{
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }break;
            case R.id.shuffle_mode_off:{
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }break;
            case R.id.repeat_mode_off:{
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }break;
            case R.id.repeat_mode_all:{
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }break;
            case R.id.repeat_mode_single:{
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }break;
            case R.id.share:{
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    final String titleText = audioService.getNowPlayingText();
                    if (titleText != null && titleText.length() > 0
                            && !titleText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, titleText);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = MenuActionHandler.getTitle(this, pendingTheme);
                    shareText = getString(R.string.listening_to, shareText);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
            }break;
            // The scroll position is saved first, so the rebuilt list can return to it.
            case R.id.refresh:{
                // request a playlist expansion
                saveListPosition();
                expandPlaylist();
                analyticsEventName();
                getString(R.string.Audio623111_activity_title);
                handled = true;
            }break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Formats "title (artist, album, year)", skipping missing parts, and adds the URI for URL
     * items; with no title it uses the bare URI. The result is wrapped in listening_to. Worked
     * case: title "Song", album "Live", no artist or year, not a URL, gives "Song (Live)" inside
     * listening_to.
     */
    private String describeItem(AudioItem item) {
        String shareText = "";
        if (item != null) {
            String safeName = item.title;
            if (safeName != null && safeName.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean artistSpecified = artist != null && artist.length() > 0;
                boolean albumNameSpecified = album != null && album.length() > 0;
                boolean yearSpecified = year != null && year.length() > 0;
                if (artistSpecified || albumNameSpecified || yearSpecified) {
                    safeName += " (";
                    if (artistSpecified) {
                        safeName += artist;
                        if (albumNameSpecified) {
                            safeName += ", " + album;
                        }
                        if (yearSpecified) {
                            safeName += ", " + year;
                        }
                    } else if (albumNameSpecified) {
                        safeName += album;
                        if (yearSpecified) {
                            safeName += ", " + year;
                        }
                    } else if (yearSpecified) {
                        safeName += year;
                    }
                    safeName += ")";
                }
                if (item.isUrl()) {
                    if (safeName.length() > 0) {
                        safeName += " ";
                    }
                    safeName += item.uri;
                }
                shareText = safeName;
            } else {
                // if no title is available, use the URL instead
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    shareText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, shareText);
    }

    /**
     * Theme value passed to MenuActionHandler.getTitle; it starts at -1.
     */
    int pendingTheme = -1;

    /**
     * A background of -1 leaves the controls background unchanged. The foreground color goes to
     * applyThemeColor, where -1 again means derive it from the theme.
     */
    @Override
    protected final void applyColors(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.bgColor = backgroundColor;
            LinearLayout controlsView = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(this.bgColor);
            }
        }
        applyThemeColor(foregroundColor);
    }

    private void applyThemeColor(int color) {
        // -1 means derive the tint from the toolbar theme
        if (color == -1) {
            final int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                tintColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, styleId));
            }
        } else {
            tintColor = color;
        }
        // The alternate tint blends the toolbar theme color with the main tint and marks
        // indicators in their off state. Without a toolbar theme it equals tintColor.
        tintColorAlt = tintColor;
        final int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            tintColorAlt = ThemeUtils.blendColors(ThemeUtils.getThemeColor(this, styleId), tintColor);
        }
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(tintColor);
        }
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(tintColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(tintColorAlt, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(tintColorAlt, PorterDuff.Mode.SRC_IN);
        }
        TextView time_total = (TextView)findViewById(R.id.time_total);
        if (time_total != null) {
            time_total.setTextColor(tintColor);
        }
    }

    /**
     * statusText records every title, even when the view isn't found. It is what gets saved across
     * recreation and what the receivers compare against "no track".
     */
    private void setTrackTitle(String newTitle) {
        statusText = newTitle;
        if (trackTitle == null) {trackTitle = (TextView)findViewById(R.id.track_title);}
        if (trackTitle != null) {
            trackTitle.setText(newTitle);
        }
    }

    /**
     * Exactly one of play and pause is made visible when both views exist. Pause shows only when
     * playing is requested and the service plays this playlist.
     */
    private void setPlayButtonsVisible(boolean playing) {
        if (playing && !isPlayingCurrentPlaylist()) {
            playing = false;
        }
        if (playButton == null) {playButton = (ImageButton)findViewById(R.id.play);}
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {pauseButton = (ImageButton)findViewById(R.id.pause);}
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * setTimeCurrent and setTimeTotal look up their views once and keep them; onStop doesn't clear
     * these two fields.
     */
    private void setTimeCurrent(String newText) {
        if (timeCurrent == null) {timeCurrent = (TextView)findViewById(R.id.time_current);}
        if (timeCurrent != null) {
            timeCurrent.setText(newText);
        }
    }

    private void setTimeTotal(String newText) {
        if (timeTotal == null) {timeTotal = (TextView)findViewById(R.id.time_total);}
        if (timeTotal != null) {
            timeTotal.setText(newText);
        }
    }

}
