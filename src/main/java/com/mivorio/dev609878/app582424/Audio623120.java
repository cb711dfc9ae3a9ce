/*
 * Runs a playlist screen for audio tracks: it builds or loads a Playlist, shows it in a
 * RecyclerView, and drives playback through a bound AudioService while a bound AudioCacheService
 * tracks downloaded files. onCreate either builds the playlist directly from resource arrays or
 * asks Audio623120_PlaylistManager to load or expand it; the manager answers with local
 * broadcasts, and PlaylistManagerReceiver picks up the result from the manager's static
 * last-playlist slot. onStart binds both services and registers the receivers, and onStop saves,
 * unbinds and unregisters, so service references and receivers are only live between those two
 * calls. When the service already holds the same playlist, its instance replaces the local one, so
 * both share one current index and order. Shuffle and repeat modes persist in SharedPreferences,
 * and the per-track context menu leads to ringtone setting through a permission chain, sharing, a
 * track-info dialog and cache downloads.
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
import android.content.res.AssetManager;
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

import com.mivorio.dev609878.app582424.AudioService.PlaybackState;
import com.mivorio.dev609878.app582424.Playlist.AdvanceReason;
import com.mivorio.dev609878.app582424.Playlist.ExpandMode;
import com.mivorio.dev609878.app582424.Playlist.RepeatMode;
import com.mivorio.dev609878.app582424.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio623120 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.PlaylistAdapterCallback, PlaylistAdapter.ContextMenuListener {
  private static boolean initialized = true;
  /**
   * Static, so one gate is shared by every instance of this screen; shouldShowAds asks it with the
   * key "none".
   */
  private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();
  
  /**
   * Root of the track-info dialog (dialog 2), inflated in onCreateDialog; onPrepareDialog fills it
   * and onSaveInstanceState reads its scroll offset from it.
   */
  private View trackInfoView;
  /**
   * Vertical scroll offset of the track-info dialog; saved across recreation and reapplied by a
   * posted scrollTo once the description text is set.
   */
  int trackInfoScrollY;
  /**
   * These six strings are the track-info dialog's content, filled by showTrackInfo or the metadata
   * listener; onPrepareDialog hides any section whose string is null or empty.
   */
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  /**
   * Item whose info is being fetched; non-null means a lookup is pending, and it is saved as a
   * parcelable so onCreate can treat the lookup as still pending after recreation.
   */
  AudioItem trackInfoItem;
  /**
   * Running lookup task; cancelled when the progress dialog is cancelled or the activity is
   * destroyed.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Compared against an item's URI by isNewHtml; a live-stream lookup starts only when the URI
   * differs from this value. Volatile because lookups finish on other threads.
   */
  volatile String lastBadHtml;
  private int layoutColor;
  /**
   * True when Playlist.isExpandable reports that the resource arrays must be expanded; then the
   * playlist comes from the manager service, is saved in onStop and reloaded or re-expanded in
   * onRestart.
   */
  private boolean playlistExpandable;
  /**
   * Last text passed to setTrackTitle; comparing it with the no_track string decides whether newer
   * now-playing text may overwrite the title. Saved across recreation.
   */
  private String statusText;
  
  /**
   * When true, the first track is played as soon as both a playlist and the service are available;
   * cleared once that happens.
   */
  private boolean expandPending;
  /**
   * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
   */
  private boolean retaining;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshItem;
  /**
   * Records that the refresh spinner was asked for before the options menu existed;
   * onCreateOptionsMenu starts it once refreshItem is found.
   */
  private boolean refreshProgressPending;
  /**
   * Whether the refresh item stays in the options menu; true only for expandable playlists.
   */
  private boolean needRefresh;
  /**
   * True while the track-info dialog is meant to be visible; onPrepareDialog fills the dialog only
   * when it is set.
   */
  boolean showingTrackInfo;
  /**
   * The playlist shown by this screen; may be swapped for the service's own instance, so code must
   * not assume it is the object created here.
   */
  private Playlist playlist;
  private PendingTask pendingTask;
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  /**
   * The four receivers are non-null only while registered, from onStart to onStop; the null checks
   * in onStart keep each from being registered twice.
   */
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  /**
   * True between cacheConnection's connect callback and onStop or a disconnect.
   */
  private boolean cacheBound;
  private AudioCacheServiceReceiver cacheServiceReceiver;
  private AudioCacheService cacheService;
  /**
   * At most one cache reconciliation runs at a time: each cache broadcast cancels the previous
   * task before starting a new one.
   */
  private PlaylistCacheTask cacheTask;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView trackTitleView;
  /**
   * Stays -1 here; passed to MenuActionHandler.getTitle when no share text could be built from a
   * track.
   */
  int nowPlayingIndex = -1;
  /**
   * Sound type (1 ringtone, 2 notification, 3 alarm, matching the context-menu group ids and the
   * permission request codes) and track index waiting on a permission; -1 means nothing is
   * pending.
   */
  private int pendingType = -1;
  private int pendingItemId = -1;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast is reused so a new message replaces the one on screen instead of queueing behind it.
   */
  private Toast toast = null;
  /**
   * Both colours are replaced by applyThemeColor during onCreate; activeColor marks enabled
   * indicators, inactiveColor disabled ones.
   */
  private int activeColor = 0xdfffffff;
  private int inactiveColor = 0xdfffffff;
  
  private boolean serviceBound = false;
  /**
   * Set when a bind has been requested but not yet reported; stops onStart and playTrackAt from
   * binding a second time. Both flags are reset in onStop.
   */
  private boolean bindPending = false;
  /**
   * These flags decide which entries onCreateItemContextMenu adds and whether
   * onContextItemSelected acts on them.
   */
  private boolean ringtoneAllowed = true; 
  private boolean notificationAllowed = true; 
  private boolean alarmAllowed = true; 
  private boolean shareAllowed = true;
  private boolean showShare = true;
  /**
   * Visibility the current-time label takes on the next blink tick; flipped on each tick.
   */
  private boolean blinkOn = false;
  /**
   * Created with the activity on the main thread, so results posted through it from lookup
   * callbacks run on the main thread.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation read once in onCreate.
   */
  private int rotation = -1;
  /**
   * Track index taken from the launching intent's "AutoPlayTrack" extra on a fresh start; played
   * once both the service and playlist exist, then reset to -1 so it plays only once.
   */
  private int autoPlayTrack = -1;
  
  /**
   * Wires the activity to AudioService: on connect it refreshes the controls, reconciles which
   * playlist instance is used, and performs any pending auto-play.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The binder holds a reference to the running audio service.
      audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
      serviceBound = true;
      updateControls();
      // A paused session of this playlist is shown by blinking the current time.
      if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
        if (blinkTimer != null) {
          blinkTimer.start();
        }
      }
      Playlist servicePlaylist = null;
      if (playlist != null && audioService != null) {
        servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          // The service already plays this playlist, so its instance is adopted and the adapter
          // repointed; the rows then show the service's current index and shuffle order.
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
        }
        // An explicit auto-play index wins over expandPending; both are cleared so neither fires
        // again on a later reconnect.
        if (autoPlayTrack >= 0) {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          expandPending = false;
        }
        else if (expandPending) {
          playTrackAt(0);
          expandPending = false;
        }
      }
      // Icons are refreshed here because getShuffleMode and getRepeatMode can fall back to the
      // service once it is known.
      applyShuffleIcon(getShuffleMode());
      applyRepeatIcon(getRepeatMode());
    }
    
    @Override
    public void onServiceDisconnected(ComponentName className) {
      serviceBound = false;
    }
  };
  
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The binder holds a reference to the running cache service.
      cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
      cacheBound = true;
      // Selects the shared cache file "audio_cache.dat" and then merges this screen's
      // "Audio623120_cache.dat" into the cache service.
      cacheService.switchCache("audio_cache.dat");
      cacheService.mergeCache("Audio623120_cache.dat");
    }
    
    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      // pendingTask is dropped together with the cache service it belonged to.
      pendingTask = null;
    }
  };
  
  /**
   * Receives playback broadcasts from AudioService; every broadcast is ignored unless the service
   * is playing this screen's playlist, so playback started elsewhere does not move these controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      
      if (!isPlayingThisPlaylist())
        return;
      
      if ("com.mivorio.dev609878.app582424.broadcast.STATE_CHANGED".equals(action)) {
        PlaybackState state;
        
        String stateName = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.STATE");
        intent.getIntExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
        // valueOf throws if the extra is missing or names no PlaybackState.
        state = PlaybackState.valueOf(stateName);
        switch (state) {
          // A new track is about to start: show its now-playing text, the pause button and a
          // zeroed position.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            setPlayPauseVisible(true);
            showTimeAndStopBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
            
          case Stopped:
            // onStop clears seekBar, so it is looked up again before being reset.
            if (seekBar == null) {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            setPlayPauseVisible(false);
            showTimeAndStopBlink();
            // The title is blanked unless it already shows the no_track text.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
            
          case Playing:
            updateControls();
            setPlayPauseVisible(true);
            showTimeAndStopBlink();
            break;
            
          case Paused:
            // Pausing shows the play button and starts blinking the current time; Preparing,
            // Stopped and Playing stop the blink.
            setPlayPauseVisible(false);
            if (blinkTimer != null) {
              blinkTimer.start();
            }
            break;
            
          default:
            break;
        }
        // Rows show per-track play state, so every state change redraws the list.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev609878.app582424.broadcast.POSITION_CHANGED".equals(action)) {
        // The position extra is in the same units as seekBar's max (the service's duration) and is
        // also formatted for the time label.
        if (seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev609878.app582424.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      }
      else if ("com.mivorio.dev609878.app582424.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.NOW_PLAYING_TEXT");

        // An empty text becomes the no_track string; while stopped, a text that would replace a
        // real title is blanked instead, matching the Stopped handling above.
        if (text == null || text.length() == 0)
          text = getString(R.string.no_track);
        else if (audioService != null && audioService.getState() == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
          text = "";
        
        setTrackTitle(text);
      }
      else if ("com.mivorio.dev609878.app582424.broadcast.TRACK_CHANGED".equals(action)) {
        
      }
      else if ("com.mivorio.dev609878.app582424.broadcast.ERROR".equals(action)) {
        // A missing message leaves the current title untouched.
        String errorMessage = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.ERROR_MESSAGE");
        
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }
  
  /**
   * Any cache broadcast (status change, downloaded, deleted, error) restarts the reconciliation
   * task; owner is set before execute because doInBackground reads everything through it.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (cacheTask != null) {
        cacheTask.cancel(true);
      }
      cacheTask = new PlaylistCacheTask();
      cacheTask.owner = Audio623120.this;
      cacheTask.execute();
    }
  }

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
   * Handles replies from Audio623120_PlaylistManager; the new playlist itself is read from the
   * manager's static getLastPlaylist, not from the intent.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      
      if ("com.mivorio.dev609878.app582424.Audio623120.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist field is replaced: true when the service has no playlist or
        // holds the old version of this one, so it should be moved to the new instance.
        boolean playbackChanged = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        // Modes are read first and applied to the loaded playlist, so the user's stored choice
        // wins over whatever the loaded playlist carried.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist workingPlaylist = Audio623120_PlaylistManager.getLastPlaylist();
        
        if (workingPlaylist != null) {
          playlist = workingPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // applyAndSelect carries the service's current track over and hands the playlist to the
          // service; refreshTrackList then rebinds the adapter and may auto-play.
          applyAndSelect(playlist);
          refreshTrackList();
          applyShuffleIcon(getShuffleMode());
          applyRepeatIcon(getRepeatMode());
          // The loaded playlist is written back to the playlist file.
          savePlaylistToFile();
          if (playbackChanged) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          updateControls();
          if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
            if (blinkTimer != null) {
              blinkTimer.start();
            }
          }
        }
      }
      else if ("com.mivorio.dev609878.app582424.Audio623120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Nothing usable was loaded, so the playlist is rebuilt from the resource arrays.
        expandPlaylist();
      }
      else if ("com.mivorio.dev609878.app582424.Audio623120.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same steps as PLAYLIST_LOADED except there is no save (expandPlaylist asks the manager
        // to save after expanding) and the refresh spinner is stopped.
        boolean playbackChanged = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist workingPlaylist = Audio623120_PlaylistManager.getLastPlaylist();
        
        if (workingPlaylist != null) {
          playlist = workingPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          applyAndSelect(playlist);
          refreshTrackList();
          applyShuffleIcon(getShuffleMode());
          applyRepeatIcon(getRepeatMode());
          if (playbackChanged) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        stopRefreshProgress();
      }
      else if ("com.mivorio.dev609878.app582424.Audio623120.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        
      }
      else if ("com.mivorio.dev609878.app582424.Audio623120.PlaylistManager.broadcast.ERROR".equals(action)) {
        // valueOf throws if the status names no PlaylistStatus; only ERROR_EXPANDING stops the
        // spinner.
        String statusString = intent.getStringExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshProgress();
              break;
            default:
              break;
          }
        }
      }
    }
  }
  
  /**
   * Each tick flips the current-time label between visible and invisible; showTimeAndStopBlink
   * stops the timer and leaves the label visible.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkOn? View.VISIBLE: View.INVISIBLE);
        blinkOn = !blinkOn;
      }
    }
  });

  /**
   * Polls the service once a second while it reports playing, rescheduling itself through
   * seekBar.postDelayed; it stops on its own after pause or stop, or when the service reference is
   * gone.
   */
  private Runnable progressTicker = new Runnable() {
    @Override
    public void run() {
      if (audioService == null)
        return;
      
      if (seekBar != null) {
        int p = audioService.getCurrentPosition();
        
        // A position of -1 means the service has none to report, so the label shows 0:00.
        if (p != -1) {
          seekBar.setProgress(p);
          setCurrentTimeText(TimeFormatter.format(p));
        }
        else {
          seekBar.setProgress(p);
          setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressTicker, 1000);
        }
      }
    }
  };
  
  // Brings the cache states of the playlist's items in line with the files and the player.
  final class PlaylistCacheTask extends AsyncTask<Void,Void,Boolean> {
    /**
     * Must be set before execute; the task reads the activity's playlist and services through it
     * from its worker thread.
     */
    Audio623120 owner;
    
    @Override
    protected final Boolean doInBackground(Void... params) {
      final Audio623120 service = owner;
      final Playlist playlist = service.playlist;
      boolean changedPlaylist = false;
      
      if (playlist != null && service.cacheService != null) {
        String url;
        int track;
        int count;
        boolean isPlaying;
        boolean isCurrentTrack;
        boolean cacheEnabled;
        boolean fileExists;
        boolean autoDownload;
        AudioCacheService cacheService;
        AudioItem currentItem;
        AudioItem audioItem;
        CacheItem cacheItem;
        CacheItem.CacheState cacheState;
        
        // Policy flags are read once per run, so a change during the loop applies on the next run.
        cacheEnabled = CachePolicy.isCacheEnabled();
        autoDownload = CachePolicy.isDownloadAllowed();
        cacheService = service.cacheService;
        // With the audio service known, playback state is also written into the cache entries;
        // otherwise only file existence is reconciled.
        if (service.audioService != null) {
          // True when the service's playlist is this one, whether or not audio is currently
          // playing.
          isPlaying = playlist.isSamePlaylist(service.audioService.getPlaylist());
          // When another playlist plays, AudioItem.empty() is the comparison item, so the
          // current-track checks below compare against it.
          currentItem = (isPlaying)? service.audioService.getCurrentItem(): AudioItem.empty();
          count = playlist.size();
          // The loop checks isCancelled on every track so a newer task can take over quickly.
          for (track = 0; track < count && !isCancelled(); ++track) {
            audioItem = playlist.getItem(track);
            if (audioItem == null)
              continue;
            url = audioItem.uri;
            isCurrentTrack = audioItem.isSameAs(currentItem);
            if (cacheService.containsItem(url)) {
              cacheItem = cacheService.getItem(url);
              // A marked entry keeps its mark only while caching is enabled and its file exists;
              // e.g. with caching disabled every marked entry is unmarked.
              if (cacheItem.marked) {
                if (cacheEnabled) {
                  fileExists = cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                }
                else {
                  fileExists = false;
                }
                if (!fileExists) {
                  cacheService.setMarked(url, false);
                  changedPlaylist = true;
                }
              }
              else {
                cacheState = cacheItem.state;
                // A downloaded but unmarked entry is marked when its file is present, otherwise
                // reset to NONE; either way the list needs a redraw.
                if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                  if (cacheEnabled) {
                    fileExists = cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                  }
                  else {
                    fileExists = false;
                  }
                  if (fileExists) {
                    cacheService.setMarked(url, true);
                  }
                  else {
                    cacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }
                  changedPlaylist = true;
                }
              }
              // State is read again because the branch above may have changed it through the
              // service.
              cacheState = cacheItem.state;
              // Queued entries are downloaded only when auto-download is allowed and the item is
              // downloadable and not a live stream.
              if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                  service.cacheService.download(audioItem.uri);
                }
              }
              else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                if (!isPlaying || !isCurrentTrack) {
                  service.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                  changedPlaylist = true;
                }
              }
            }
            // The current track's entry mirrors the service: STREAMING or PLAYING while playing,
            // PAUSED while paused; in any other service state the entry is left as is and no
            // redraw is requested.
            if (isPlaying && isCurrentTrack) {
              if (service.audioService.isPlaying()) {
                if (service.audioService.isStreaming()) {
                  service.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                }
                else {
                  service.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                }
              }
              else if (service.audioService.isPaused()) {
                service.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
              }
              else {
                continue;
              }
              changedPlaylist = true;
            }
          }
        }
        else {
          count = playlist.size();
          for (track = 0; track < count && !isCancelled(); ++track) {
            audioItem = playlist.getItem(track);
            if (audioItem == null)
              continue;
            url = audioItem.uri;
            if (cacheService.containsItem(url)) {
              cacheItem = cacheService.getItem(url);
              if (cacheItem.marked) {
                if (cacheEnabled) {
                  fileExists = cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                }
                else {
                  fileExists = false;
                }
                if (!fileExists) {
                  cacheService.setMarked(url, false);
                  changedPlaylist = true;
                }
              }
              else {
                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (cacheEnabled) {
                    fileExists = cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                  }
                  else {
                    fileExists = false;
                  }
                  if (fileExists) {
                    cacheService.setMarked(url, true);
                  }
                  else {
                    cacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }
                  changedPlaylist = true;
                }
              }
            }
          }
        }
      }
      else if (playlist != null) {
      }
      // Tells onPostExecute whether any entry changed and the rows must be redrawn.
      return Boolean.valueOf(changedPlaylist);
    }
    
    @Override
    protected final void onCancelled() { }
    
    @Override
    protected final void onPostExecute(Boolean changedPlaylist) {
      Audio623120 service = owner;
      
      if (!isCancelled() && changedPlaylist.booleanValue() && service.recyclerView != null) {
        RecyclerView.Adapter adapter;
        adapter = service.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Replaces the refresh item with a spinner; when the menu does not exist yet, the request is
   * remembered in refreshProgressPending and replayed by onCreateOptionsMenu.
   */
  private void startRefreshProgress() {
    boolean pending = true;
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
      pending = false;
    }
    refreshProgressPending = pending;
  }

  private void stopRefreshProgress() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
    }
    refreshProgressPending = false;
  }

  /**
   * Brings seek bar, time labels, title and play/pause buttons in line with the service. seekBar
   * is looked up on each call because onStop clears it; when the service is missing or plays
   * another playlist, everything is reset and disabled.
   */
  private void updateControls() {
    final int duration;
    RecyclerView.Adapter adapter;
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService == null || !isPlayingThisPlaylist()) {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        setPlayPauseVisible(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        showTimeAndStopBlink();
        adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      seekBar.setEnabled(true);
      
      // Duration and position are only read after the service reports the track prepared; before
      // that only the progress is zeroed.
      if (audioService.isPrepared()) {
        seekBar.setMax(audioService.getDuration());

        // The title is replaced only when no view is cached, nothing has been shown, or it shows
        // no_track, so error or stopped text already on screen stays.
        if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        
        int position = audioService.getCurrentPosition();
        if (position != -1) {
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
        else {
          seekBar.setProgress(0);
          setCurrentTimeText("0:00");
        }
        duration = audioService.getDuration();
        // A duration of -1 means unknown and is shown as 0:00.
        setTotalTimeText(duration != -1? TimeFormatter.format(duration): "0:00");
        
        // Starts the once-a-second progress ticker while playing.
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressTicker, 1000);
        }
      }
      else {
        seekBar.setProgress(0);
      }
      
      // A new listener is installed on each call. Only user drags seek, and only while this
      // playlist is playing; the time label follows the drag either way.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean inFromUser) {
          if (!inFromUser || audioService == null)
            return;
          if (isPlayingThisPlaylist()) {
            audioService.seekTo(progress);
          }
          setCurrentTimeText(TimeFormatter.format(progress));
        }
        
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }
        
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
      });
      
      // Shows pause while playing and play otherwise; setPlayPauseVisible also requires this
      // playlist to be the one playing.
      setPlayPauseVisible(audioService.isPlaying());
    }
  }

  /**
   * Asks the manager service to save the playlist to "Audio623120_playlist.json"; the playlist
   * itself is passed through setLastPlaylist, the intent carries only the file name.
   */
  private void savePlaylistToFile() {
    Intent intent = new Intent("com.mivorio.dev609878.app582424.Audio623120.PlaylistManager.action.SAVE", null, this, Audio623120_PlaylistManager.class);
    
    intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", "Audio623120_playlist.json");
    
    Audio623120_PlaylistManager.setLastPlaylist(playlist);
    startService(intent);
  }
  
  /**
   * Both the timer and the label must exist; otherwise nothing changes.
   */
  private void showTimeAndStopBlink() {
    if (blinkTimer != null && currentTimeView != null) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  
  /**
   * Builds the share text "listening to …" for an item. A titled item gets its album, artist and
   * year in brackets and, for URL items, the URI; e.g. title "Intro", album "Live", artist "Band"
   * gives "Intro (Live, Band)". An untitled item uses its URI alone, and a null item or one with
   * no title and no URI gives an empty string before formatting.
   */
  private String buildNowPlayingText(AudioItem audioItem) {
    String text;
    String album;
    String artist;
    String year;
    boolean hasAlbum;
    boolean hasArtist;
    boolean hasYear;
    
    text = "";
    if (audioItem != null) {
      text = audioItem.title;
      if (text == null || text.length() <= 0) {
        text = audioItem.uri;
        if (text != null && text.length() > 0) {
          text = audioItem.uri;
        }
        else {
          text = "";
        }
      }
      else {
        album = audioItem.album;
        artist = audioItem.artist;
        year = audioItem.year;
        
        hasAlbum = album != null && album.length() > 0;
        hasArtist = artist != null && artist.length() > 0;
        hasYear = year != null && year.length() > 0;
        // Only present parts are joined with ", ", in the order album, artist, year; with none
        // present no brackets are added.
        if (hasAlbum || hasArtist || hasYear) {
          text += " (";
          if (hasAlbum) {
            text += album;
            if (hasArtist) {
              text += ", " + artist;
            }
            if (hasYear) {
              text += ", " + year;
            }
          }
          else if (hasArtist) {
            text += artist;
            if (hasYear) {
              text += ", " + year;
            }
          }
          else if (hasYear) {
            text += year;
          }
          text += ")";
        }
        if (audioItem.isUrl()) {
          if (text.length() > 0)
            text += " ";
          text += audioItem.uri;
        }
      }
    }
    // The result always goes through the listening_to format string.
    return getString(R.string.listening_to, text);
  }

  /**
   * Asks the manager to load "Audio623120_playlist.json", passing the maximum age in milliseconds;
   * the reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylistFile(long maxAgeInMilliseconds) {
    Intent intent = new Intent("com.mivorio.dev609878.app582424.Audio623120.PlaylistManager.action.LOAD", null, this, Audio623120_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", "Audio623120_playlist.json");
    intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
    startService(intent);
  }
  
  /** Drops the pending track-info lookup (as showTrackInfo does first). */
  void resetTrackInfo() {
    trackInfoTask = null;
    trackInfoItem = null;
  }

  /** Makes the track-info dialog open at its top. */
  void updateTrackInfoViews() {
    trackInfoScrollY = 0;
  }

  /** Removes the "getting track info" progress dialog. */
  void hideTrackInfoProgress() {
    removeDialog(3);
  }

  /**
   * Fills the track-info fields and shows dialog 2. It may be called from a lookup callback, so
   * the UI work is posted to the main-thread handler; the task and item are cleared first so a
   * later save no longer reports a pending lookup.
   */
  void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          final String lf = System.getProperty("line.separator");
          // The empty ShoutcastInfo is compared by reference; with no stream data the dialog shows
          // just the item's title.
          if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
            trackTitle = audioItem.title;
            trackShoutcast = "";
          }
          else {
            // When the stream reports a song title, it follows the item title after a blank line.
            trackTitle = shoutcastInfo.getSongTitle().length() > 0? audioItem.title + lf + lf + shoutcastInfo.getSongTitle(): audioItem.title;
            // status 0 selects the offline text, any other value the online text; listener counts
            // and bitrate follow on separate lines.
            trackShoutcast = getString(shoutcastInfo.status != 0? R.string.metadata_status_online: R.string.metadata_status_offline) + lf +
            getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lf +
            getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lf +
            getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lf +
            getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
          }
          trackArtist = "";
          trackAlbum = "";
          trackYear = "";
          trackDescription = audioItem.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewHtml(audioItem.uri);
        }
      });
    }
  }

  /**
   * SHUFFLE keeps the current drawable and tints it with activeColor; SEQUENTIAL and any other
   * mode use the plain shuffle drawable tinted with inactiveColor.
   */
  private void applyShuffleIcon(ShuffleMode mode) {
    ImageButton button;
    int color;
    
    button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null) {
      switch (mode) {
        case SHUFFLE:
          color = activeColor;
          break;
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = inactiveColor;
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Applies a shuffle mode to both the local and the service playlist, updates the icon and stores
   * the mode under "PLAYLIST_MODE". Switching to SEQUENTIAL only changes the mode field; no
   * reordering happens here.
   */
  private void setShuffleMode(ShuffleMode mode, String msg) {
    Playlist servicePlaylist;
    
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if (mode == ShuffleMode.SHUFFLE) {
        // When both references are one shared instance it has already been shuffled above and
        // hasSameOrder holds, so it is not shuffled a second time; a separate service playlist
        // with a different order is shuffled on its own.
        if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
          servicePlaylist.shuffle();
        }
      }
    }
    applyShuffleIcon(mode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        // commit writes synchronously, so the stored mode is in place before the next
        // getShuffleMode call.
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (msg != null && msg.length() > 0) {
      showToast(msg);
    }
  }


  /**
   * Picks the repeat-one drawable for ONE_TRACK and the plain repeat drawable otherwise; ONE_TRACK
   * and ALL_TRACKS end tinted with activeColor, OFF and any other value with inactiveColor.
   */
  private void applyRepeatIcon(RepeatMode mode) {
    ImageView view;
    int color;
    
    view = (ImageView)findViewById(R.id.indicator_repeat);
    if (view != null) {
      switch (mode) {
        case ONE_TRACK:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = activeColor;
          break;
        case ALL_TRACKS:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = activeColor;
          break;
        case OFF:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = inactiveColor;
          break;
        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the repeat mode to the service and the local playlist, updates the icon and stores it
   * under "REPEAT_MODE"; a non-empty msg is also shown as a toast.
   */
  private void setRepeatMode(RepeatMode mode, String msg) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    applyRepeatIcon(mode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (msg != null && msg.length() > 0) {
      showToast(msg);
    }
  }

  /**
   * The same listener handles both buttons, so it must switch on the button id; back or outside
   * touch goes to cancelListener instead.
   */
  private void showConfirmDialog(String prompt, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    android.support.v7.app.AlertDialog.Builder confirmDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
    android.support.v7.app.AlertDialog alertDialog;
    
    alertDialog = confirmDialogBuilder
        .setMessage(prompt)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create();
    alertDialog.show();
  }
  
  /**
   * Exactly one of play and pause is visible; pause appears only when isPlaying is true and this
   * screen's playlist is the one in the service.
   */
  private void setPlayPauseVisible(boolean isPlaying) {
    final boolean showPauseButton = isPlaying && isPlayingThisPlaylist();
    
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPauseButton) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPauseButton) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }
  
  /**
   * True only when the cache service is bound, the reference is non-empty and the resolved file
   * exists.
   */
  private boolean isCachedFile(String cacheReference) {
    boolean isCached = false;
    final AudioCacheService localCacheService = cacheService;
    
    if (localCacheService != null && cacheReference != null && cacheReference.length() > 0) {
      String cachedFilePath = localCacheService.getFilePath(cacheReference);
      File cachedFile = new File(cachedFilePath);
      
      isCached = cachedFile.exists();
    }
    return isCached;
  }
  
  /**
   * False for a null URI or one equal to lastBadHtml; a null lastBadHtml lets every non-null URI
   * through.
   */
  private boolean isNewHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }
  
  /**
   * Hands newPlaylist to the service while keeping the track that is playing selected. If the
   * service holds a different playlist altogether, nothing is handed over.
   */
  private void applyAndSelect(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // When the service still holds exactly the old local playlist, no index is copied; only
        // the player state is carried over.
        if (!servicePlaylist.isIdenticalTo(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // The service's current index is trusted only if the item there is the item the service
          // is playing; e.g. with index -1 while item X plays, X is searched in newPlaylist, first
          // as an item and then by URI.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else {
              index = -1;
            }
          }
          // An index not found in newPlaylist (-1) leaves its current index unchanged.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Copies the service's state so saveListPosition stores the right playerState for this
        // playlist.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }
  
  /**
   * Empty or null text shows nothing.
   */
  private void showToast(String text) {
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
   * Step after write-settings access: ensures WRITE_EXTERNAL_STORAGE and then sets the sound. The
   * sound type doubles as the permission request code, so onRequestPermissionsResult maps 1, 2 and
   * 3 back to ringtone, notification and alarm.
   */
  private void requestStoragePermission(int type, int itemId) {
    pendingType = type;
    pendingItemId = itemId;
    
    // Type and item are stored first because the permission answer arrives later through callbacks
    // that need them.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // When a rationale is due, the system request is only made after the user confirms;
        // declining or cancelling clears the pending action.
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio623120.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingType);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingType = -1;
                pendingItemId = -1;
                return;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingType = -1;
            pendingItemId = -1;
          }
        });
      }
      else {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            type);
      }
    }
    else {
      // Permission already granted: the sound is set at once and the pending action cleared.
      switch (type) {
        case 1:
          setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsSound(itemId, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingType = -1;
      pendingItemId = -1;
    }
  }
  
  /**
   * Sends the user to the system screen that grants this app write-settings access, with request
   * code 50; onActivityResult then continues with requestStoragePermission if access was granted.
   */
  private void requestWriteSettingsPermission(int type, int itemId) {
    pendingType = type;
    pendingItemId = itemId;
    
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
            pendingType = -1;
            pendingItemId = -1;
            return;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingType = -1;
        pendingItemId = -1;
      }
    });
  }
  
  /**
   * The view is looked up lazily and cached; a missing view makes this a no-op.
   */
  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }    
  }
  
  /**
   * Sets the control colours. -1 means take the text colour of the toolbar theme; the inactive
   * colour is that theme's secondary text colour derived from the active one. If the theme
   * attribute cannot be resolved, activeColor keeps its value and inactiveColor equals it.
   */
  private void applyThemeColor(int themeColor) {
    int theme;
    if (themeColor == -1) {
      theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (theme != 0) {
        activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
      }
    }
    else {
      activeColor = themeColor;
    }
    inactiveColor = activeColor;
    theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (theme != 0) {
      inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), activeColor);
    }
    ImageView iv;
    iv = (ImageView)findViewById(R.id.play);
    if (iv != null) {
      iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    iv = (ImageView)findViewById(R.id.pause);
    if (iv != null) {
      iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView tv;
    tv = (TextView)findViewById(R.id.track_title);
    if (tv != null) {
      tv.setTextColor(activeColor);
    }
    tv = (TextView)findViewById(R.id.time_current);
    if (tv != null) {
      tv.setTextColor(activeColor);
    }
    iv = (ImageView)findViewById(R.id.prev);
    if (iv != null) {
      iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    iv = (ImageView)findViewById(R.id.next);
    if (iv != null) {
      iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    // Shuffle and repeat start with the inactive tint; applyShuffleIcon and applyRepeatIcon retint
    // them once the modes are known.
    iv = (ImageView)findViewById(R.id.indicator_shuffle);
    if (iv != null) {
      iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    iv = (ImageView)findViewById(R.id.indicator_repeat);
    if (iv != null) {
      iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    tv = (TextView)findViewById(R.id.time_total);
    if (tv != null) {
      tv.setTextColor(activeColor);
    }
  }
  
  /**
   * Hands one track to SetRingtoneService. Checks run in order: external storage mounted, playlist
   * present, valid index and item, not a live stream, and for ringtones a device with telephony;
   * the first failing check shows a long toast instead.
   */
  private void setAsSound(int trackId, int ringtoneType) {
    AudioItem audioItem = null;
    Intent intent;
    
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        if (playlist.isValidIndex(trackId)) {
          audioItem = playlist.getItem(trackId);
        }
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            Toast.makeText(
                this, 
                getString(R.string.unable_to_set_live_stream, 
                    getSoundTypeName(ringtoneType)), 
                Toast.LENGTH_LONG).show();
          }
          else if (isPhoneAvailable() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
            intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
          else {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(
          this, 
          getString(R.string.unable_to_set_no_external_storage, 
              getSoundTypeName(ringtoneType)), 
          Toast.LENGTH_LONG).show();
    }
  }
  
  /**
   * Looked up lazily and cached; onStop does not clear it, so blinking keeps using the same view.
   */
  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }
  
  /**
   * Selects index in the playlist and asks the service to play it. The item is taken from the
   * adapter, so with no adapter or no service only the playlist's index changes.
   */
  private void playTrackAt(int index) {
    PlaylistAdapter adapter;
    AudioItem audioItem;
    Intent playItemIntent;
    
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    adapter = (PlaylistAdapter)recyclerView.getAdapter();
    audioItem = adapter != null? adapter.getItem(index): null;
    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoResume(false);
      // The play action and target class come from the service instance, and the index travels as
      // TRACK_INDEX.
      playItemIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playItemIntent.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX", index);
      startService(playItemIntent);
      // Clearing the cached title view lets updateControls replace the title with the new
      // now-playing text.
      trackTitleView = null;
      // If the connection is gone, binding with the same intent lets onServiceConnected refresh
      // the controls; otherwise they are refreshed now.
      if (!serviceBound) {
        bindPending = true;
        bindService(playItemIntent, serviceConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        updateControls();
      }
    }
  }
  
  /**
   * statusText is stored even when the view is missing, so the text survives into the saved state.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }
  
  /**
   * Only the three RingtoneManager types are accepted; any other value throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int type) {
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
  }

  
  /**
   * Returns "audio_event".
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }
  
  /**
   * Asks the manager service to build the playlist from the four track resource arrays and save it
   * afterwards. The expander's playlist, carrying the id and current modes, is published through
   * setLastPlaylist before the intent starts; the reply is PLAYLIST_EXPANDED or an ERROR, either
   * of which stops the spinner started here.
   */
  private void expandPlaylist() {
    Intent intent;
    
    intent = new Intent("com.mivorio.dev609878.app582424.Audio623120.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio623120_PlaylistManager.class);
    Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
            
    playlistExpander.id = "Audio623120/playlist_582424_609878_623120";
    playlistExpander.expandMode = ExpandMode.AUTOMATIC;
    playlistExpander.shuffleMode = getShuffleMode();
    playlistExpander.repeatMode = getRepeatMode();
    playlistExpander.ownerClassName = getClass().getName();
    
    Audio623120_PlaylistManager.setLastPlaylist(playlistExpander.build());
    intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILES_RES_ID", R.array.Audio623120_track_files);
    intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio623120_track_titles);
    intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio623120_track_descriptions);
    intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio623120_track_types);
    intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", "Audio623120_playlist.json");
    intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshProgress();    
  }
  
  /**
   * Binds the current playlist to the list (creating the adapter on first use), restores the saved
   * scroll position and runs any pending auto-play.
   */
  private void refreshTrackList() {
    int servicePos;
    
    if (recyclerView == null)
      return;
    
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio623120));
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListPosition();
    // Without the service, autoPlayTrack and expandPending stay set for onServiceConnected to
    // handle.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        servicePos = playlist.isSamePlaylist(audioService.getPlaylist())? 0: 1;
        // Reads as stopped OR (paused AND on another playlist); e.g. a service paused on this same
        // playlist is not restarted, and the auto-play index is dropped anyway.
        if (audioService.isStopped() || audioService.isPaused() && servicePos != 0) {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else if (expandPending) {
        servicePos = playlist.isSamePlaylist(audioService.getPlaylist())? 0: 1;
        if (audioService.isStopped() || audioService.isPaused() && servicePos != 0) {
          playTrackAt(0);
        }
      }
      else {
        // No auto-play requested, so expandPending need not be cleared.
        return;
      }
      expandPending = false;
    }
  }
  
  /**
   * Mode preferences live in a named file; list position uses the activity's own getPreferences
   * file instead.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.mivorio.dev609878.app582424.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * loadRepeatMode returns null only when no preferences are available, so in practice the stored
   * value (default OFF) wins; otherwise the playlist, then the service, then OFF is used.
   */
  private RepeatMode getRepeatMode() {
    RepeatMode mode;
    mode = loadRepeatMode();
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      }
      else if (audioService != null) {
        mode = audioService.getRepeatMode();
      }
      else {
        mode = RepeatMode.OFF;
      }
    }
    return mode;
  }

  /**
   * Same order as getRepeatMode: stored value (default SEQUENTIAL), then playlist, then service,
   * then SEQUENTIAL.
   */
  private ShuffleMode getShuffleMode() {
    ShuffleMode mode;
    mode = loadShuffleMode();
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        mode = audioService.getShuffleMode();
      }
      else {
        mode = ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  private RepeatMode loadRepeatMode() {
    String text;
    SharedPreferences preferences;
    RepeatMode mode;
    
    mode = null;
    preferences = getPrefs();
    if (preferences != null) {
      text = preferences.getString("REPEAT_MODE", RepeatMode.OFF.name());
      // valueOf throws if the stored text names no RepeatMode.
      mode = RepeatMode.valueOf(text);
    }
    return mode;
  }

  private ShuffleMode loadShuffleMode() {
    String text;
    SharedPreferences preferences;
    ShuffleMode mode;
    
    mode = null;
    preferences = getPrefs();
    if (preferences != null) {
      text = preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
      // valueOf throws if the stored text names no ShuffleMode.
      mode = ShuffleMode.valueOf(text);
    }
    return mode;
  }

  /**
   * Scrolls to the first row recorded by saveListPosition, or row 0 when none was saved.
   */
  private void restoreListPosition() {
    SharedPreferences preferences;
    preferences = getPreferences(Context.MODE_PRIVATE);
    int listIndex;
    if (preferences != null) {
      listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }
  
  /**
   * Records the first fully visible row, the player state and the current track index; a list with
   * no fully visible row stores 0.
   */
  private void saveListPosition() {
    int firstItem;
    SharedPreferences.Editor editor;
    SharedPreferences preferences;
    String playerState;
    
    if (layoutManager != null) {
      firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstItem == RecyclerView.NO_POSITION) {
        firstItem = 0;
      }
      preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstItem);
          if (playlist != null) {
            playerState = playlist.playerState.name();
            editor.putString("playerState", playerState);
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * False when the service or playlist is missing or the service holds another playlist.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Before API 23 no write-settings grant exists, so access counts as given.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M? Settings.System.canWrite(this): true;
  }

  /**
   * Without a TelephonyManager the device is treated as a phone.
   */
  private boolean isPhoneAvailable() {
    boolean available;
    TelephonyManager telephonyManager;
    
    telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager != null) {
      available = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    else {
      available = true;
    }
    return available;
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * A background of -1 leaves the controls' background unchanged; the theme colour is passed on,
   * where -1 again means use the toolbar theme.
   */
  @Override
  protected final void applyColors(int backgroundColor, int themeColor) {
    if (backgroundColor != -1) {
      layoutColor = backgroundColor;
      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(layoutColor);
      }
    }
    applyThemeColor(themeColor);
  }

  /**
   * Builds a track's context menu. The group id encodes the action (6 info, 1 ringtone, 2
   * notification, 3 alarm, 4 share, 11–13 and 19 downloads) and the item id is the track position,
   * which onContextItemSelected relies on.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else {
        // With no item at the position, a generic header is shown and the info entry is left out.
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneAllowed && isPhoneAvailable()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
      // Download entries appear only for downloadable items.
      if (audioItem != null && audioItem.isDownloadable()) {
        menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
        menu.add(12, position, 0, R.string.audio_context_menu_download);
        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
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

  /**
   * Negative positions are ignored; others start playback of that track.
   */
  @Override
  public final void onTrackSelected(int position) {
    if (position < 0) {
      return;
    }
    playTrackAt(position);
    getEventName();
    getString(R.string.Audio623120_activity_title);
  }

  @Override
  protected final String getActivityTitle() {
    return getString(R.string.Audio623120_activity_title);
  }

  @Override
  protected final boolean shouldShowAds() {
    // Delegates to the shared static gate with the key "none".
    return adGate.isAllowed(this, "none");
  }

  @Override
  protected final void setContentLayout() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public final void refreshAds() {
    super.refreshAds();
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
   * access is now granted and an action is pending, it continues with the storage permission; if
   * still denied, the pending action is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingType != -1 && pendingItemId != -1) {
          requestStoragePermission(pendingType, pendingItemId);
        }
      }
      else {
        pendingType = -1;
        pendingItemId = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Handles the control buttons and mode indicators. Play, pause and stop go to the service as
   * intents; prev and next go to the service only while it plays this playlist, otherwise they
   * just move this playlist's cursor and redraw the rows.
   */
  @Override
  public void onClick(View view) {
    
    if (view == null)
      return;
    int id = view.getId();
    Intent intent;
    
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        // Plays from the playlist's current index, or 0 with no playlist.
        intent.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX", playlist != null? playlist.getCurrentIndex(): 0);
        intent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
        startService(intent);
        getEventName();
        getString(R.string.Audio623120_activity_title);
      }
      return;
    } else if (id == R.id.pause) {
      if (audioService != null) {
        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
      return;
    } else if (id == R.id.stop) {
      if (audioService != null) {
        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
      return;
    } else if (id == R.id.prev) {
      if (isPlayingThisPlaylist()) {
        intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(intent);
      }
      else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      return;
    } else if (id == R.id.next) { 
      if (isPlayingThisPlaylist()) {
        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);
      }
      else if (playlist != null) {
        playlist.next(AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      return;
    }
    ShuffleMode shuffleMode;
    RepeatMode repeatMode;
    RepeatMode currentRepeatMode;
    
    // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
    if (id == R.id.indicator_shuffle) {
      shuffleMode = getShuffleMode();
      if (shuffleMode == ShuffleMode.SEQUENTIAL) {
        setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      }
      else {
        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat) {
      currentRepeatMode = getRepeatMode();
      
      // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step announced with a toast.
      switch (currentRepeatMode) {
        case OFF:
          repeatMode = RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          repeatMode = RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          repeatMode = RepeatMode.OFF;
          setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
          break;
      }
    }
  }
  
  /**
   * Dispatches context-menu choices by group id; the item id is the track position set in
   * onCreateItemContextMenu. Unknown groups and id -1 go to the base class.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    final int id = item.getItemId();
    
    if (id == -1)
      return super.onContextItemSelected(item);
    Intent intent;
    AudioItem audioItem;
    PendingIntent autoPlayIntent;
    boolean isPlayingThis;
    int groupId = item.getGroupId();
    
    switch (groupId) {
      case 1:
        // Sound entries first make sure write-settings access exists, then storage permission;
        // both steps keep the type and position in pendingType and pendingItemId.
        if (ringtoneAllowed) {
          if (canWriteSettings()) {
            requestStoragePermission(1, id);
          }
          else {
            requestWriteSettingsPermission(1, id);
          }
        }
        break;
      case 2:
        if (notificationAllowed) {
          if (canWriteSettings()) {
            requestStoragePermission(2, id);
          }
          else {
            requestWriteSettingsPermission(2, id);
          }
        }
        break;
      case 3:
        if (alarmAllowed) {
          if (canWriteSettings()) {
            requestStoragePermission(3, id);
          }
          else {
            requestWriteSettingsPermission(3, id);
          }
        }
        break;
      case 4:
        if (shareAllowed) {
          if (playlist != null) {
            audioItem = playlist.getItem(id);
            if (audioItem != null) {
              // Share text is built from the chosen track; an empty result falls back to the
              // MenuActionHandler title.
              String nowPlaying = buildNowPlayingText(audioItem);
              if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to, 
                    MenuActionHandler.getTitle(this, nowPlayingIndex));
              }
              intent = new Intent(android.content.Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
            }
            else {
              intent = null;
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else {
            intent = null;
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        break;
      case 6:
        if (playlist != null) {
          audioItem = playlist.getItem(id);
          if (audioItem != null) {
            // The item is stored before showing the progress dialog because onPrepareDialog for
            // dialog 3 reads it to start the lookup.
            trackInfoItem = audioItem;
            showDialog(3);
          }
        }
        break;
      case 16:
        if (audioService != null && playlist != null) {
          // Pause and stop act only on the service's current track of this playlist; other
          // positions do nothing.
          isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
          
          if (isPlayingThis) {
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
        break;
      case 17:
        if (audioService != null && playlist != null) {
          isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
          
          if (isPlayingThis) {
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
        break;
      case 18:
        boolean terminatePlayback = false;
        
        if (audioService != null && playlist != null) {
          // Rewinding resets the stored cache progress to 0; for the track that is playing it also
          // seeks the service to the start.
          isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
          if (isPlayingThis) {
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.setProgress(playlist.getUri(id), 0);
            }
            terminatePlayback = true;
          }
          else if (cacheService != null) {
            cacheService.setProgress(playlist.getUri(id), 0);
            terminatePlayback = true;
          }
          if (terminatePlayback) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case 19:
        if (playlist != null) {
          audioItem = playlist.getItem(id);
          if (audioItem != null) {
            // Without a bound cache service the request goes to AudioCacheService as a DELETE
            // intent carrying the URI.
            if (cacheService == null) {
              intent = new Intent("com.mivorio.dev609878.app582424.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", audioItem.uri);
              startService(intent);
            }
            else {
              cacheService.deleteCachedFile(audioItem.uri);
            }
          }
        }
        break;
      case 11:
        if (playlist != null) {
          audioItem = playlist.getItem(id);
          if (audioItem != null) {
            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              // Each PendingIntent gets a fresh request code from IdGenerator, since
              // PendingIntents with equal request codes and equal intents (extras aside) resolve
              // to the same one and would overwrite each other's extras.
              int requestCode = IdGenerator.next();
              Intent playIntent;
              Intent loadPlaylistIntent;
              Playlist workingPlaylist = playlist;
              String title = audioItem.title;
              
              playIntent = new Intent("com.mivorio.dev609878.app582424.audio.action.PLAY", null, this, AudioService.class);
              playIntent.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX", id);
              playIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
              if (workingPlaylist != null) {
                playIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_ID", workingPlaylist.id);
              }
              // The play intent carries the playlist id, the manager's action prefix and a
              // PendingIntent that reloads the playlist file, so the track can be played from the
              // cache after the download ends.
              playIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_MANAGER_PREFIX", Audio623120_PlaylistManager.getActionPrefix());
              if (title != null && !title.isEmpty()) {
                playIntent.putExtra("com.mivorio.dev609878.app582424.extra.TITLE", title);
              }
              loadPlaylistIntent = Audio623120_PlaylistManager.createLoadIntent(this, "Audio623120_playlist.json");
              playIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
              autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
              // The cache service starts the download with autoPlayIntent; without a bound
              // service, a DOWNLOAD intent with AUTOPLAY set is sent instead.
              if (autoPlayIntent != null) {
                if (cacheService != null) {
                  cacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                }
                else {
                  intent = new Intent("com.mivorio.dev609878.app582424.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", audioItem.uri);
                  intent.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY", true);
                  intent.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY_INTENT", autoPlayIntent);
                  startService(intent);
                }
                getEventName();
                getString(R.string.Audio623120_activity_title);
              }
              else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
        }
        break;
      case 12:
        if (playlist != null) {
          audioItem = playlist.getItem(id);
          if (audioItem != null) {
            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              // Plain download: handled by the bound service, or by a DOWNLOAD intent with
              // AUTOPLAY false when it is not bound.
              if (cacheService == null) {
                intent = new Intent("com.mivorio.dev609878.app582424.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY", false);
                startService(intent);
              }
              else {
                cacheService.download(audioItem.uri);
              }
            }
          }
        }
        break;
      case 13:
        // Cancelling needs the bound cache service; without it nothing happens.
        if (playlist != null && cacheService != null) {
          audioItem = playlist.getItem(id);
          if (audioItem != null) {
            cacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      case 14:
      case 15:
        playTrackAt(id);
        getEventName();
        getString(R.string.Audio623120_activity_title);
        break;
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Sets up the controls and list, restores saved track-info and menu state, then obtains the
   * playlist. If the manager is idle, an expandable playlist is loaded from file and a plain one
   * is built at once from the resource arrays; if the manager is busy, the playlist arrives later
   * through PlaylistManagerReceiver.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    boolean trackInfoPending;
    
    broadcastManager = LocalBroadcastManager.getInstance(this);
    
    setActivityTitle(R.string.Audio623120_activity_title);

    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // -1 is View.NO_ID, so inflation leaves the id of the inflated layout in place.
      stub.setInflatedId(-1);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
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
    ImageButton ib;
    if ((ib = (ImageButton)findViewById(R.id.prev)) != null) {
      ib.setOnClickListener(this);
    }
    if ((ib = (ImageButton)findViewById(R.id.next)) != null) {
      ib.setOnClickListener(this);
    }
    if ((ib = (ImageButton)findViewById(R.id.indicator_shuffle)) != null) {
      ib.setOnClickListener(this);
    }
    if ((ib = (ImageButton)findViewById(R.id.indicator_repeat)) != null) {
      ib.setOnClickListener(this);
    }
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // Keys match those written in onSaveInstanceState.
    if (savedInstanceState != null) {
      trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = trackInfoPending;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      // A saved lookup item means a lookup was running, which counts as pending info.
      if (trackInfoItem != null) {
        trackInfoPending = true;
      }
      trackTitle = savedInstanceState.getString("TrackInfoTitle");
      trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackArtist = savedInstanceState.getString("TrackInfoArtist");
      trackYear = savedInstanceState.getString("TrackInfoYear");
      trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else {
      trackInfoPending = false;
    }
    final Intent intent = getIntent();
    if (intent != null && savedInstanceState == null) {
      // Read only on a fresh start, so recreation does not auto-play again.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    expandPending = false;
    if (!Audio623120_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio623120_track_types, R.array.Audio623120_track_files);
      if (playlistExpandable) {
        needRefresh = true;
        // 24 × 60 × 60 × 1000 = 86,400,000 ms, a one-day maximum age; with track info showing or
        // pending the age passed is 0.
        loadPlaylistFile(!showingTrackInfo && !trackInfoPending? 24L * 60L * 60L * 1000L: 0L);
      }
      else {
        // Not expandable: the tracks are added straight from the four resource arrays and the list
        // is shown without the manager.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        
        playlistExpander.id = "Audio623120/playlist_582424_609878_623120";
        Playlist.PlaylistExpander trackExpander = playlistExpander.addTracks(
            this, 
            R.array.Audio623120_track_files, 
            R.array.Audio623120_track_titles, 
            R.array.Audio623120_track_descriptions, 
            R.array.Audio623120_track_types);
        trackExpander.expandMode = ExpandMode.AUTOMATIC;
        trackExpander.shuffleMode = getShuffleMode();
        trackExpander.repeatMode = getRepeatMode();
        trackExpander.ownerClassName = getClass().getName();
        playlist = trackExpander.build();
        refreshTrackList();
      }
    }
    else {
      // On recreation the saved flags are kept; on a fresh start they are recomputed from the
      // resource arrays.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio623120_track_types, R.array.Audio623120_track_files);
        needRefresh = playlistExpandable;
      }
      if (Audio623120_PlaylistManager.isExpanding(this)) {
        startRefreshProgress();
      }
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }
    // -1 picks the toolbar theme's colours.
    applyThemeColor(-1);
  }

  /**
   * Dialog 2 is the track-info view and dialog 3 the indeterminate "getting track info" progress.
   * Closing dialog 2 by OK or cancel clears showingTrackInfo; cancelling dialog 3 cancels a
   * running lookup and clears its state.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        android.support.v7.app.AlertDialog.Builder trackInfoBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        
        return trackInfoBuilder
            .setTitle(R.string.audio_context_menu_track_info)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          
          @Override
          public void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
          }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
           
          @Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        })
        .create();
      
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);

        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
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
        return progressDialog;
    }
    return super.onCreateDialog(id);
  }

  /**
   * Share is forced onto the action bar when showShare is set, otherwise removed. The refresh item
   * is kept only when needRefresh is set, and a spinner requested before the menu existed is
   * started now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    MenuItem item;
    
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (showShare) {

      item = menu.findItem(R.id.share);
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
    if (needRefresh) {
      refreshItem = menu.findItem(R.id.refresh);
      if (refreshProgressPending) {
        startRefreshProgress();
      }
    }
    else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.createOptionsMenu(inflater, menu);
  }

  /**
   * Cancels a running lookup and drops the item and service references before the base teardown.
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
   * Handles options-menu items. Refresh saves the scroll position before re-expanding, so
   * refreshTrackList can return to it. The shuffle items leave processed false, so they are also
   * passed to the base class.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    final int id = item.getItemId();
    boolean processed = false;
    ShuffleMode mode;
    RepeatMode repeatMode;
    Intent intent;
    
    if (id == R.id.refresh) {
      saveListPosition();
      expandPlaylist();
      getEventName();
      getString(R.string.Audio623120_activity_title);
      processed = true;
    }
    else if (id == R.id.share) {
      String nowPlaying = "";
      
      // A prepared service supplies the share text, with the URI appended for URL items; otherwise
      // the playlist's current item is used, and an empty result falls back to MenuActionHandler's
      // title.
      if (audioService != null && audioService.isPrepared()) {
        String trackTitle = audioService.getNowPlayingText();
        
        if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
          nowPlaying = getString(R.string.listening_to, trackTitle);
        }
        AudioItem nowPlayingItem = audioService.getCurrentItem();
        
        if (nowPlayingItem != null && nowPlayingItem.isUrl()) {
          if (nowPlaying.length() > 0) {
            nowPlaying += " ";
          }
          nowPlaying += nowPlayingItem.uri;
        }
      }
      else if (playlist != null && playlist.getCurrentIndex() != -1) {
        AudioItem trackItem = playlist.getCurrentItem();
        
        nowPlaying = buildNowPlayingText(trackItem);
      }
      if (nowPlaying.length() == 0) {
        nowPlaying = getString(R.string.listening_to, 
            MenuActionHandler.getTitle(this, nowPlayingIndex));
      }
      
      intent = new Intent(android.content.Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
      startActivity(intent);
      processed = true;
    }
    else if (id == R.id.repeat_mode_off) {
      if (playlist != null) {
        repeatMode = RepeatMode.OFF;
        setRepeatMode(repeatMode, null);
        processed = true;
      }
    }
    else if (id == R.id.repeat_mode_single) {
      if (playlist != null) {
        repeatMode = RepeatMode.ONE_TRACK;
        setRepeatMode(repeatMode, null);
        processed = true;
      }
    }
    else if (id == R.id.repeat_mode_all) {
      if (playlist != null) {
        repeatMode = RepeatMode.ALL_TRACKS;
        setRepeatMode(repeatMode, null);
        processed = true;
      }
    }
    else if (id == R.id.shuffle_mode_on) {
      mode = ShuffleMode.SHUFFLE;
      setShuffleMode(mode, null);
    }
    else if (id == R.id.shuffle_mode_off) {
      mode = ShuffleMode.SEQUENTIAL;
      setShuffleMode(mode, null);
    }
    else if (id == R.id.goto_current_track) {
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      processed = true;
    }
    else if (id == R.id.stop) {
      if (audioService != null) {
        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
      processed = true;
    }
    return processed || super.onOptionsItemSelected(item);
      
  }

  /**
   * Saves the list position each time the screen leaves the foreground.
   */
  @Override
  public void onPause() {
    super.onPause();
    saveListPosition();
    retaining = false;
  }
  
  /**
   * Dialog 2 is filled from the track-info fields; each of the artist, album, year, stream and
   * description sections is hidden when its text is null or empty. Dialog 3 starts the lookup for
   * trackInfoItem, and its result arrives through showTrackInfo or the listener, both of which
   * post to the handler.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    TextView tv;
    View header;
    View line;

    switch (id) {
    case 2:
        // Skipped when the dialog is shown without pending content or before its view exists.
        if (!showingTrackInfo || trackInfoView == null)
          return;
        tv = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (tv != null) {
          tv.setText(trackTitle != null && trackTitle.length() > 0? trackTitle: getString(R.string.track_has_no_title));
        }
        
        header = trackInfoView.findViewById(R.id.artist_heading);
        line = trackInfoView.findViewById(R.id.artist_line);
        tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackArtist != null && trackArtist.length() > 0) {
          if (header != null) {
            header.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(trackArtist);
            tv.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (header != null) {
            header.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }
        
        header = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        tv = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackAlbum != null && trackAlbum.length() > 0) {
          if (header != null) {
            header.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(trackAlbum);
            tv.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (header != null) {
            header.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }
        
        header = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        tv = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackYear != null && trackYear.length() > 0) {
          if (header != null) {
            header.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(trackYear);
            tv.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (header != null) {
            header.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }
        
        header = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackShoutcast != null && trackShoutcast.length() > 0) {
          if (header != null) {
            header.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(trackShoutcast);
            tv.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (header != null) {
            header.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }
        
        header = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        tv = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackDescription != null && trackDescription.length() > 0) {
          if (header != null) {
            header.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(trackDescription);
            tv.setVisibility(View.VISIBLE);
  
            final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
              // Posted so the scroll runs after the new description is laid out; applied only when
              // a description is present.
              sv.post(new Runnable() {
                @Override
                public void run() {
                  sv.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else {
          if (header != null) {
            header.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }
        break;
      case 3:
        final AudioItem audioItem = trackInfoItem;
        
        if (audioItem != null) {
          // Live streams query stream info unless the URI matches lastBadHtml, in which case the
          // dialog opens with empty stream info.
          if (audioItem.type.isLiveStream()) {
            if (isNewHtml(audioItem.uri)) {
              trackInfoItem = audioItem;
              ShoutcastInfoTask.LoadListener listener = new Audio623120ShoutcastLoadListener(this, audioItem);
              ShoutcastInfoTask streamInfoTask = new ShoutcastInfoTask(listener);
              
              trackInfoTask = streamInfoTask;
              streamInfoTask.execute(audioItem.uri);
            }
            else {
              showTrackInfo(audioItem, ShoutcastInfo.empty());
            }
          }
          else {
            trackInfoItem = audioItem;
            
            TrackInfoListener listener = new TrackInfoListener() {
              @Override
              public void onTrackInfo(TrackInfo info) {
                // A file that could not be read gives blank tags; the tags carry no description.
                final TrackInfo audioMetadata = info != null ? info : new TrackInfo(null, null, null, null, null);
                // The description stays empty, so trackDescription is the item's own description.
                final String description = "";
                trackInfoTask = null;
                trackInfoItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(3);
                      // A tag title is added below the item title after a blank line; an empty tag
                      // title leaves the item title alone.
                      trackTitle = audioMetadata.title.length() > 0? audioItem.title + System.getProperty("line.separator") + System.getProperty("line.separator") + audioMetadata.title: audioItem.title;
                      trackArtist = audioMetadata.artist;
                      trackAlbum = audioMetadata.album;
                      trackYear = audioMetadata.year;
                      trackShoutcast = "";
                      trackDescription = description.length() > 0? audioItem.description + System.getProperty("line.separator") + System.getProperty("line.separator") + description: audioItem.description;
                      trackInfoScrollY = 0;
                      showingTrackInfo = true;
                      showDialog(2);
                      isNewHtml(audioItem.uri);
                    }
                  });
                }
              }
            };
            
            // Asset tracks are opened through AssetManager, with the playlist folder prefixed;
            // e.g. folder "tracks" and URI "a.mp3" give "tracks/a.mp3". Other tracks are read from
            // their URI.
            if (audioItem.isAsset()) {
              AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
              AssetFileDescriptor afd;
              AssetManager assets;
              String dataSource;
              String folder;
              
              trackInfoTask = assetInfoTask;
              try {
                dataSource = audioItem.uri;
                folder = playlist != null ? playlist.folder : null;
                if (folder != null && !"".equals(folder)) {
                  dataSource = folder + "/" + dataSource;
                }
                assets = getAssets();
                afd = assets.openFd(dataSource);
                assetInfoTask.execute(afd);
              }
              catch (IOException e) {
                e.printStackTrace();
                trackInfoTask = null;
                trackInfoItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                  });
                }
              }
            }
            else {
              StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
              
              trackInfoTask = streamInfoTask;
              streamInfoTask.execute(audioItem.uri);
            }
          }
        }
        else {
          // Nothing to fetch, so the progress dialog is removed with a toast.
          if (handler != null) {
            handler.post(new Audio623120TrackInfoErrorRunnable(this));
          }
        }
        break;
    }
  }
  
  /**
   * Checks the submenu entries matching the stored shuffle and repeat modes; any repeat mode other
   * than ONE_TRACK or ALL_TRACKS checks the off entry.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    
    if (item != null) {
      SubMenu submenu = item.getSubMenu();
      
      if (submenu != null) {
        MenuItem shuffleModeItem;
        ShuffleMode mode = getShuffleMode();
        
        shuffleModeItem = submenu.findItem(
            mode == ShuffleMode.SEQUENTIAL? R.id.shuffle_mode_off: R.id.shuffle_mode_on);
        if (shuffleModeItem != null) {
          shuffleModeItem.setChecked(true);
        }
      }
    }
    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu submenu = item.getSubMenu();
      
      if (submenu != null) {
        MenuItem repeatModeItem;
        RepeatMode repeatMode = getRepeatMode();
        int itemId = R.id.repeat_mode_off;
        
        switch (repeatMode) {
          case ONE_TRACK:
            itemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            itemId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        repeatModeItem = submenu.findItem(itemId);
        if (repeatModeItem != null) {
          repeatModeItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The request code is the sound type given by requestStoragePermission, and the track comes from
   * pendingItemId; the pending action is cleared whether or not permission was granted.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
      String permissions[], int[] grantResults) {
    
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingType = -1;
    pendingItemId = -1;
  }

  /**
   * Only expandable playlists are refreshed: an EXPANDED status triggers a new expansion, a SAVED
   * status a reload with a one-day maximum age; other statuses change nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.reset();
      PlaylistStatus status = Audio623120_PlaylistManager.readStatus(this);
      
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) { 
        loadPlaylistFile(24L * 60L * 60L * 1000L);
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
    // Marks that the activity is being kept across a configuration change; onPause clears it.
    retaining = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  /**
   * Stores track-info and menu state under the keys onCreate reads back; the dialog's scroll
   * offset is taken from the live view only while it is showing.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    View scrollView;
    
    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      
      scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackTitle);
    outState.putString("TrackInfoAlbum", trackAlbum);
    outState.putString("TrackInfoArtist", trackArtist);
    outState.putString("TrackInfoYear", trackYear);
    outState.putString("TrackInfoShoutcast", trackShoutcast);
    outState.putString("TrackInfoDescription", trackDescription);
    outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }
  
  /**
   * Binds AudioService with the START action unless bound or a bind is already pending, binds the
   * cache service, and registers each receiver once. updateControls runs before the connection
   * arrives, so controls show the disabled state until onServiceConnected refreshes them.
   */
  @Override
  public void onStart() {
    super.onStart();
    
    Intent intent;
    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !bindPending) {
      bindPending = true;
      intent = new Intent("com.mivorio.dev609878.app582424.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound)
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    
    if (audioReceiver == null) {
      IntentFilter filter;
      
      filter = new IntentFilter("com.mivorio.dev609878.app582424.broadcast.STATE_CHANGED");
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
      IntentFilter obj = new IntentFilter("com.mivorio.dev609878.app582424.SetRingtoneService.RINGTONE_SET");
      obj.addAction("com.mivorio.dev609878.app582424.SetRingtoneService.ERROR");
      obj.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, obj);
      }
    }
      
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev609878.app582424.Audio623120.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev609878.app582424.Audio623120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");      
      filter.addAction("com.mivorio.dev609878.app582424.Audio623120.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev609878.app582424.Audio623120.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev609878.app582424.Audio623120.PlaylistManager.broadcast.ERROR");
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
  protected void onUserLeaveHint() {
  }

  @Override
  public void onStop() {
    super.onStop();
    // An expandable playlist is saved unless the manager is already saving or expanding.
    if (playlistExpandable && !Audio623120_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylistToFile();
    }
    // The cache task is cancelled before the cache service is unbound.
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    if (serviceBound) {
      unbindService(serviceConnection);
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
    // Cached views are dropped so the next updateControls looks them up again and resets the
    // title.
    trackTitleView = null;
    seekBar = null;
    stopRefreshProgress();
  }
}
