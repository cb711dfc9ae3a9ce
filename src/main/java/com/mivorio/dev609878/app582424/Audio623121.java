/*
 * Shows a playlist of audio tracks above a control bar and drives playback by sending action
 * intents to AudioService, while a binding to that service supplies its playlist, state and
 * position for display. The playlist is either built directly from the Audio623121 resource arrays
 * or, when expandable, loaded, expanded and saved as JSON by Audio623121_PlaylistManager, which
 * answers through local broadcasts. onStart binds the audio and cache services and registers four
 * receivers, and onStop undoes this, so service references are null-checked throughout. Per-track
 * context actions set sounds after permission steps, share, show track info through dialogs 2 and
 * 3, and manage downloads, which CacheSyncTask then reconciles.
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

import java.io.File;
import java.io.IOException;

public class Audio623121 extends MivorioActivity implements
  View.OnClickListener, PlaylistAdapter.ContextMenuListener,
  PlaylistAdapter.PlaylistAdapterCallback
{
  /**
   * Passed to MenuActionHandler.getTitle to get the name used in the fallback share text when no
   * track text is available.
   */
  int lastIndex = -1;
  /**
   * The list the adapter shows. It is null until onCreate builds it or a playlist manager
   * broadcast supplies it. onServiceConnected replaces it with the service's own instance when
   * both hold the same playlist. Every use checks it for null first.
   */
  private Playlist playlist;
  /**
   * Set from the binder in onServiceConnected and cleared in onDestroy; null before the first
   * connection, so each use is guarded.
   */
  private AudioService audioService;
  /**
   * Set from the binder when the cache service connects. While it is null, download and delete
   * requests fall back to start intents, and cancel and progress resets are skipped.
   */
  private AudioCacheService cacheService;
  /**
   * Each receiver is created and registered in onStart only when its field is null, and is
   * unregistered and nulled in onStop, so each is registered at most once.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Menu code of a sound request (1 ringtone, 2 notification, 3 alarm), kept across the permission
   * dialogs and their results; -1 means nothing is pending. The same code doubles as the runtime
   * permission request code.
   */
  private int pendingType = -1;
  /**
   * Track index of the pending sound request. It is reset to -1 together with pendingType whenever
   * a request ends, is refused or is cancelled.
   */
  private int pendingTrackIndex = -1;
  /**
   * Read from PodcastPreferences in each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
  /**
   * A single Toast reused by showToast, so a new message replaces the text of the one on screen
   * instead of queueing another.
   */
  private android.widget.Toast toast = null;
  /**
   * Colours used to tint the controls. applyThemeColor recomputes both during onCreate, so these
   * literals only hold until then.
   */
  private int primaryColor = 0xDFFFFFFF;
  private int accentColor = 0xDFFFFFFF;
  private int backgroundColor;
  /**
   * True from onServiceConnected until onStop unbinds or the service disconnects.
   */
  private boolean serviceBound = false;
  private boolean cacheServiceBound = false;
  private AudioCacheServiceReceiver cacheServiceReceiver;
  /**
   * Set when bindService is called and cleared on unbind, so onStart does not issue a second bind
   * while the first connection is still pending.
   */
  private boolean bindPending = false;
  /**
   * These flags decide which context menu entries are added and which selections are acted on.
   * With all of them true, every entry the item qualifies for appears.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * Chooses between showing the share item as an always-visible action and removing it from the
   * options menu.
   */
  private boolean shareActionEnabled = true;
  /**
   * Flipped by each blinkTimer tick; its value decides whether the next tick shows or hides the
   * current time.
   */
  private boolean titleBlink = false;
  /**
   * Last text given to setTrackTitle. It is saved across recreation and compared with the no_track
   * string to decide whether the title still needs filling or blanking.
   */
  private String statusText;
  /**
   * Created during construction on the activity's main thread, so runnables posted here that touch
   * dialogs and toasts run on that thread.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index from the launch intent's AutoPlayTrack extra; -1 means none. It is used once, by
   * refreshList or onServiceConnected, whichever finds both the playlist and the service first,
   * and is then reset to -1.
   */
  private int autoPlayTrack = -1;
  private static boolean firstLaunch = true;
  /**
   * Static, so every instance of this activity asks the same AdGate whether ads may appear.
   */
  private static MivorioActivity.AdGate interstitialHelper =
    new MivorioActivity.AdGate();
  /**
   * Holds at most one sync. Each cache broadcast cancels this task before starting a new one, and
   * onStop cancels it.
   */
  private Audio623121.CacheSyncTask cacheTask;
  private PendingTask playbackTimer;
  /**
   * Inflated once when dialog 2 is created. onPrepareDialog fills its fields each time the dialog
   * is shown, and onSaveInstanceState reads its scroll position.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the description in the info dialog. It is restored after recreation and reset
   * to 0 for each new result, so a fresh dialog opens at the top.
   */
  int trackInfoScrollY;
  /**
   * Texts for the info dialog. They are filled when a lookup finishes and saved in the instance
   * state, so the dialog can be rebuilt after recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched. It is set before showDialog(3), read when that dialog is
   * prepared, and cleared when the lookup ends or is cancelled. It is parcelled into the saved
   * state, and finding it there makes onCreate pass a maximum age of 0 to loadPlaylist.
   */
  AudioItem pendingItem;
  /**
   * The lookup running for pendingItem; it is cancelled when the progress dialog is cancelled and
   * in onDestroy.
   */
  TrackInfoTask infoTask;
  /**
   * Stream address that isNewHtml rejects, so a live stream whose uri equals it skips the
   * Shoutcast query and shows basic info. volatile makes a write from another thread visible to
   * the main thread.
   */
  volatile String lastBadHtml;
  /**
   * Whether the resource arrays describe a playlist that the manager must expand. It decides
   * whether onRestart and onStop load or save through the manager.
   */
  private boolean playlistExpandable;
  /**
   * When set, the next refreshList or service connection starts track 0; refreshList does so only
   * if the service is stopped, or paused on another list. onCreate clears it.
   */
  private boolean refreshPending;
  /**
   * Set when the activity is retained for a configuration change and cleared in onPause.
   */
  private boolean configChanging;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshItem;
  /**
   * Records a refresh animation requested before the refresh menu item existed.
   * onCreateOptionsMenu starts the animation once the item is found.
   */
  private boolean progressPending;
  /**
   * Whether the options menu keeps the refresh item. onCreate sets it only for expandable
   * playlists.
   */
  private boolean refreshNeeded;
  /**
   * True while dialog 2 should be showing. It is saved so the dialog comes back after recreation,
   * and the dialog's OK and cancel clear it.
   */
  boolean showingTrackInfo;
  /**
   * Views cached on first lookup. onStop drops titleView and seekBar so they are looked up again
   * after a restart.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Delegates to the shared AdGate, passing the key "none".
   */
  @Override
  protected final boolean shouldShowAds()
  {
    return interstitialHelper.isAllowed(this, "none");
  }

  @Override
  protected final String getActivityType()
  {
    return "Audio";
  }

  @Override
  protected final String getActivityTitle()
  {
    return getString(R.string.Audio623121_activity_title);
  }

  @Override
  protected final void setContentLayout()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * After the base refresh, loads a banner into the content ad layout, the same call onCreate
   * makes.
   */
  @Override
  public final void refreshAds()
  {
    super.refreshAds();
    // Load any banner ads.
    LinearLayout contentAdView = (LinearLayout)
      findViewById(R.id.contentAdLayout);
    AdManager.loadBanner(this, contentAdView);
  }

  /**
   * The activity class names come from the activity_000_classes string array resource.
   */
  @Override
  public final String[] getActivityClasses()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Dispatches control bar clicks by view id. A null view is ignored, and play, pause and stop do
   * nothing until the service is bound.
   */
  @Override
  public void onClick(View v)
  {
    if (v != null)
    {
      int id = v.getId();
      if (id == R.id.play)
      {
        if (audioService != null)
        {
          // Handing over the playlist first makes the service play from this list. The index sent
          // is the current selection, or 0 when there is no playlist, and startPosition 0 plays
          // from the beginning.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          Intent i = new Intent(audioService.getPlayAction(), null, this,
            audioService.getClass());
          i.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX",
            playlist != null ? playlist.getCurrentIndex() : 0);
          i.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
          startService(i);
          getEventKey();
          getString(R.string.Audio623121_activity_title);
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null)
        {
          startService(new Intent(audioService.getPauseAction(), null, this,
            audioService.getClass()));
        }
      }
      else if (id == R.id.stop)
      {
        if (audioService != null)
        {
          startService(new Intent(audioService.getStopAction(), null, this,
            audioService.getClass()));
        }
      }
      else if (id == R.id.prev)
      {
        // When the service holds this playlist, stepping is left to the service. Otherwise only
        // the local selection moves and the list is redrawn to show it, without starting playback.
        if (isPlayingThisPlaylist())
        {
          startService(new Intent(audioService.getPreviousAction(), null, this,
            audioService.getClass()));
        }
        else if (playlist != null)
        {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) { adapter.notifyDataSetChanged(); }
        }
        else
        {
          android.widget.Toast.makeText(this, R.string.error_no_playlist,
            android.widget.Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next)
      {
        if (isPlayingThisPlaylist())
        {
          startService(new Intent(audioService.getNextAction(), null, this,
            audioService.getClass()));
        }
        else if (playlist != null)
        {
          // MANUAL tells the playlist that this step came from the user rather than from a track
          // ending.
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) { adapter.notifyDataSetChanged(); }
        }
        else
        {
          android.widget.Toast.makeText(this, R.string.error_no_playlist,
            android.widget.Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle)
      {
        // Shuffle toggles: sequential becomes shuffle and any other mode becomes sequential, each
        // with a toast.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
        {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
            getString(R.string.audio_shuffle_is_on));
        }
        else
        {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
            getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat)
      {
        // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, so three taps return
        // to the starting mode.
        Playlist.RepeatMode repeat = getRepeatMode();
        switch (repeat)
        {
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
   * Sets up the control bar and list and restores saved state, then obtains the playlist and theme
   * colours. The playlist branch depends on whether the manager service is already busy.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    localBroadcastManager =
      android.support.v4.content.LocalBroadcastManager.getInstance(this);

    setActivityTitle(R.string.Audio623121_activity_title);
    // The control bar lives in a ViewStub. With NO_ID as the inflated id, the inflated root keeps
    // the id from its own layout. A failed inflate hides the stub.
    ViewStub stubToolBar = (ViewStub) findViewById(R.id.music_controls);
    if (stubToolBar != null)
    {
      stubToolBar.setLayoutResource(R.layout.music_controls);
      stubToolBar.setInflatedId(View.NO_ID);
      if (stubToolBar.inflate() == null) { stubToolBar.setVisibility(View.GONE); }
    }

    // The buttons may already be cached. The activity itself is the click listener, and missing
    // buttons are skipped.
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
    if (prevButton != null) { prevButton.setOnClickListener(this); }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) { nextButton.setOnClickListener(this); }
    ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) { shuffle.setOnClickListener(this); }
    ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeat != null) { repeat.setOnClickListener(this); }

    // The list view must exist in audio_main. A fixed size tells RecyclerView that adapter changes
    // do not alter the view's own size.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    boolean autoStart = false;
    // A showing info dialog or an unfinished lookup sets autoStart. That makes the playlist load
    // below pass a maximum age of 0 instead of one day.
    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      autoStart = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem =
        savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) { autoStart = true; }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast =
        savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription =
        savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY =
        savedInstanceState.getInt("TrackInfoScrollY", 0);

      // The saved title is put straight back into the title view and into statusText.
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
      {
        setTrackTitle(statusText);
      }
      // Restores the spinner request, the refresh item flag and expandability. A recreated
      // activity does not recompute these while the manager is busy.
      progressPending =
        savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable =
        savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    // Launch extras are read only on a fresh start, so recreation does not repeat the autoplay
    // request.
    Intent launchIntent = getIntent();
    if ((launchIntent != null) && (savedInstanceState == null))
    {
      autoPlayTrack =
        launchIntent.getIntExtra("AutoPlayTrack", -1);
      launchIntent.getBooleanExtra("fromNotification", false);
    }

    refreshPending = false;
    // With the manager idle, an expandable playlist is loaded from its saved JSON. Anything else
    // is built directly from the resource arrays and shown at once.
    if (!Audio623121_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this,
        R.array.Audio623121_track_types,
        R.array.Audio623121_track_files);
      if (playlistExpandable)
      {
        // Keeps the refresh item so the user can expand the playlist again. The loaded list
        // arrives through a PLAYLIST_LOADED broadcast.
        refreshNeeded = true;
        // The maximum age is 86400000 ms, that is 24 hours, unless a dialog is coming back, in
        // which case 0 is passed.
        loadPlaylist((!showingTrackInfo && !autoStart) ? 86400000L : 0L);
      }
      else
      {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
          this);
        // The same id string that expandPlaylist sets.
        expander.id = "Audio623121/playlist_582424_609878_623121";
        Playlist.PlaylistExpander tracks = expander.addTracks(this,
          R.array.Audio623121_track_files,
          R.array.Audio623121_track_titles,
          R.array.Audio623121_track_descriptions,
          R.array.Audio623121_track_types);
        // The built list takes the saved shuffle and repeat modes and the owning class name before
        // build.
        tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
        tracks.shuffleMode = getShuffleMode();
        tracks.repeatMode = getRepeatMode();
        tracks.ownerClassName = this.getClass().getName();
        playlist = tracks.build();
        refreshList();
      }
    }
    else
    {
      // While the manager is already loading or expanding, no new request is sent, and its result
      // arrives through PlaylistManagerReceiver. A fresh start still works out whether the refresh
      // item is needed.
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio623121_track_types,
          R.array.Audio623121_track_files);
        refreshNeeded = playlistExpandable;
      }
      // A spinner marks the expansion in progress. If the menu does not exist yet, the request is
      // remembered in progressPending.
      if (Audio623121_PlaylistManager.isExpanding(this))
      {
        startRefreshAnimation();
      }
    }

    // The hardware volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    LinearLayout contentAdView = (LinearLayout) findViewById(R.id
      .contentAdLayout);
    AdManager.loadBanner(this, contentAdView);

    // Records the display rotation; -1 remains when no display is returned.
    WindowManager windowManager =
      (WindowManager) getSystemService(WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if (display != null)
    {
      displayRotation = display.getRotation();
    }

    // Passing -1 makes applyThemeColor derive the tint from the toolbar theme.
    applyThemeColor(-1);
  }

  /**
   * Creates dialog 2 (track info) and dialog 3 (progress while info is fetched); other ids go to
   * the base class. A created dialog is reused by showDialog until removeDialog drops it.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog result = null;
    switch (id)
    {
    case 2:
      LayoutInflater inflater = LayoutInflater.from(this);
      // Inflated without a parent because the dialog supplies its own container. The fields are
      // filled later in onPrepareDialog.
      trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

      result = new android.support.v7.app.AlertDialog.Builder(this)
        .setTitle(R.string.audio_context_menu_track_info)
        .setView(trackInfoView)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          // OK and cancel both clear showingTrackInfo, so the dialog is not rebuilt after the next
          // recreation.
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            showingTrackInfo = false;
          }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            showingTrackInfo = false;
          }
        })
        .create();
      break;

    case 3:
      // Indeterminate because no lookup reports progress.
      ProgressDialog progressDialog = new ProgressDialog(this);
      result = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          // Cancelling stops the lookup and removes the dialog, so the next showDialog(3) creates
          // and prepares a new one. With no task running, cancelling only dismisses the dialog.
          if (infoTask != null)
          {
            infoTask.cancel(true);
            infoTask = null;
            pendingItem = null;
            removeDialog(3);
          }
        }
      });
      break;

    default:
      result = super.onCreateDialog(id);
      break;
    }
    return result;
  }

  /**
   * Inflates the options menu and adjusts the share and refresh items. The result comes from the
   * base class's createOptionsMenu.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // When sharing is enabled, the share item is forced into the action bar with its icon;
    // otherwise it is removed.
    if (shareActionEnabled)
    {
      MenuItem shareAction = menu.findItem(R.id.share);
      if (shareAction != null)
      {
        shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareAction != null)
        {
          shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareAction.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only when a refresh is possible. A spinner requested earlier starts
    // now that the item exists.
    if (refreshNeeded)
    {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressPending)
      {
        startRefreshAnimation();
      }
    }
    else
    {
      // Clearing the reference keeps startRefreshAnimation and stopRefreshAnimation from touching
      // a removed item.
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.createOptionsMenu(inflater, menu);
  }

  /**
   * Cancels any lookup and drops the lookup item and service reference before the base class tears
   * the activity down.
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
   * Handles options menu items; any item not consumed here is passed to the base class.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean consumed = false;
    String shareMessage = "";
    switch (item.getItemId())
    {
    // This entry only reports that there is no current track.
    case R.id.goto_current_track:
      android.widget.Toast.makeText(this, R.string.no_current_track,
        android.widget.Toast.LENGTH_LONG).show();
      consumed = true;
      break;

    // Saves the scroll position first, so the list can return to it once the expanded playlist is
    // shown.
    case R.id.refresh:
      saveListPosition();
      expandPlaylist();
      getEventKey();
      getString(R.string.Audio623121_activity_title);
      consumed = true;
      break;

    // The shuffle entries leave consumed false, so after the mode is set the base class also
    // receives the item.
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;

    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;

    // The repeat entries act only when a playlist exists; otherwise they fall through to the base
    // class.
    case R.id.repeat_mode_off:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        consumed = true;
      }
      break;

    case R.id.repeat_mode_single:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        consumed = true;
      }
      break;

    case R.id.repeat_mode_all:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        consumed = true;
      }
      break;

    // Share text prefers what the service is playing: its now-playing text, unless that is empty
    // or the no_track string, plus a space and the uri for a URL item. For the now-playing text
    // Song and a URL item, the message is the listening_to text around Song, then a space and the
    // uri.
    case R.id.share:
      String currentTitle = "";
      if ((audioService != null) && audioService.isPrepared())
      {
        currentTitle = audioService.getNowPlayingText();
        if ((currentTitle != null) && (currentTitle.length() > 0) &&
          !currentTitle.equals(getString(R.string.no_track)))
        {
          shareMessage = getString(R.string.listening_to, currentTitle);
        }
        AudioItem current = audioService.getCurrentItem();
        if ((current != null) && current.isUrl())
        {
          if (shareMessage.length() > 0) { shareMessage += " "; }
          shareMessage += current.uri;
        }
      }
      else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
      {
        // Without a prepared service, buildShareText describes the selected playlist item.
        shareMessage = buildShareText(playlist.getCurrentItem());
      }

      // An empty message falls back to the listening_to text built around the title from
      // MenuActionHandler.
      if (shareMessage.length() == 0)
      {
        String appName = MenuActionHandler.getTitle(this,
          lastIndex);
        shareMessage = getString(R.string.listening_to, appName);
      }

      // A plain-text SEND intent lets the user choose an app that accepts shared text.
      Intent nowPlayingIntent = new Intent(android.content.Intent.ACTION_SEND);
      nowPlayingIntent.setType("text/plain");
      nowPlayingIntent.putExtra(android.content.Intent.EXTRA_TEXT,
        shareMessage);
      startActivity(nowPlayingIntent);
      consumed = true;
      break;

    // The stop item is consumed even when the service is not bound.
    case R.id.stop:
      if (audioService != null)
      {
        startService(new Intent(audioService.getStopAction(), null, this,
          audioService.getClass()));
      }
      consumed = true;
      break;
    }

    boolean handled = (consumed != true) ? super.onOptionsItemSelected(item) :
      consumed;
    return handled;
  }

  /**
   * Saves the list position each time the activity leaves the foreground, and clears the
   * configChanging mark set by onRetainCustomNonConfigurationInstance.
   */
  @Override
  public void onPause()
  {
    super.onPause();
    saveListPosition();
    configChanging = false;
  }

  /**
   * For dialog 2, fills the view from the trackInfo fields. For dialog 3, starts the lookup whose
   * result will later fill those fields.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      // The fields are filled only while showingTrackInfo is set; the view exists once dialog 2
      // has been created.
      if (showingTrackInfo)
      {
        if (trackInfoView != null)
        {
          TextView title = (TextView) trackInfoView.findViewById(
            R.id.title_text);
          if (title != null)
          {
            // A null or empty title shows the track_has_no_title text instead.
            title.setText(((trackInfoTitle != null) &&
              (trackInfoTitle.length() > 0)) ? trackInfoTitle :
              getString(R.string.track_has_no_title));
          }

          // Each section has a heading, a separator and a text view. All three are shown when the
          // value is non-empty and gone otherwise, so a track with only a year shows just the year
          // section.
          View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
          View artistSep = trackInfoView.findViewById(R.id.artist_line);
          TextView artist = (TextView) trackInfoView.findViewById(
            R.id.artist_text);
          if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
          {
            if (artistTitle != null)
            {
              artistTitle.setVisibility(View.VISIBLE);
            }
            if (artistSep != null)
            {
              artistSep.setVisibility(View.VISIBLE);
            }
            if (artist != null)
            {
              artist.setText(trackInfoArtist);
              artist.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (artistTitle != null)
            {
              artistTitle.setVisibility(View.GONE);
            }
            if (artistSep != null)
            {
              artistSep.setVisibility(View.GONE);
            }
            if (artist != null) { artist.setVisibility(View.GONE); }
          }

          View albumTitle = trackInfoView.findViewById(R.id.album_heading);
          View albumSep = trackInfoView.findViewById(R.id.album_line);
          TextView album = (TextView) trackInfoView.findViewById(
            R.id.album_text);
          if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
          {
            if (albumTitle != null)
            {
              albumTitle.setVisibility(View.VISIBLE);
            }
            if (albumSep != null)
            {
              albumSep.setVisibility(View.VISIBLE);
            }
            if (album != null)
            {
              album.setText(trackInfoAlbum);
              album.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (albumTitle != null)
            {
              albumTitle.setVisibility(View.GONE);
            }
            if (albumSep != null)
            {
              albumSep.setVisibility(View.GONE);
            }
            if (album != null) { album.setVisibility(View.GONE); }
          }

          View yearTitle = trackInfoView.findViewById(R.id.year_heading);
          View yearSep = trackInfoView.findViewById(R.id.year_line);
          TextView year = (TextView) trackInfoView.findViewById(R.id
            .year_text);
          if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
          {
            if (yearTitle != null)
            {
              yearTitle.setVisibility(View.VISIBLE);
            }
            if (yearSep != null)
            {
              yearSep.setVisibility(View.VISIBLE);
            }
            if (year != null)
            {
              year.setText(trackInfoYear);
              year.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (yearTitle != null)
            {
              yearTitle.setVisibility(View.GONE);
            }
            if (yearSep != null)
            {
              yearSep.setVisibility(View.GONE);
            }
            if (year != null) { year.setVisibility(View.GONE); }
          }

          View scTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
          View scSep = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutCast = (TextView) trackInfoView.findViewById(R.id
            .shoutcast_text);
          if ((trackInfoShoutcast != null) &&
            (trackInfoShoutcast.length() > 0))
          {
            if (scTitle != null)
            {
              scTitle.setVisibility(View.VISIBLE);
            }
            if (scSep != null)
            {
              scSep.setVisibility(View.VISIBLE);
            }
            if (shoutCast != null)
            {
              shoutCast.setText(trackInfoShoutcast);
              shoutCast.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (scTitle != null)
            {
              scTitle.setVisibility(View.GONE);
            }
            if (scSep != null)
            {
              scSep.setVisibility(View.GONE);
            }
            if (shoutCast != null) { shoutCast.setVisibility(View.GONE); }
          }

          View descTitle = trackInfoView.findViewById(
            R.id.description_heading);
          View descSep = trackInfoView.findViewById(R.id.description_line);
          TextView description = (TextView) trackInfoView.findViewById(
            R.id.description_text);
          if ((trackInfoDescription != null) &&
            (trackInfoDescription.length() > 0))
          {
            if (descTitle != null)
            {
              descTitle.setVisibility(View.VISIBLE);
            }
            if (descSep != null)
            {
              descSep.setVisibility(View.VISIBLE);
            }
            if (description != null)
            {
              description.setText(trackInfoDescription);
              description.setVisibility(View.VISIBLE);
              // The scroll is posted so that it runs after the new description has been laid out.
              // trackInfoScrollY brings back the offset saved before recreation, or 0 for a new
              // result.
              final ScrollView scrollView = (ScrollView) trackInfoView
                .findViewById(R.id.scrollview);
              if (scrollView != null)
              {
                scrollView.post(new Runnable()
                {
                  @Override
                  public final void run()
                  {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else
          {
            if (descTitle != null)
            {
              descTitle.setVisibility(View.GONE);
            }
            if (descSep != null)
            {
              descSep.setVisibility(View.GONE);
            }
            if (description != null) { description.setVisibility(View.GONE); }
          }
        }
      }
    }
    else if (id == 3)
    {
      // Dialog 3 needs pendingItem; without it, an error is posted below.
      final AudioItem item = pendingItem;
      if (item != null)
      {
        // Live streams use a Shoutcast query unless their address matches lastBadHtml.
        if (item.type.isLiveStream())
        {
          if (isNewHtml(item.uri))
          {
            // The running task is kept so that cancelling the progress dialog can stop it.
            pendingItem = item;
            ShoutcastInfoTask.LoadListener trackInfoFoundListener =
              new Audio623121ShoutcastLoadListener(this, item);
            ShoutcastInfoTask streamTask =
              new ShoutcastInfoTask(trackInfoFoundListener);
            infoTask = streamTask;
            streamTask.execute(new String[]{item.uri});
          }
          else
          {
            // Address already known to give no info; show the basic info.
            showTrackInfo(item, ShoutcastInfo.empty());
          }
          return;
        }

        // Asset tracks and other tracks share one listener, which hands the result to an
        // Audio623121TrackInfoListener made for this item.
        pendingItem = item;
        TrackInfoListener trackInfoFoundListener =
          new TrackInfoListener()
          {
            @Override
            public final void onTrackInfo(TrackInfo info)
            {
              new Audio623121TrackInfoListener(Audio623121.this, item).onTrackInfo(info);
            }
          };
        // Asset tracks are read through an AssetFileDescriptor, with the playlist folder as a
        // prefix when there is one. For example, folder music and uri a.mp3 open music/a.mp3.
        if (item.isAsset())
        {
          AssetInfoTask assetTask = new AssetInfoTask(trackInfoFoundListener);
          infoTask = assetTask;
          try
          {
            String name = item.uri;
            String folder = (playlist != null) ? playlist.folder : null;
            if ((folder != null) && !"".equals(folder))
            {
              name = folder + "/" + item.uri;
            }
            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(name)});
          }
          catch (IOException e)
          {
            // Opening the asset failed. The lookup state is cleared, and the dialog removal and
            // error toast are posted so they run after onPrepareDialog returns.
            e.printStackTrace();
            infoTask = null;
            pendingItem = null;
            if (handler != null)
            {
              handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  removeDialog(3);
                  showToast(getString(R.string.error_getting_track_info_file,
                    item.uri));
                }
              });
            }
          }
          return;
        }

        // Any other track is treated as an address for StreamInfoTask.
        StreamInfoTask streamTask = new StreamInfoTask(trackInfoFoundListener);
        infoTask = streamTask;
        streamTask.execute(new String[]{item.uri});
        return;
      }
      // With no item to look up, the progress dialog is removed and a generic error is shown. This
      // is also posted to run after the method returns.
      if (handler != null)
      {
        handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            removeDialog(3);
            showToast(getString(R.string.error_getting_track_info));
          }
        });
      }
    }
  }

  /**
   * Marks the radio entries that match the current shuffle and repeat modes each time the menu
   * opens, so they follow changes made from the control bar.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Select the appropriate radio button on the shuffle sub-menu.
    MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenuItem != null)
    {
      SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
      if (shuffleMenu != null)
      {
        MenuItem tmpItem;
        Playlist.ShuffleMode shuffle = getShuffleMode();
        if (shuffle == Playlist.ShuffleMode.SEQUENTIAL)
        {
          tmpItem = shuffleMenu.findItem(R.id.shuffle_mode_off);
        }
        else
        {
          tmpItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
        }
        if (tmpItem != null) { tmpItem.setChecked(true); }
      }
    }

    // Select the appropriate radio button on the repeat sub-menu.
    MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatMenuItem != null)
    {
      SubMenu repeatMenu = repeatMenuItem.getSubMenu();
      if (repeatMenu != null)
      {
        MenuItem tmpItem;
        Playlist.RepeatMode repeat = getRepeatMode();
        switch (repeat)
        {
        case OFF:
          tmpItem = repeatMenu.findItem(R.id.repeat_mode_off);
          break;

        case ONE_TRACK:
          tmpItem = repeatMenu.findItem(R.id.repeat_mode_single);
          break;

        case ALL_TRACKS:
          tmpItem = repeatMenu.findItem(R.id.repeat_mode_all);
          break;

        // An unexpected repeat mode shows as off.
        default:
          tmpItem = repeatMenu.findItem(R.id.repeat_mode_off);
          break;
        }
        if (tmpItem != null) { tmpItem.setChecked(true); }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Request codes 1, 2 and 3 are the ringtone, notification and alarm requests from
   * checkStoragePermissionThenSet. Only the first grant result is read, and an empty result counts
   * as refused.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[],
                                         int[] grantResults)
  {

    switch (requestCode)
    {
    case 1:
      {
        if ((grantResults.length > 0) && (grantResults[0] ==
          android.content.pm.PackageManager.PERMISSION_GRANTED))
        {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
    case 2:
      {
        if ((grantResults.length > 0) && (grantResults[0] ==
          android.content.pm.PackageManager.PERMISSION_GRANTED))
        {
          setAsSound(pendingTrackIndex,
            RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
    case 3:
      {
        if ((grantResults.length > 0) && (grantResults[0] ==
          android.content.pm.PackageManager.PERMISSION_GRANTED))
        {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
    default:
      {
        super.onRequestPermissionsResult(requestCode, permissions,
          grantResults);
        break;
      }
    }
    // The pending request is cleared whatever the outcome, so a later result cannot act on a stale
    // track.
    pendingType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * When returning with an expandable playlist, refreshes ads and lets the manager's last status
   * choose the next step. EXPANDED expands again, SAVED reloads with a one-day maximum age, and
   * any other status does nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus status = Audio623121_PlaylistManager.readStatus(this);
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
   * Marks that the activity is being recreated for a configuration change; onPause clears the
   * mark.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Stores what onCreate needs to rebuild the info dialogs, the spinner, the refresh item and the
   * title after recreation, under the keys onCreate reads.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // The pending item is stored only while a lookup runs, so its absence after restore means
    // there is nothing to resume.
    if (pendingItem != null)
    {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The live scroll offset is captured only while the info dialog is up. Otherwise the key is
    // absent and onCreate restores 0.
    if (showingTrackInfo && (trackInfoView != null))
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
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
    outState.putBoolean("StartProgressWhenActionReady", progressPending);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Binds both services and registers the receivers for service, ringtone, playlist manager and
   * cache broadcasts. Then it refreshes the controls from whatever state is known.
   */
  @Override
  public void onStart()
  {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    // BIND_AUTO_CREATE creates the service if needed, and the START action and player type 0
    // travel in the bind intent. bindPending prevents a second bind before onServiceConnected
    // runs.
    if (!serviceBound && !bindPending)
    {
      bindPending = true;
      Intent audioServiceIntent = new Intent(
        "com.mivorio.dev609878.app582424.audio.action.START", null,
        this, AudioService.class);
      audioServiceIntent.putExtra(
        "com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
      bindService(audioServiceIntent, audioConnection,
        Context.BIND_AUTO_CREATE);
    }
    if (!cacheServiceBound)
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

    // Listens for state, now-playing text, position, track and error broadcasts. These arrive
    // through LocalBroadcastManager, so only senders in this process reach the receiver.
    if (audioServiceReceiver == null)
    {
      IntentFilter audioFilter = new IntentFilter(
        "com.mivorio.dev609878.app582424.broadcast.STATE_CHANGED");
      audioFilter.addAction(
        "com.mivorio.dev609878.app582424.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction(
        "com.mivorio.dev609878.app582424.broadcast.POSITION_CHANGED");
      audioFilter.addAction(
        "com.mivorio.dev609878.app582424.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.mivorio.dev609878.app582424.broadcast.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
      {
        localBroadcastManager.registerReceiver(audioServiceReceiver,
          audioFilter);
      }
    }

    // Receives the outcome of the SetRingtoneService requests that setAsSound starts.
    if (ringtoneReceiver == null)
    {
      IntentFilter ringtoneFilter = new IntentFilter(
        "com.mivorio.dev609878.app582424.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction(
        "com.mivorio.dev609878.app582424.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
      {
        localBroadcastManager.registerReceiver(ringtoneReceiver,
          ringtoneFilter);
      }
    }

    // Covers each result the playlist manager reports for load, expand and save requests,
    // including errors.
    if (playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter(
        "com.mivorio.dev609878.app582424.Audio623121.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction(
        "com.mivorio.dev609878.app582424.Audio623121.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction(
        "com.mivorio.dev609878.app582424.Audio623121.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction(
        "com.mivorio.dev609878.app582424.Audio623121.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction(
        "com.mivorio.dev609878.app582424.Audio623121.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
      {
        localBroadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // Any cache status, download, delete or error broadcast restarts CacheSyncTask.
    if (cacheServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev609878.app582424.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.mivorio.dev609878.app582424.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev609878.app582424.AudioCache.broadcast.DELETED");
      filter.addAction("com.mivorio.dev609878.app582424.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheServiceReceiver = new AudioCacheServiceReceiver();
      localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
    }

    // Before the service connects, this shows the empty state; onServiceConnected calls it again.
    updateControls();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding. Then it
   * cancels the cache sync, unbinds both services, unregisters every receiver and stops the
   * spinner.
   */
  @Override
  public void onStop()
  {
    super.onStop();
    if (playlistExpandable && !Audio623121_PlaylistManager
      .isSavingOrExpanding(this))
    {
      savePlaylist();
    }
    if (cacheTask != null)
    {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    if (serviceBound)
    {
      unbindService(audioConnection);
      serviceBound = false;
      bindPending = false;
    }

    if (cacheServiceBound)
    {
      unbindService(cacheConnection);
      cacheServiceBound = false;
    }
    if (audioServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    if (cacheServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
      cacheServiceReceiver = null;
    }
    // Dropping these cached views makes the next updateControls and setTrackTitle look them up
    // again.
    titleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  /**
   * A background of -1 leaves the control bar background unchanged. The primary colour goes to
   * applyThemeColor, where -1 means derive it from the theme.
   */
  @Override
  protected final void applyColors(int background, int primary)
  {
    if (background != -1)
    {
      backgroundColor = background;
      LinearLayout musicControls = (LinearLayout)
        findViewById(R.id.music_controls);
      if (musicControls != null)
      {
        musicControls.setBackgroundColor(backgroundColor);
      }
    }
    applyThemeColor(primary);
  }

  /**
   * This method is called when a context menu option is selected.
   *
   * @param item The MenuItem selected from context menu pop up
   * @return Returns true if the selection was handled here
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    boolean handled = false;
    String shareText = "";
    // The item id carries the track index and the group id the action, as set by
    // onCreateItemContextMenu. An id of -1 goes straight to the base class.
    int index = item.getItemId();
    if (index != -1)
    {
      Intent intent = null;
      handled = true;
      switch (item.getGroupId())
      {
      // Setting a sound needs WRITE_SETTINGS first. Once that is granted, the storage permission
      // is checked and the sound is set. Codes 1, 2 and 3 (ringtone, notification, alarm) are
      // carried through both steps.
      case 1:
        if (ringtoneMenuEnabled)
        {
          if (canWriteSettings())
          {
            checkStoragePermissionThenSet(1, index);
          }
          else
          {
            requestWriteSettingsPermission(1, index);
          }
        }
        break;

      case 2:
        if (notificationMenuEnabled)
        {
          if (canWriteSettings())
          {
            checkStoragePermissionThenSet(2, index);
          }
          else
          {
            requestWriteSettingsPermission(2, index);
          }
        }
        break;

      case 3:
        if (alarmMenuEnabled)
        {
          if (canWriteSettings())
          {
            checkStoragePermissionThenSet(3, index);
          }
          else
          {
            requestWriteSettingsPermission(3, index);
          }
        }
        break;

      case 4:
        // Sharing from a row describes that row's item rather than the one playing. It falls back
        // to the listening_to text around the MenuActionHandler title.
        if (shareMenuEnabled)
        {
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(index);

            if (audioItem != null)
            {
              shareText = buildShareText(audioItem);

              if (shareText.length() == 0)
              {
                String appName = MenuActionHandler.getTitle(this,
                  lastIndex);
                shareText = getString(R.string.listening_to, appName);
              }

              intent = new Intent(android.content.Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
            }
            else
            {
              android.widget.Toast.makeText(this, R.string
                .error_could_not_get_selected_item, android.widget
                .Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            android.widget.Toast.makeText(this, R.string
              .error_no_playlist,
              android.widget.Toast.LENGTH_LONG).show();
          }
          if (intent != null) { startActivity(intent); }
        }
        break;

      case 6:
        // Track info stores the item and then shows dialog 3, whose onPrepareDialog starts the
        // lookup.
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null)
          {
            pendingItem = audioItem;
            showDialog(3);
          }
        }
        break;

      case 11:
        // Download and play applies only to downloadable, non-live items. The cache service
        // receives a PendingIntent that later asks AudioService to play this index from this
        // playlist. That intent also carries a nested PendingIntent that reloads the saved JSON
        // playlist.
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(index);
          if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type
            .isLiveStream())
          {
            // Each PendingIntent gets a fresh request code from IdGenerator, so a PendingIntent
            // made for an earlier download is not matched and reused for this one.
            int requestCode = IdGenerator.next();
            Playlist currentPlaylist = playlist;
            String fileName = audioItem.title;
            Intent autoPlayIntent = new Intent(
              "com.mivorio.dev609878.app582424.audio.action.PLAY", null, this,
              AudioService.class);
            autoPlayIntent.putExtra(
              "com.mivorio.dev609878.app582424.extra.TRACK_INDEX", index);
            autoPlayIntent.putExtra(
              "com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null)
            {
              autoPlayIntent.putExtra(
                "com.mivorio.dev609878.app582424.extra.PLAYLIST_ID",
                currentPlaylist.id);
            }
            autoPlayIntent.putExtra(
              "com.mivorio.dev609878.app582424.extra.PLAYLIST_MANAGER_PREFIX",
              Audio623121_PlaylistManager.getKeyPrefix());
            // The title extra is added only when the item has a non-empty title.
            if ((fileName != null) && !fileName.isEmpty())
            {
              autoPlayIntent.putExtra(
                "com.mivorio.dev609878.app582424.extra.TITLE", fileName);
            }
            Intent playlistLoadIntent = Audio623121_PlaylistManager
              .createLoadIntent(this, "Audio623121_playlist.json");
            autoPlayIntent.putExtra(
              "com.mivorio.dev609878.app582424.extra.PLAYLIST_LOAD_INTENT",
              PendingIntent.getService(this, IdGenerator.next(),
                playlistLoadIntent, 0));
            PendingIntent autoPlay = PendingIntent.getService(this,
              requestCode, autoPlayIntent, 0);
            if (autoPlay != null)
            {
              // A bound cache service is called directly. Otherwise the same request goes out as a
              // DOWNLOAD start intent, with the autoplay flag and the PendingIntent as extras.
              if (cacheService != null)
              {
                cacheService.startDownload(audioItem.uri, false, true, autoPlay);
              }
              else
              {
                Intent downloadIntent = new Intent(
                  "com.mivorio.dev609878.app582424.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra(
                  "com.mivorio.dev609878.app582424.extra.FROM_URI", audioItem.uri);
                downloadIntent.putExtra(
                  "com.mivorio.dev609878.app582424.extra.AUTOPLAY", true);
                downloadIntent.putExtra(
                  "com.mivorio.dev609878.app582424.extra.AUTOPLAY_INTENT",
                  autoPlay);
                startService(downloadIntent);
              }
              getEventKey();
              getString(R.string.Audio623121_activity_title);
            }
            else
            {
              android.widget.Toast.makeText(this, R.string
                .error_unable_to_start_audio_service, android.widget
                .Toast.LENGTH_LONG).show();
            }
          }
        }
        break;

      case 12:
        // Download only: the same conditions as download and play, with autoplay false.
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(index);
          if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type
            .isLiveStream())
          {
            if (cacheService != null)
            {
              cacheService.download(audioItem.uri);
            }
            else
            {
              Intent downloadIntent = new Intent(
                "com.mivorio.dev609878.app582424.AudioCache.action.DOWNLOAD",
                null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra(
                "com.mivorio.dev609878.app582424.extra.FROM_URI", audioItem.uri);
              downloadIntent.putExtra(
                "com.mivorio.dev609878.app582424.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
          }
        }
        break;

      case 13:
        // Cancelling needs the bound cache service; without it the selection does nothing.
        if ((playlist != null) && (cacheService != null))
        {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null)
          {
            cacheService.cancelDownload(audioItem.uri);
          }
        }
        break;

      case 14:
      case 15:
        // Both ids play the chosen track.
        playTrack(index);
        getEventKey();
        getString(R.string.Audio623121_activity_title);
        break;

      case 16:
        {
          // Pause and stop apply only when the service holds this playlist and this row is its
          // current track. Auto resume is turned off and the start position reset first.
          if ((audioService != null) && (playlist != null) &&
            playlist.isSamePlaylist(audioService.getPlaylist()) &&
            playlist.isCurrentIndex(index))
          {
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent pauseIntent = new Intent(
              audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseIntent);
          }
          break;
        }
      case 17:
        {
          if ((audioService != null) && (playlist != null) &&
            playlist.isSamePlaylist(audioService.getPlaylist()) &&
            playlist.isCurrentIndex(index))
          {
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent stopIntent = new Intent(
              audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
          }
          break;
        }
      case 18:
        {
          // Resetting progress on the current track seeks the player to 0 and, with the cache
          // service, zeroes the cached progress. For other tracks only the cached progress is
          // zeroed, which needs the cache service. The list is redrawn only when something was
          // reset.
          boolean reset = false;
          if (audioService != null && playlist != null)
          {
            if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(index))
            {
              audioService.startPosition = 0;
              audioService.setAutoResume(false);
              audioService.seekTo(0);
              if (cacheService != null)
              {
                cacheService.setProgress(playlist.getUri(index), 0);
              }
              reset = true;
            }
            else if (cacheService != null)
            {
              cacheService.setProgress(playlist.getUri(index), 0);
              reset = true;
            }
          }
          if (reset)
          {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) { adapter.notifyDataSetChanged(); }
          }
          break;
        }

      case 19:
        // Deletes the cached download, either directly or through a DELETE start intent.
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null)
          {
            if (cacheService != null)
            {
              cacheService.deleteCachedFile(audioItem.uri);
            }
            else
            {
              Intent cacheIntent = new Intent(
                "com.mivorio.dev609878.app582424.AudioCache.action.DELETE",
                null, getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra(
                "com.mivorio.dev609878.app582424.extra.FROM_URI", audioItem.uri);
              startService(cacheIntent);
            }
          }
        }
        break;

      default:
        // Unknown groups are not handled here and go to the base class.
        handled = false;
        break;
      }
    }
    return handled || super.onContextItemSelected(item);
  }

  /**
   * Builds the per-track menu for a valid index. Action codes become group ids and the track index
   * becomes the item id, so onContextItemSelected can recover both.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
  {
    if ((playlist != null) && playlist.isValidIndex(trackIndex))
    {
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null)
      {
        // A missing item still gets the sound and share entries under a generic header, but no
        // info or download entries.
        menu.setHeaderTitle(item.title);
        menu.add(6, trackIndex, 0, R.string
          .audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry appears only on devices with a phone type.
      if (ringtoneMenuEnabled && hasPhoneService())
      {
        menu.add(1, trackIndex, 0, R.string
          .audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled)
      {
        menu.add(2, trackIndex, 0, R.string
          .audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled)
      {
        menu.add(3, trackIndex, 0, R.string
          .audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled)
      {
        menu.add(4, trackIndex, 0,
          R.string.audio_context_menu_share);
      }
      if ((item != null) && item.isDownloadable())
      {
        menu.add(11, trackIndex, 0, R.string
          .audio_context_menu_download_and_play);
        menu.add(12, trackIndex, 0, R.string
          .audio_context_menu_download);
        menu.add(13, trackIndex, 0, R.string
          .audio_context_menu_cancel_download);
        menu.add(19, trackIndex, 0, R.string
          .audio_context_menu_delete_download);
      }
    }
  }

  /**
   * Called when a row is chosen. Negative indexes are ignored; any other index plays at once.
   */
  @Override
  public final void onTrackSelected(int index)
  {
    if (index < 0) { return; }
    playTrack(index);
    getEventKey();
    getString(R.string.Audio623121_activity_title);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  /**
   * Lower-cases "Audio" and appends the suffix, giving audio_event.
   */
  private static String getEventKey()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Sets primaryColor and accentColor and tints the control bar. A colour of -1 means use the
   * contrast colour of the toolbar theme colour; if the theme attribute does not resolve, the
   * previous primary is kept. The accent blends the toolbar colour with primary, or equals primary
   * when there is no theme.
   */
  private void applyThemeColor(int color)
  {
    if (color == -1)
    {
      int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (theme != 0)
      {
        primaryColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this,
          theme));
      }
    }
    else
    {
      primaryColor = color;
    }

    accentColor = primaryColor;
    int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (theme != 0)
    {
      accentColor = ThemeUtils.blendColors(ThemeUtils.getThemeColor(this, theme),
        primaryColor);
    }

    // Play, pause, previous, next and the time and title texts take the primary colour. The
    // shuffle and repeat indicators take the accent, which the indicator updates later change per
    // mode. SRC_IN replaces each icon's colour while keeping its shape.
    ImageView colorizedView = (ImageView) findViewById(R.id.play);
    if (colorizedView != null)
    {
      colorizedView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    colorizedView = (ImageView) findViewById(R.id.pause);
    if (colorizedView != null)
    {
      colorizedView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView colorizedText = (TextView) findViewById(R.id.track_title);
    if (colorizedText != null)
    {
      colorizedText.setTextColor(primaryColor);
    }
    colorizedText = (TextView) findViewById(R.id.time_current);
    if (colorizedText != null)
    {
      colorizedText.setTextColor(primaryColor);
    }
    colorizedView = (ImageView) findViewById(R.id.prev);
    if (colorizedView != null)
    {
      colorizedView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    colorizedView = (ImageView) findViewById(R.id.next);
    if (colorizedView != null)
    {
      colorizedView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    colorizedView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (colorizedView != null)
    {
      colorizedView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    colorizedView = (ImageView) findViewById(R.id.indicator_repeat);
    if (colorizedView != null)
    {
      colorizedView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    colorizedText = (TextView) findViewById(R.id.time_total);
    if (colorizedText != null)
    {
      colorizedText.setTextColor(primaryColor);
    }
  }

  /**
   * Below API 23 there is no runtime check, so the result is true.
   */
  private boolean canWriteSettings()
  {
    boolean result = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      result = Settings.System.canWrite(this);
    }
    return result;
  }

  /**
   * A device with no TelephonyManager counts as having phone service. Otherwise the phone type
   * must be something other than none.
   */
  private boolean hasPhoneService()
  {
    boolean result = true;
    TelephonyManager telManager = (TelephonyManager)
      getSystemService(Context.TELEPHONY_SERVICE);
    if (telManager != null)
    {
      result = telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    return result;
  }

  /**
   * setAsSound refuses to set any sound when this returns false.
   */
  private static boolean isExternalStorageMounted()
  {
    return Environment.MEDIA_MOUNTED.equals(Environment
      .getExternalStorageState());
  }

  /**
   * False when the cache service is unbound or the name is null or empty. Otherwise it checks for
   * a file at the path the cache service gives for that name.
   */
  private boolean hasCachedFile(String fileName)
  {
    return (cacheService != null) && (fileName != null) &&
      (fileName.length() > 0) &&
      new File(cacheService.getFilePath(fileName)).exists();
  }

  /**
   * A null address is never new, so it cannot start a Shoutcast query.
   */
  private boolean isNewHtml(String html)
  {
    return (html != null) && !html.equals(lastBadHtml);
  }

  /**
   * Rebuilds the control bar from the service. The controls are live only while the service holds
   * this playlist; otherwise the seek bar is disabled and the times, buttons and title show the
   * empty state.
   */
  private void updateControls()
  {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      if ((audioService != null) && isPlayingThisPlaylist())
      {
        seekBar.setEnabled(true);
        // The duration becomes the seek bar maximum, so progress and position use the same unit. A
        // position of -1 shows 0:00 with progress 0.
        if (audioService.isPrepared())
        {
          seekBar.setMax(audioService.getDuration());
          // The now-playing text is pulled from the service only when the title view is not
          // cached, no text was set, or the title reads no_track.
          if ((titleView == null) || (statusText == null) ||
            statusText.equals(getString(R.string.no_track)))
          {
            setTrackTitle(audioService.getNowPlayingText());
          }
          String position = "0:00";
          int pos = audioService.getCurrentPosition();
          if (pos != -1)
          {
            seekBar.setProgress(pos);
            position = TimeFormatter.format(pos);
          }
          else
          {
            seekBar.setProgress(0);
          }
          setCurrentTime(position);
          position = "0:00";
          int len = audioService.getDuration();
          if (len != -1)
          {
            position = TimeFormatter.format(len);
          }
          setTotalTime(position);
          // Position polling starts only while playing, one second from now.
          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }

        // A user drag seeks the service only when it holds this playlist, but the time label
        // follows the thumb either way. Changes made by code are ignored.
        seekBar.setOnSeekBarChangeListener(new SeekBar
          .OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser)
          {
            if (fromUser && (audioService != null))
            {
              if (isPlayingThisPlaylist())
              {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar seekBar)
          {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar seekBar)
          {
          }
        });

        updatePlayPauseButtons(audioService.isPlaying());
      }
      else
      {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        // Stopping the blink leaves the time visible in the empty state.
        stopTimeBlink();
        // The list is redrawn against the new state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  // Toggles the current time display on each tick.
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      // Each tick sets visibility from titleBlink and then flips it, so the ticks alternate
      // between hidden and shown. Without a cached time view nothing toggles.
      if (currentTimeView != null)
      {
        currentTimeView.setVisibility(
          titleBlink ? View.VISIBLE : View.INVISIBLE);
        titleBlink = !titleBlink;
      }
    }
  });

  /**
   * Polls the service once a second and moves the seek bar and time label. It reposts itself only
   * while playing, so a pause ends the loop and updateControls restarts it later.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          String position = "0:00";
          int pos = audioService.getCurrentPosition();
          if (pos != -1)
          {
            position = TimeFormatter.format(pos);
            seekBar.setProgress(pos);
            setCurrentTime(position);
          }
          else
          {
            // A position of -1 still shows 0:00.
            seekBar.setProgress(pos);
            setCurrentTime(position);
          }

          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards. A
   * track-less playlist with the same id and the current modes is handed over first through
   * setCurrentPlaylist. The EXPAND intent then carries the array ids and file name.
   * PLAYLIST_EXPANDED or an expansion error stops the spinner started here.
   */
  private void expandPlaylist()
  {
    Intent startIntent = new Intent(
      "com.mivorio.dev609878.app582424.Audio623121.PlaylistManager.action.EXPAND",
      null, getApplicationContext(), Audio623121_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.id = "Audio623121/playlist_582424_609878_623121";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = this.getClass().getName();
    Audio623121_PlaylistManager.setCurrentPlaylist(expander.build());
    startIntent.putExtra(
      "com.mivorio.dev609878.app582424.PlaylistManager.extra.FILES_RES_ID",
      R.array.Audio623121_track_files);
    startIntent.putExtra(
      "com.mivorio.dev609878.app582424.PlaylistManager.extra.TITLES_RES_ID",
      R.array.Audio623121_track_titles);
    startIntent.putExtra(
      "com.mivorio.dev609878.app582424.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      R.array.Audio623121_track_descriptions);
    startIntent.putExtra(
      "com.mivorio.dev609878.app582424.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      R.array.Audio623121_track_types);
    startIntent.putExtra(
      "com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME",
      "Audio623121_playlist.json");
    startIntent.putExtra(
      "com.mivorio.dev609878.app582424.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
      true);
    startService(startIntent);
    startRefreshAnimation();
  }

  /**
   * Publishes this playlist to the manager before sending SAVE, so the list is in place when the
   * manager handles the intent.
   */
  private void savePlaylist()
  {
    Intent saveIntent = new Intent(
      "com.mivorio.dev609878.app582424.Audio623121.PlaylistManager.action.SAVE",
      null, this, Audio623121_PlaylistManager.class);
    saveIntent.putExtra(
      "com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME",
      "Audio623121_playlist.json");
    Audio623121_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  /**
   * Asks the manager to load the saved JSON if it is no older than maxAge milliseconds. The answer
   * is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
   */
  private void loadPlaylist(long maxAge)
  {
    Intent loadIntent = new Intent(
      "com.mivorio.dev609878.app582424.Audio623121.PlaylistManager.action.LOAD",
      null, this, Audio623121_PlaylistManager.class);
    loadIntent.putExtra(
      "com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME",
      "Audio623121_playlist.json");
    loadIntent.putExtra(
      "com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS",
      maxAge);
    startService(loadIntent);
  }

  /**
   * Shows the current playlist, creating the adapter on first use and otherwise swapping its
   * playlist. It then restores the scroll position and runs any pending autoplay.
   */
  private void refreshList()
  {
    if (recyclerView == null) { return; }
    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(
        new PlaylistAdapter(this, this, this, playlist,
          R.layout.audio_list_row_audio623121));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListPosition();

    if (playlist != null)
    {
      if (audioService != null)
      {
        // A pending autoplay starts only when the service is stopped, or paused on a different
        // playlist, so it does not interrupt playback; either way the request is used up. Without
        // a bound service, the request waits for onServiceConnected.
        if (autoPlayTrack >= 0)
        {
          boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() &&
            !samePlaylist))
          {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
        }
        else if (refreshPending)
        {
          // A pending refresh starts track 0 under the same conditions.
          boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() &&
            !samePlaylist))
          {
            playTrack(0);
          }
        }
        else
        {
          // With nothing pending, refreshPending is left unchanged.
          return;
        }
        refreshPending = false;
      }
    }
  }

  /**
   * If the refresh item exists, its action view becomes a ProgressBar. Before the menu exists, the
   * request is kept in progressPending for onCreateOptionsMenu.
   */
  private void startRefreshAnimation()
  {
    boolean pending = true;
    if (refreshItem != null)
    {
      pending = false;
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
    }
    progressPending = pending;
  }

  /**
   * Restores the refresh icon and drops any pending spinner request.
   */
  private void stopRefreshAnimation()
  {
    if (refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
    }
    progressPending = false;
  }

  /**
   * Builds a one-line description of a track and wraps it in the listening_to format. With a
   * title, whichever of artist, album and year are non-empty follow in parentheses, separated by
   * commas, and a URL item then gets a space and its uri. Without a title, only the uri is used. A
   * null item gives the format around an empty string.
   */
  private String buildShareText(AudioItem audioItem)
  {
    StringBuilder shareText = new StringBuilder();

    if (audioItem != null)
    {
      String title = audioItem.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;
        boolean artistValid = (artist != null) && (artist.length() > 0);
        boolean albumValid = (album != null) && (album.length() > 0);
        boolean yearValid = (year != null) && (year.length() > 0);
        if (!artistValid && !albumValid && !yearValid)
        {
          shareText.append(title);
        }
        else
        {
          shareText.append(title);
          shareText.append(" (");
          // For example, title Song, artist Band, no album and year 1999 give Song (Band, 1999),
          // and a title alone gives Song.
          if (artistValid)
          {
            shareText.append(artist);
            if (albumValid)
            {
              shareText.append(", ");
              shareText.append(album);
            }
            if (yearValid)
            {
              shareText.append(", ");
              shareText.append(year);
            }
          }
          else if (albumValid)
          {
            shareText.append(album);
            if (yearValid)
            {
              shareText.append(", ");
              shareText.append(year);
            }
          }
          else if (yearValid)
          {
            shareText.append(year);
          }
          shareText.append(")");
        }

        if (audioItem.isUrl())
        {
          if (shareText.length() > 0) { shareText.append(" "); }
          shareText.append(audioItem.uri);
        }
      }
      else
      {
        String url = audioItem.uri;
        if ((url != null) && (url.length() > 0))
        {
          shareText.append(audioItem.uri);
        }
      }
    }

    String s = getString(R.string.listening_to, shareText.toString());
    return s;
  }

  /**
   * Selects the track locally. If the adapter has an item at that index and the service is bound,
   * it hands this playlist to the service and sends PLAY for the index, from the start and without
   * auto resume. Without a service nothing plays.
   */
  private void playTrack(int trackIndex)
  {
    if (playlist != null)
    {
      playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = (adapter != null) ? adapter.getItem(trackIndex)
      : null;
    if (item != null)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoResume(false);
        Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null,
          this, audioService.getClass());
        audioServiceIntent.putExtra(
          "com.mivorio.dev609878.app582424.extra.TRACK_INDEX", trackIndex);
        startService(audioServiceIntent);
        // Clearing the cached title view makes the next setTrackTitle look it up again.
        titleView = null;
        // If the binding was dropped, the same intent is used to bind again; otherwise the
        // controls are refreshed at once.
        if (!serviceBound)
        {
          bindPending = true;
          bindService(audioServiceIntent, audioConnection,
            Context.BIND_AUTO_CREATE);
        }
        else
        {
          updateControls();
        }
      }
    }
  }

  /**
   * True when the bound service holds a playlist that isSamePlaylist matches with this one,
   * whether or not it is playing.
   */
  private boolean isPlayingThisPlaylist()
  {
    boolean result = false;
    if ((audioService != null) && (playlist != null) &&
      playlist.isSamePlaylist(audioService.getPlaylist()))
    {
      result = true;
    }
    return result;
  }

  /**
   * Exactly one of play and pause is visible: pause only when playing and the service holds this
   * playlist. Buttons that are not cached are looked up again.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean showPauseButton =
      (playing && isPlayingThisPlaylist());
    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      if (!showPauseButton)
      {
        playButton.setVisibility(View.VISIBLE);
      }
      else
      {
        playButton.setVisibility(View.GONE);
      }
    }
    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      if (showPauseButton)
      {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else
      {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Scrolls to the row saved by saveListPosition in the activity's own preferences, or to row 0
   * when none was saved.
   */
  private void restoreListPosition()
  {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null)
    {
      int index = prefs.getInt("listIndex", 0);
      if (layoutManager != null)
      {
        layoutManager.scrollToPosition(index);
      }
    }
  }

  /**
   * Saves the first fully visible row, or 0 when no row is fully visible. With a playlist it also
   * saves the player state and current index. commit writes synchronously.
   */
  private void saveListPosition()
  {
    if (layoutManager != null)
    {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION) { index = 0; }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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
   * The stored REPEAT_MODE wins. Because that lookup defaults to OFF, the playlist and the service
   * are consulted only when no preferences object is returned. An unknown stored name makes
   * valueOf throw IllegalArgumentException.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode repeat = loadRepeatMode();
    if (repeat == null)
    {
      repeat = Playlist.RepeatMode.OFF;
      if (playlist != null)
      {
        repeat = playlist.repeatMode;
      }
      else if (audioService != null)
      {
        repeat = audioService.getRepeatMode();
      }
    }
    return repeat;
  }

  /**
   * Same order as getRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as the default.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode shuffle = loadShuffleMode();
    if (shuffle == null)
    {
      shuffle = Playlist.ShuffleMode.SEQUENTIAL;
      if (playlist != null)
      {
        shuffle = playlist.shuffleMode;
      }
      else if (audioService != null)
      {
        shuffle = audioService.getShuffleMode();
      }
    }
    return shuffle;
  }

  private Playlist.RepeatMode loadRepeatMode()
  {
    // Returns null only when no preferences object is available.
    Playlist.RepeatMode result = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      String repeatId = prefs.getString("REPEAT_MODE",
        Playlist.RepeatMode.OFF.name());
      result = Playlist.RepeatMode.valueOf(repeatId);
    }
    return result;
  }

  private Playlist.ShuffleMode loadShuffleMode()
  {
    Playlist.ShuffleMode result = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      String shuffleId =
        prefs.getString("PLAYLIST_MODE", Playlist
          .ShuffleMode.SEQUENTIAL.name());
      result = Playlist.ShuffleMode.valueOf(shuffleId);
    }
    return result;
  }

  private void updateModeIndicators()
  {
    // Redraws both indicators from the current modes.
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  // Hands the given playlist to the service, keeping the service's current
  // track selected when both lists hold the same tracks.
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if ((audioService != null) && (newPlaylist != null))
    {
      // When the service has no playlist, the new one is handed over without any index matching.
      Playlist currentPlaylist = audioService.getPlaylist();
      if (currentPlaylist != null)
      {
        Playlist.prepare();
        // If the service's list is identical to this activity's list, the current index is left as
        // is. If it is not, a service list that is a different playlist ends the sync without
        // handing anything over.
        if (!currentPlaylist.isIdenticalTo(playlist))
        {
          if (!currentPlaylist.isSamePlaylist(newPlaylist))
          {
            return;
          }
          // The service's current index is kept when its item matches what the service is playing.
          // Otherwise the playing item is searched for in the new list, first as an item and then
          // by uri, and a valid result becomes the new current index.
          int index = currentPlaylist.getCurrentIndex();
          if ((index == -1) || !AudioItem.areSame(
            currentPlaylist.getItem(index), audioService.getCurrentItem()))
          {
            AudioItem current = audioService.getCurrentItem();
            if (current != null)
            {
              index = newPlaylist.indexOf(current);
              if (index == -1)
              {
                index = newPlaylist.indexOfUri(current.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index))
          {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new list takes the service's player state before it replaces the service's playlist,
        // and startPosition is set to 0.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * Checks, in order, that external storage is mounted, a playlist exists, the index gives an
   * item, the item is not a live stream and, for ringtones, the device has phone service; each
   * failure shows its own toast. Otherwise SetRingtoneService receives the item, the playlist
   * folder and the RingtoneManager type.
   */
  private void setAsSound(int index, int ringtoneType)
  {
    if (isExternalStorageMounted())
    {
      if (playlist != null)
      {
        AudioItem audioItem = playlist.isValidIndex(index) ?
          playlist.getItem(index) : null;
        if (audioItem != null)
        {
          if (audioItem.type.isLiveStream())
          {
            android.widget.Toast.makeText(this,
              getString(R.string.unable_to_set_live_stream,
                getSoundTypeName(ringtoneType)),
              android.widget.Toast.LENGTH_LONG).show();
          }
          else
          {
            if (!hasPhoneService() &&
              (ringtoneType == RingtoneManager.TYPE_RINGTONE))
            {
              android.widget.Toast.makeText(this,
                R.string.unable_to_set_ringtone_on_wifi,
                android.widget.Toast.LENGTH_LONG).show();
            }
            else
            {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra(
                "com.mivorio.dev609878.app582424.SetRingtoneService.AUDIO_ITEM",
                audioItem);
              intent.putExtra(
                "com.mivorio.dev609878.app582424.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
              intent.putExtra(
                "com.mivorio.dev609878.app582424.SetRingtoneService.RINGTONE_TYPE",
                ringtoneType);
              startService(intent);
            }
          }
        }
        else
        {
          android.widget.Toast.makeText(this,
            R.string.error_could_not_get_selected_item,
            android.widget.Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        android.widget.Toast.makeText(this, R.string.error_no_playlist,
          android.widget.Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      android.widget.Toast.makeText(this,
        getString(R.string.unable_to_set_no_external_storage,
          getSoundTypeName(ringtoneType)),
        android.widget.Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Applies the mode to both playlists, updates the indicator and stores the mode under
   * PLAYLIST_MODE. A toast appears only when a message is given, so menu selections are silent.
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
    Playlist servicePlaylist = audioService != null ?
      audioService.getPlaylist() : null;
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE)
      {
        // After the local list is shuffled, the service's list is shuffled only when its order
        // differs from the local one.
        boolean sameOrder = ((playlist != null) &&
          servicePlaylist.hasSameOrder(playlist));
        if (!sameOrder)
        {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(mode);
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
   * Applies the mode to the service and the local list, updates the indicator and stores the mode
   * under REPEAT_MODE. A null message means no toast.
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
    updateRepeatIndicator(mode);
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

  /** Drops the pending track-info lookup (as showTrackInfo does first). */
  void resetTrackInfo()
  {
    infoTask = null;
    pendingItem = null;
  }

  /** Makes the track-info dialog open at its top. */
  void updateTrackInfoViews()
  {
    trackInfoScrollY = 0;
  }

  /** Removes the "getting track info" progress dialog. */
  void prepareTrackInfo()
  {
    removeDialog(3);
  }

  /**
   * Fills the info fields for a live stream and shows dialog 2. The lookup state is cleared at
   * once, and the dialog work is posted to the handler so it runs on the main thread whichever
   * thread calls this.
   */
  void showTrackInfo(final AudioItem item,
                             final ShoutcastInfo info)
  {
    infoTask = null;
    pendingItem = null;
    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          removeDialog(3);

          String shoutCast = "";
          // Only a real Shoutcast result, not the shared empty instance, adds the song after two
          // line separators and builds the status, listener, peak, maximum and bitrate lines. A
          // status of 0 reads offline and any other value online.
          if ((info != null) && (info != ShoutcastInfo.empty()))
          {
            String endl = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0)
            {
              trackInfoTitle = item.title + endl + endl + info.getSongTitle();
            }
            else
            {
              trackInfoTitle = item.title;
            }

            shoutCast = getString(info.status != 0 ?
              R.string.metadata_status_online :
              R.string.metadata_status_offline);
            shoutCast += endl + getString(R.string.metadata_current_listeners,
              info.currentListeners, info.uniqueListeners);
            shoutCast += endl + getString(R.string.metadata_peak_listeners,
              info.peakListeners);
            shoutCast += endl + getString(R.string.metadata_max_listeners,
              info.maxListeners);
            shoutCast += endl + getString(R.string.metadata_bitrate,
              info.bitrate);
          }
          else
          {
            trackInfoTitle = item.title;
          }
          trackInfoShoutcast = shoutCast;
          // Artist, album and year are cleared so values from an earlier track do not appear, and
          // the scroll resets so the dialog opens at the top.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
        }
      });
    }
  }

  /**
   * Sequential shows the plain shuffle icon in the accent colour. Shuffle keeps the current
   * drawable and tints it with the primary colour.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton shuffleButton =
      (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
    {
      switch (shuffleMode)
      {
      case SEQUENTIAL:
        shuffleButton.setImageDrawable(getResources().
          getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        break;

      case SHUFFLE:
        shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        break;

      default:
        shuffleButton.setImageDrawable(getResources().
          getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  /**
   * Off and all-tracks use the plain repeat icon, and one-track uses the single-repeat icon. Off
   * takes the accent tint and the active modes take the primary tint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    ImageView repeatButton =
      (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
    {
      switch (repeatMode)
      {
      case OFF:
        repeatButton.setImageDrawable(getResources().
          getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        break;

      case ONE_TRACK:
        repeatButton.setImageDrawable(getResources().
          getDrawable(R.drawable.ic_repeat_one_black_24dp));
        repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        break;

      case ALL_TRACKS:
        repeatButton.setImageDrawable(getResources().
          getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatButton.setColorFilter(ThemeUtils.resolveColor(this,
          R.attr.colorPrimary));
        repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        break;

      default:
        repeatButton.setImageDrawable(getResources().
          getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  /**
   * Looks the view up on first use and ignores a missing view; setTotalTime works the same way.
   */
  private void setCurrentTime(String currentTime)
  {
    if (currentTimeView == null)
    {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null)
    {
      currentTimeView.setText(currentTime);
    }
  }

  private void setTotalTime(String totalTime)
  {
    if (totalTimeView == null)
    {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null)
    {
      totalTimeView.setText(totalTime);
    }
  }

  /**
   * Records the text in statusText even when no title view exists, so it can be saved and compared
   * later.
   */
  private void setTrackTitle(String title)
  {
    statusText = title;
    if (titleView == null)
    {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null)
    {
      titleView.setText(title);
    }
  }

  /**
   * Needs a cached time view. Stopping restores VISIBLE so the time is not left hidden mid-blink.
   */
  private void stopTimeBlink()
  {
    if ((blinkTimer == null) || (currentTimeView == null)) { return; }
    blinkTimer.stop();
    currentTimeView.setVisibility(View.VISIBLE);
  }

  private void startTimeBlink()
  {
    if (blinkTimer != null)
    {
      blinkTimer.start();
    }
  }

  /**
   * Sets the sound once storage permission is held; otherwise it asks for the permission, using
   * the menu code as request code so onRequestPermissionsResult knows which sound to set. When the
   * system says an explanation is due, a confirm dialog comes first, and refusing or cancelling it
   * clears the pending request.
   */
  private void checkStoragePermissionThenSet(final int ringtoneType,
                                             final int trackIndex)
  {
    pendingType = ringtoneType;
    pendingTrackIndex = trackIndex;
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
      android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener()
          {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
              switch (which)
              {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio623121.this, new String[]
                  {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
                pendingType = -1;
                pendingTrackIndex = -1;
                break;

              default:
                pendingType = -1;
                pendingTrackIndex = -1;
                break;
              }
            }
          },
          new DialogInterface.OnCancelListener()
          {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
              pendingType = -1;
              pendingTrackIndex = -1;
            }
          });
      }
      else
      {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
          new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
      }
    }
    else
    {
      // Menu codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm.
      switch (ringtoneType)
      {
      case 1:
        setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;

      case 2:
        setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;

      case 3:
        setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
      }
      pendingType = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Records the request and offers to open the system screen where the user can allow this package
   * to write settings. The return arrives in onActivityResult under request code 50. Refusing or
   * cancelling clears the pending request.
   */
  private void requestWriteSettingsPermission(final int ringtoneType,
                                              final int trackIndex)
  {
    pendingType = ringtoneType;
    pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          switch (which)
          {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings
              .ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.mivorio.dev609878.app582424"));
            startActivityForResult(intent, 50);
            break;

          case DialogInterface.BUTTON_NEGATIVE:
            pendingType = -1;
            pendingTrackIndex = -1;
            break;

          default:
            pendingType = -1;
            pendingTrackIndex = -1;
            break;
          }
        }
      },
      new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          pendingType = -1;
          pendingTrackIndex = -1;
        }
      });
  }

  /**
   * The grant is judged by canWriteSettings rather than by the result code. With permission and a
   * complete pending request, the storage step follows; otherwise the request is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((pendingType != -1) && (pendingTrackIndex != -1))
        {
          checkStoragePermissionThenSet(pendingType, pendingTrackIndex);
        }
      }
      else
      {
        pendingType = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * One listener serves both buttons and tells them apart by its which argument. The cancel
   * listener covers a dialog dismissed by cancelling.
   */
  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener
                                   cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, listener)
      .setNegativeButton(android.R.string.cancel, listener)
      .setOnCancelListener(cancelListener)
      .create().show();
  }

  /**
   * Null or empty messages are ignored. A single short Toast is created on first use, and later
   * calls replace its text.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (toast == null)
      {
        toast = android.widget.Toast.makeText(this, "", android.widget
          .Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * A named preferences file holding the shuffle and repeat modes, separate from the activity-only
   * preferences that hold the list position.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.mivorio.dev609878.app582424.AudioActivity",
      Context.MODE_PRIVATE);
  }

  /**
   * Maps a RingtoneManager type to its display name for toasts; any other value throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int ringtoneType)
  {
    String result;
    switch (ringtoneType)
    {
    case RingtoneManager.TYPE_RINGTONE:
      result = getString(R.string.ringtone);
      break;

    case RingtoneManager.TYPE_NOTIFICATION:
      result = getString(R.string.notification_sound);
      break;

    case RingtoneManager.TYPE_ALARM:
      result = getString(R.string.alarm_sound);
      break;

    default:
      throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return result;
  }

  /**
   * On connection, takes the service from the binder, refreshes the controls and reconciles the
   * playlists. An empty service receives this list without playing. A matching service list
   * replaces this one, so both share one instance and the adapter shows it. A pending autoplay or
   * refresh then plays.
   */
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
      audioService = (AudioService) ((ServiceBinder) service)
        .serviceRef.get();
      serviceBound = true;
      updateControls();

      if ((audioService != null) && isPlayingThisPlaylist() &&
        (audioService.getState() == AudioService.PlaybackState.Paused))
      {
        // A service paused on this playlist starts the time blink straight away.
        startTimeBlink();
      }
      if ((playlist != null) && (audioService != null))
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        // A missing or empty service playlist means the service has nothing
        // queued yet; hand it this playlist without starting playback.
        if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
        {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
        }
        else if (playlist.isSamePlaylist(servicePlaylist))
        {
          playlist = servicePlaylist;
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
          PlaylistAdapter adapter =
            (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.setPlaylist(servicePlaylist);
          }
        }

        // Unlike refreshList, this plays without checking whether the service is busy.
        if (autoPlayTrack >= 0)
        {
          // playTrack will set the track index.
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          refreshPending = false;
        }
        else if (refreshPending)
        {
          playTrack(0);
          refreshPending = false;
        }
      }

      updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the bound flag is cleared here.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    // Once connected, the cache service is told to switch to audio_cache.dat and then to merge
    // Audio623121_cache.dat, in that order.
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
      cacheService = (AudioCacheService) ((ServiceBinder) service)
        .serviceRef.get();
      cacheServiceBound = true;
      cacheService.switchCache("audio_cache.dat");
      cacheService.mergeCache("Audio623121_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheServiceBound = false;
      playbackTimer = null;
    }
  };

  /**
   * Reconciles each track's cache entry off the main thread and reports whether anything changed,
   * so onPostExecute can redraw. The activity field must be set before execute. The task reads the
   * activity's playlist and services directly.
   */
  final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
  {
    Audio623121 activity;

    @Override
    protected final Boolean doInBackground(Object... params)
    {
      boolean modified = false;
      Playlist playlist = activity.playlist;
      if ((playlist == null) || (activity.cacheService == null))
      {
        if (activity.playlist != null)
        {
          AudioCacheService cacheService = activity.cacheService;
        }
        return modified;
      }

      boolean cachingOn = CachePolicy.isCacheEnabled();
      boolean prefetchOn = CachePolicy.isDownloadAllowed();
      // With a bound service, the entries also follow the player: stale playing or streaming
      // states are stopped, and the current track takes the player's state.
      if (activity.audioService != null)
      {
        boolean sameIsPlaying =
          playlist.isSamePlaylist(activity.audioService.getPlaylist());
        // lastItem is the service's current item only when the service plays this playlist.
        AudioItem lastItem = (sameIsPlaying) ?
          activity.audioService.getCurrentItem() : AudioItem.empty();
        int size = playlist.size();
        // Return true if we made a change, so the list gets redrawn.
        modified = false;
        for (int i = 0; i < size; i++)
        {
          // If async task was cancelled, exit loop.
          if (isCancelled()) { break; }

          AudioItem item = playlist.getItem(i);
          if (item == null) { continue; }
          String uri = item.uri;

          boolean currentItem = item.isSameAs(lastItem);

          // If this track exists in the cache list, bring it up to date.
          if (activity.cacheService.containsItem(uri))
          {
            CacheItem cacheItem = activity.cacheService.getItem(uri);
            // A marked entry whose file is gone, or with caching off, is unmarked. A DOWNLOADED
            // entry is marked when its file exists and reset to NONE otherwise. For example, a
            // downloaded track whose file was deleted becomes NONE and sets modified to true.
            if (cacheItem.marked)
            {
              boolean fileExists = cachingOn &&
                activity.hasCachedFile(cacheItem.fileName);
              if (!fileExists)
              {
                activity.cacheService.setMarked(uri, false);
                modified = true;
              }
            }
            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
            {
              boolean fileExists = cachingOn &&
                activity.hasCachedFile(cacheItem.fileName);
              if (fileExists)
              {
                activity.cacheService.setMarked(uri, true);
              }
              else
              {
                activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
              }
              modified = true;
            }

            // If we have a queued item and prefetch is enabled, download it.
            CacheItem.CacheState state = cacheItem.state;
            // With prefetch allowed, queued tracks that are downloadable and not live start
            // downloading.
            if (prefetchOn && (state == CacheItem.CacheState.QUEUED))
            {
              if (item.isDownloadable() && !item.type.isLiveStream())
              {
                activity.cacheService.download(item.uri);
              }
            }
            else if ((state == CacheItem.CacheState.PLAYING) ||
              (state == CacheItem.CacheState.STREAMING))
            {
              // A PLAYING or STREAMING entry that is not the current track of this playlist in the
              // service is set to STOPPED.
              if (!sameIsPlaying || !currentItem)
              {
                activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                modified = true;
              }
            }
          }
          // The track being played from this list takes the player's state.
          if (sameIsPlaying && currentItem)
          {
            // The current track takes STREAMING or PLAYING while the player plays and PAUSED while
            // it is paused, and each write counts as a change.
            if (activity.audioService.isPlaying())
            {
              AudioCacheService cacheService = activity.cacheService;
              CacheItem.CacheState cacheState = activity.audioService.isStreaming() ?
                CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
              cacheService.setStatus(uri, cacheState);
              modified = true;
            }
            else if (activity.audioService.isPaused())
            {
              activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
              modified = true;
            }
          }
        }
      }
      else
      {
        // Without the service, only the file checks run.
        int size = playlist.size();

        modified = false;
        for (int i = 0; i < size; i++)
        {
          if (isCancelled()) { break; }
          AudioItem item = playlist.getItem(i);
          if (item == null) { continue; }
          String uri = item.uri;
          // If we find the item in the cache list, bring it up to date.
          if (activity.cacheService.containsItem(uri))
          {
            CacheItem cacheItem = activity.cacheService.getItem(uri);
            if (cacheItem.marked)
            {
              boolean fileExists = cachingOn &&
                activity.hasCachedFile(cacheItem.fileName);
              if (!fileExists)
              {
                activity.cacheService.setMarked(uri, false);
                modified = true;
              }
            }
            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
            {
              boolean fileExists = cachingOn &&
                activity.hasCachedFile(cacheItem.fileName);
              if (fileExists)
              {
                activity.cacheService.setMarked(uri, true);
              }
              else
              {
                activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
              }
              modified = true;
            }
          }
        }
      }

      return modified;
    }

    @Override
    protected final void onCancelled()
    {
    }

    /**
     * Redraws the list only when the task finished without being cancelled and changed something.
     */
    @Override
    protected final void onPostExecute(Boolean result)
    {
      if (!isCancelled() && result.booleanValue())
      {
        if (activity.recyclerView != null)
        {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context callerContext, Intent intent)
    {
      String ringtoneAction = intent.getAction();

      if (!"com.mivorio.dev609878.app582424.SetRingtoneService.RINGTONE_SET"
        .equals(ringtoneAction))
      {
        "com.mivorio.dev609878.app582424.SetRingtoneService.ERROR"
          .equals(ringtoneAction);
      }
    }
  }

  /**
   * Applies the playlist manager's results. A loaded or expanded playlist replaces this one while
   * keeping the user's repeat and shuffle choices, and is then synced with the service and shown.
   * A failed load falls back to expansion.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev609878.app582424.Audio623121.PlaylistManager.broadcast.PLAYLIST_LOADED"
        .equals(action))
      {
        // Computed before the playlist is replaced. It is true when the service has no playlist or
        // has the same one, and in that case the service then receives the new instance.
        boolean samePlaylist = (audioService != null) &&
          ((audioService.getPlaylist() == null) ||
          audioService.getPlaylist().isSamePlaylist(Audio623121.this.playlist));
        Playlist.RepeatMode repeat = getRepeatMode();
        Playlist.ShuffleMode shuffle = Audio623121.this.getShuffleMode();
        Playlist tmpList = Audio623121_PlaylistManager.getCurrentPlaylist();
        if (tmpList != null)
        {
          Audio623121.this.playlist = tmpList;
          Audio623121.this.playlist.repeatMode = repeat;
          Audio623121.this.playlist.shuffleMode = shuffle;
          syncServicePlaylist(Audio623121.this.playlist);
          refreshList();
          updateModeIndicators();
          // A loaded list is saved back through the manager; the expansion request already asked
          // for a save.
          savePlaylist();
          if (samePlaylist)
          {
            audioService.setPlaylist(Audio623121.this.playlist);
            audioService.startPosition = 0;
          }
          updateControls();
          if ((audioService != null) && isPlayingThisPlaylist() &&
            (audioService.getState() == AudioService.PlaybackState.Paused))
          {
            startTimeBlink();
          }
        }
      }
      else if ("com.mivorio.dev609878.app582424.Audio623121.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
        .equals(action))
      {
        // There is no usable saved file, so the playlist is rebuilt from the resources.
        expandPlaylist();
      }
      else if ("com.mivorio.dev609878.app582424.Audio623121.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
        .equals(action))
      {
        boolean samePlaylist = (audioService != null) &&
          ((audioService.getPlaylist() == null) ||
          audioService.getPlaylist().isSamePlaylist(Audio623121.this.playlist));
        Playlist.RepeatMode repeat = getRepeatMode();
        Playlist.ShuffleMode shuffle = Audio623121.this.getShuffleMode();
        Playlist tmpList = Audio623121_PlaylistManager.getCurrentPlaylist();
        if (tmpList != null)
        {
          Audio623121.this.playlist = tmpList;
          Audio623121.this.playlist.repeatMode = repeat;
          Audio623121.this.playlist.shuffleMode = shuffle;
          syncServicePlaylist(Audio623121.this.playlist);
          refreshList();
          updateModeIndicators();
          if (samePlaylist)
          {
            audioService.setPlaylist(Audio623121.this.playlist);
            audioService.startPosition = 0;
          }
        }
        // The spinner stops even when the manager supplied no playlist.
        stopRefreshAnimation();
      }
      else if ("com.mivorio.dev609878.app582424.Audio623121.PlaylistManager.broadcast.PLAYLIST_SAVED"
        .equals(action))
      {
        // Nothing to do.
      }
      else if ("com.mivorio.dev609878.app582424.Audio623121.PlaylistManager.broadcast.ERROR"
        .equals(action))
      {
        // Only an expansion error is acted on, by stopping the spinner. valueOf throws for a
        // status name it does not know.
        String status = intent.getStringExtra(
          "com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          PlaylistStatus currentStatus = PlaylistStatus.valueOf(status);
          switch (currentStatus)
          {
          case ERROR_EXPANDING:
            stopRefreshAnimation();
            break;
          }
        }
      }
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Service broadcasts are ignored unless the service holds this playlist.
      if (isPlayingThisPlaylist())
      {
      if ("com.mivorio.dev609878.app582424.broadcast.STATE_CHANGED"
        .equals(action))
      {
        String stateName = intent.getStringExtra(
          "com.mivorio.dev609878.app582424.extra.STATE");
        intent.getIntExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE",
          0);
        AudioService.PlaybackState state =
          AudioService.PlaybackState.valueOf(stateName);
        // Preparing shows the new title, the pause button and a zero position. Playing rebuilds
        // the controls, which restarts position polling. Paused shows play and blinks the time.
        // Stopped zeroes the position and blanks the title unless it already reads no_track.
        switch (state)
        {
        case Preparing:
          if (audioService != null)
          {
            setTrackTitle(audioService.getNowPlayingText());
          }
          updatePlayPauseButtons(true);
          stopTimeBlink();
          if (seekBar != null)
          {
            seekBar.setProgress(0);
          }
          setCurrentTime("0:00");
          break;

        case Playing:
          updateControls();
          updatePlayPauseButtons(true);
          stopTimeBlink();
          break;

        case Paused:
          updatePlayPauseButtons(false);
          startTimeBlink();
          break;

        case Stopped:
          if (seekBar == null)
          {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
          }
          if (seekBar != null)
          {
            seekBar.setProgress(0);
          }
          setCurrentTime("0:00");
          updatePlayPauseButtons(false);
          stopTimeBlink();
          if ((statusText != null) &&
            !statusText.equals(getString(R.string.no_track)))
          {
            setTrackTitle("");
          }
          break;
        }
        // Each state change redraws the list.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev609878.app582424.broadcast.POSITION_CHANGED"
        .equals(action))
      {
        // Position broadcasts move the seek bar and time label without waiting for the one-second
        // poll.
        if (seekBar != null)
        {
          int pos = intent.getIntExtra(
            "com.mivorio.dev609878.app582424.extra.SEEK_POSITION", 0);
          seekBar.setProgress(pos);
          setCurrentTime(TimeFormatter.format(pos));
        }
      }
      else if ("com.mivorio.dev609878.app582424.broadcast.NOW_PLAYING_TEXT_CHANGED"
        .equals(action))
      {
        String trackTitle = intent.getStringExtra(
          "com.mivorio.dev609878.app582424.extra.NOW_PLAYING_TEXT");
        // An empty text shows no_track. A non-empty text is blanked when the service is stopped
        // and the title is not no_track, which matches what the Stopped state sets.
        if ((trackTitle == null) || (trackTitle.length() == 0))
        {
          trackTitle = getString(R.string.no_track);
        }
        else
        {
          if ((audioService != null) && (audioService.getState() ==
            AudioService.PlaybackState.Stopped) && (statusText != null) &&
            !statusText.equals(getString(R.string.no_track)))
          {
            trackTitle = "";
          }
        }
        setTrackTitle(trackTitle);
      }
      else if ("com.mivorio.dev609878.app582424.broadcast.TRACK_CHANGED"
        .equals(action))
      {
      }
      else if ("com.mivorio.dev609878.app582424.broadcast.ERROR".equals(action))
      {
        String error = intent.getStringExtra(
          "com.mivorio.dev609878.app582424.extra.ERROR_MESSAGE");
        // Errors are shown in the title line and stay there until another title replaces them.
        if (error != null)
        {
          setTrackTitle(error);
        }
      }
      }
    }
  }

  /**
   * Every cache broadcast cancels the running sync and starts a new one, so only the latest sync
   * redraws the list. The task receives this activity before execute.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      if (cacheTask != null)
      {
        cacheTask.cancel(true);
      }
      cacheTask = new CacheSyncTask();
      cacheTask.activity = Audio623121.this;
      cacheTask.execute();
    }
  }
}
