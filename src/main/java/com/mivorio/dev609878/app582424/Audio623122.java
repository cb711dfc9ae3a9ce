/*
 * Shows a fixed audio playlist in a RecyclerView with play, pause, previous, next, seek, shuffle
 * and repeat controls. Playback goes through a bound AudioService and download caching through a
 * bound AudioCacheService. The playlist is either built at once from resource arrays or loaded and
 * expanded by the Audio623122_PlaylistManager service, whose results come back as local broadcasts
 * that replace the playlist field. The playlist field, audioService and audioCache are the shared
 * state: the activity hands its playlist to the service with setPlaylist, and the receivers
 * refresh the controls and rows from the service's state. onStart binds both services and
 * registers four receivers, and onStop undoes each step; setting a track as a ringtone,
 * notification or alarm sound passes through write-settings and storage permission steps, with
 * pendingRequest and pendingTrack carrying the request between them.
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

import com.mivorio.dev609878.app582424.CacheItem.CacheState;
import com.mivorio.dev609878.app582424.Playlist.AdvanceReason;
import com.mivorio.dev609878.app582424.Playlist.ExpandMode;
import com.mivorio.dev609878.app582424.Playlist.PlaylistExpander;
import com.mivorio.dev609878.app582424.Playlist.RepeatMode;
import com.mivorio.dev609878.app582424.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the adapter's context-menu and
 * track-selection callback, so PlaylistAdapter calls back into onCreateItemContextMenu and
 * onTrackSelected.
 */
public class Audio623122 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener,
		PlaylistAdapter.PlaylistAdapterCallback {

	private static boolean firstRun = true;

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService and
	 * unregistered in onStop; setAsRingtone is what starts that service.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev609878.app582424.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev609878.app582424.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Receives the player's local broadcasts while the activity is started and keeps the title,
	 * seek bar, time labels and play/pause buttons in step with the service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Before the service is bound audioService is null, so every broadcast is dropped
			// here, as is any broadcast while the service holds a playlist other than this
			// activity's.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev609878.app582424.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.STATE");
				intent.getIntExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant; Enum.valueOf throws for a
				// missing or unknown name.
				switch (AudioService.PlaybackState.valueOf(stateName))
				{
					// updateControls reads duration and position again and starts the
					// once-a-second progress poll; resetBlink stops any pause blinking and leaves
					// the time label visible.
					case Playing:
						updateControls();
						updatePlayPause(true);
						resetBlink();
						break;
					// The title is cleared only while it holds something other than the no-track
					// text, so that placeholder stays on screen after a stop.
					case Stopped:
						resetProgress();
						updatePlayPause(false);
						resetBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTitle("");
						}
						break;
					// Paused keeps the position but blinks the current time through blinkTimer
					// until another state resets it.
					case Paused:
						updatePlayPause(false);
						startBlink();
						break;
					// A new track is being prepared, so the title takes the service's now-playing
					// text and the seek bar and time restart at zero before any position broadcast
					// arrives.
					case Preparing:
						if (audioService != null) {
							setTitle(audioService.getNowPlayingText());
						}
						updatePlayPause(true);
						resetBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					default:
						break;
				}
				// Every state change redraws all rows so each row's playing or paused marker
				// follows the service; recyclerView is set in onCreate, before onStart registers
				// this receiver.
				RecyclerView.Adapter recAdapter = recyclerView.getAdapter();
				if (recAdapter != null) {
					recAdapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev609878.app582424.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null) {
					// The position is in the same unit as getDuration, which updateControls sets
					// as the seek bar's maximum, and TimeFormatter turns it into the label text.
					int position = intent.getIntExtra(
							"com.mivorio.dev609878.app582424.extra.SEEK_POSITION", 0
					);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev609878.app582424.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.NOW_PLAYING_TEXT");
				// An empty or missing text falls back to the no-track string, which also marks the
				// title as carrying no custom status for later checks.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					// While stopped the title is cleared instead of showing the new text.
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTitle(text);
			}
			else if ("com.mivorio.dev609878.app582424.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev609878.app582424.broadcast.ERROR".equals(action))
			{
				// A missing message leaves the title unchanged; otherwise the error text replaces
				// it until the next title update.
				String error = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.ERROR_MESSAGE");
				if (error != null) {
					setTitle(error);
				}
			}
		}
	}

	/**
	 * Fires on the cache service's STATUS_CHANGE, DOWNLOADED, DELETED and ERROR broadcasts and
	 * reruns the cache sync over the whole playlist.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A running sync is cancelled before a new one starts; an AsyncTask instance can
			// execute only once, so each broadcast gets a fresh task.
			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			// activity must be set before execute, because doInBackground reads the playlist,
			// audioService and audioCache through it.
			cacheSyncTask.activity = Audio623122.this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * Receives the playlist manager's load, expand, save and error broadcasts and swaps the loaded
	 * or expanded playlist into the activity, the adapter and, when the service is on this list,
	 * the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.mivorio.dev609878.app582424.Audio623122.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Taken before the playlist field is replaced, because it compares against the old
				// playlist; it is also true when the service holds no playlist at all, so the
				// service then receives the loaded one.
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSamePlaylist(playlist));

				// Read before the swap so the loaded playlist keeps the user's current shuffle and
				// repeat choice rather than whatever was stored with it.
				RepeatMode repeatMode = currentRepeatMode();
				ShuffleMode shuffleMode = currentShuffleMode();

				Playlist loadedPlaylist = Audio623122_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncPlaylist runs after the field is reassigned because its identity check
					// compares the service's list with this field; savePlaylist then writes the
					// list back with the current modes.
					syncPlaylist(playlist);
					setupAdapter();
					updateModeIndicators();
					savePlaylist();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateControls();

					// updateControls above resets blinking, so a paused service needs the blink
					// started again here.
					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}
				}

			}
			else if ("com.mivorio.dev609878.app582424.Audio623122.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no saved playlist to load, the tracks are expanded from the resource arrays
				// instead, and PLAYLIST_EXPANDED or ERROR follows.
				expandPlaylist();
			}
			else if ("com.mivorio.dev609878.app582424.Audio623122.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Same swap as for PLAYLIST_LOADED but without a save here, since expandPlaylist
				// asks the manager to save after expanding.
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				RepeatMode repeatMode = currentRepeatMode();
				ShuffleMode shuffleMode = currentShuffleMode();

				Playlist loadedPlaylist = Audio623122_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					setupAdapter();
					updateModeIndicators();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Ends the refresh spinner that expandPlaylist started, even when no playlist came
				// back.
				stopRefreshing();
			}
			else if ("com.mivorio.dev609878.app582424.Audio623122.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev609878.app582424.Audio623122.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING has a reaction, which ends the spinner;
				// PlaylistStatus.valueOf throws for a status name it does not know.
				String statusName = intent.getStringExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshing();
							break;
						default:
							break;
					}
				}
			}
		}

	}

	/**
	 * Static, so one gate decides ad display for every instance of this activity.
	 */
	private static AdGate adGate = new AdGate();

	/**
	 * Brings the cache states of the playlist's tracks in line with the cached files and the player.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Set by AudioCacheServiceReceiver before execute; the fields read through it are read on
		 * the background thread while the UI thread may change them.
		 */
		Audio623122 activity;

		@Override
		protected final void onPostExecute(Object result) {

			boolean changed = (Boolean) result;
			// A cancelled task skips the redraw, and only a pass that changed some cache state
			// causes one.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final Object doInBackground(Object[] params) {

			// Reconciles each track's cache entry: marks follow whether a cached file exists,
			// queued downloads start when downloading is allowed, and the playing track takes the
			// player's state. Tracks without a cache entry only go through the current-track step.
			boolean changed = false;

			Playlist playlist = activity.playlist;
			if (playlist != null && activity.audioCache != null) {

				// preCache decides whether cached files count at all; autoCache decides whether
				// queued tracks may start downloading now.
				boolean preCache = CachePolicy.isCacheEnabled();
				boolean autoCache = CachePolicy.isDownloadAllowed();

				if (activity.audioService != null) {

					// Tells whether the service is playing this activity's playlist; only then is
					// the service's current item used.
					boolean isPlaying = playlist.isSamePlaylist(activity.audioService.getPlaylist());

					// When another playlist is playing, an empty item takes the place of the
					// service's current item, and the current-track step below is skipped because
					// isPlaying is false.
					AudioItem currentItem = (isPlaying
							? activity.audioService.getCurrentItem()
							: AudioItem.empty());
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem track = playlist.getItem(i);
						if (track == null) {
							continue;
						}

						String uri = track.uri;
						boolean isCurrent = track.isSameAs(currentItem);

						if (activity.audioCache.containsItem(uri)) {
							CacheItem cacheItem = activity.audioCache.getItem(uri);
							// A marked entry stays marked only while caching is on and its file
							// still exists. Example: caching turned off, so the mark is cleared
							// and the rows are redrawn.
							if (cacheItem.marked) {
								// Unlock when the cached file is gone
								if (!(preCache && activity.hasCachedFile(cacheItem.fileName))) {
									activity.audioCache.setMarked(uri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheState.DOWNLOADED) {
								if (preCache && activity.hasCachedFile(cacheItem.fileName)) {
									activity.audioCache.setMarked(uri, true);
								} else {
									activity.audioCache.setStatus(uri, CacheState.NONE);
								}
								changed = true;
							}

							// The state is read from the cacheItem fetched above, which was taken
							// before this pass changed its status.
							CacheState cacheState = cacheItem.state;
							if (autoCache && cacheState == CacheState.QUEUED) {
								// Live streams and tracks that are not downloadable stay queued
								// without a download being started.
								if (track.isDownloadable() && !track.type.isLiveStream()) {
									activity.audioCache.download(track.uri);
								}
							} else if ((cacheState == CacheState.PLAYING
									|| cacheState == CacheState.STREAMING)
									&& (!isPlaying || !isCurrent)) {
								// A row still showing PLAYING or STREAMING that is no longer the
								// current track of this playlist is set to STOPPED.
								activity.audioCache.setStatus(uri, CacheState.STOPPED);
								changed = true;
							}
						}

						// The current track takes STREAMING or PLAYING from the player, or PAUSED;
						// in any other player state its status is left alone.
						if (isPlaying && isCurrent) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCache.setStatus(uri, CacheState.STREAMING);
								} else {
									activity.audioCache.setStatus(uri, CacheState.PLAYING);
								}
								changed = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCache.setStatus(uri, CacheState.PAUSED);
								changed = true;
							}
						}
					}

				} else {

					// Without a bound player only the mark and downloaded reconciliation runs, and
					// each entry that reaches the end of the body counts as a change.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem track = playlist.getItem(i);
						if (track == null) {
							continue;
						}

						String uri = track.uri;
						if (activity.audioCache.containsItem(uri)) {
							CacheItem cacheItem = activity.audioCache.getItem(uri);
							if (cacheItem.marked) {
								// Unlock when the cached file is gone
								if (preCache && activity.hasCachedFile(cacheItem.fileName)) {
									// A marked entry whose file is still there needs no change, so
									// it skips the change flag.
									continue;
								}
								activity.audioCache.setMarked(uri, false);
							} else {
								// Entries in any state other than DOWNLOADED are left as they are
								// when there is no player to compare with.
								if (cacheItem.state != CacheState.DOWNLOADED) {
									continue;
								}
								if (preCache && activity.hasCachedFile(cacheItem.fileName)) {
									activity.audioCache.setMarked(uri, true);
								} else {
									activity.audioCache.setStatus(uri, CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCache;
			}

			// The Boolean goes to onPostExecute, which redraws the list only when it is true.
			return changed;
		}
	}

	private ImageButton playButton;
	private ImageButton pauseButton;
	private Playlist playlist;
	/**
	 * Passed to MenuActionHandler.getTitle to build the fallback share text.
	 */
	int trackType = -1;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Ringtone type code of a request waiting on a permission step: 1 ringtone, 2 notification, 3
	 * alarm, -1 none.
	 */
	private int pendingRequest = -1;
	/**
	 * Playlist position for pendingRequest; both are reset together to -1 when the request ends or
	 * is refused.
	 */
	private int pendingTrack = -1;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int bgColor;
	/**
	 * Both colours are replaced in applyTheme; inactiveColor tints the shuffle and repeat
	 * indicators when their mode is off.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * True from onServiceConnected until onStop unbinds or the service disconnects.
	 */
	private boolean serviceBound = false;
	/**
	 * Set when a bind to the player starts; onStart skips binding while either this or
	 * serviceBound is set.
	 */
	private boolean bindPending = false;
	/**
	 * These flags gate the matching context menu entries and their actions.
	 */
	private boolean showRingtone = true;
	private boolean showNotification = true;
	private boolean showAlarm = true;
	private boolean showShare = true;
	private boolean showShareAction = true;
	/**
	 * Last text passed to setTitle, kept even when the title view is missing; compared with the
	 * no-track string to decide whether the service's text may overwrite it.
	 */
	private String statusText;
	private boolean cacheBound;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Root of the track info dialog, created in onCreateDialog and read when preparing and saving
	 * that dialog.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog, saved with the instance and applied again once the
	 * description is shown.
	 */
	int trackInfoScrollY;
	/**
	 * The track fields below feed the track info dialog and survive recreation through
	 * onSaveInstanceState.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose info is being looked up for dialog 3; a non-null value restored in onCreate marks
	 * the dialog as still in use.
	 */
	AudioItem pendingItem;
	/**
	 * Lookup task for pendingItem, cancelled when the progress dialog is cancelled or the activity
	 * is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose lookup gave no info; isNewHtml returns false for it so
	 * that lookup is not repeated. Volatile, and written from the stream lookup listener.
	 */
	volatile String lastHtml;
	/**
	 * True when the resource arrays describe tracks the playlist manager must expand; set in
	 * onCreate or restored from saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, setupAdapter or the player connection plays the first track once both playlist
	 * and service exist.
	 */
	private boolean autoPlayFirst;
	/**
	 * Visibility the next blink tick applies to the current-time label.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the activity, so it posts to the main thread's looper; lookup listeners use it
	 * for dialog changes.
	 */
	private final Handler handler = new Handler();
	private boolean retaining;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu entry, non-null only when the menu was built with needRefresh set;
	 * startRefreshing and stopRefreshing drive its action view.
	 */
	private MenuItem refreshItem;
	/**
	 * True while a refresh spinner is owed to a menu that does not exist yet.
	 */
	private boolean refreshing;
	/**
	 * Whether the options menu keeps the refresh entry; set for expandable playlists.
	 */
	private boolean needRefresh;
	/**
	 * Display rotation read once in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track position from the launching intent's AutoPlayTrack extra, -1 for none; cleared once
	 * used.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True while the track info dialog is on screen; cleared by its OK button or by cancelling it.
	 */
	boolean showingTrackInfo;

	/**
	 * Taken from the binder in playerConnection; null until the first connection and again after
	 * onDestroy.
	 */
	private AudioService audioService;
	/**
	 * Taken from the binder in cacheConnection; null until it connects.
	 */
	private AudioCacheService audioCache;

	/**
	 * The manager reads the list from its static slot, so setCurrentPlaylist must run before
	 * startService; the file name is the one loadPlaylist and expandPlaylist use.
	 */
	private void savePlaylist() {

		Intent intent = new Intent("com.mivorio.dev609878.app582424.Audio623122.PlaylistManager.action.SAVE", null,
			this, Audio623122_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", "Audio623122_playlist.json");
		Audio623122_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Starts the manager's LOAD action on the saved playlist file, passing maxAgeMillis through as
	 * MAX_AGE_MILLISECS. The outcome comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev609878.app582424.Audio623122.PlaylistManager.action.LOAD", null,
				this, Audio623122_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", "Audio623122_playlist.json");
		intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	/**
	 * Seeds the manager with a track-less playlist carrying this activity's id, modes and owner
	 * class, then passes the four resource array ids so the manager fills in the tracks and saves
	 * afterwards. The result arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {

		Intent intent = new Intent("com.mivorio.dev609878.app582424.Audio623122.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio623122_PlaylistManager.class);

		// Unlike the non-expandable path in onCreate, no tracks are added to the expander here.
		PlaylistExpander playlistExpander = new PlaylistExpander(this);
		playlistExpander.id = "Audio623122/playlist_582424_609878_623122";
		playlistExpander.expandMode = ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = currentShuffleMode();
		playlistExpander.repeatMode = currentRepeatMode();
		playlistExpander.ownerClassName = getClass().getName();

		Audio623122_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio623122_track_files);
		intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio623122_track_titles);
		intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio623122_track_descriptions);
		intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio623122_track_types);
		intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", "Audio623122_playlist.json");
		intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
		startRefreshing();
	}

	/**
	 * Hands newPlaylist to the service while keeping the service's current track; does nothing
	 * without a service or a playlist.
	 */
	private void syncPlaylist(Playlist newPlaylist) {

		if (audioService == null || newPlaylist == null) {
			return;
		}

		Playlist currentPlaylist = audioService.getPlaylist();
		if (currentPlaylist != null) {

			Playlist.prepare();

			// Callers assign the playlist field to newPlaylist first, so this checks whether the
			// service already holds that same list object. When it does, no index mapping is
			// needed.
			if (!currentPlaylist.isIdenticalTo(playlist)) {

				// A different playlist in the service is left alone: the method returns before
				// setPlaylist.
				boolean canAdd = currentPlaylist.isSamePlaylist(newPlaylist);
				if (!canAdd) {
					return;
				}

				// The stored index is trusted only when it still points at the service's current
				// item. Example: index 3, but the order changed and item 3 is another track, so
				// the item is searched by equality, then by uri, and not finding it gives -1.
				int currentIndex = currentPlaylist.getCurrentIndex();
				if (currentIndex == -1 ||
						!AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {

					// Look up the playing track in the new playlist
					AudioItem item = audioService.getCurrentItem();
					if (item != null) {
						currentIndex = newPlaylist.indexOf(item);
						if (currentIndex == -1) {
							currentIndex = newPlaylist.indexOfUri(item.uri);
						}
					} else {
						currentIndex = -1;
					}
				}
				// An index of -1 fails isValidIndex, leaving newPlaylist's own current index as it
				// was.
				if (newPlaylist.isValidIndex(currentIndex)) {
					newPlaylist.setCurrentIndex(currentIndex);
				}
			}

			// The new list takes the player's state, which saveListIndex later stores.
			newPlaylist.playerState = audioService.getState();
		}

		// Also reached when the service had no playlist, which then simply receives newPlaylist;
		// startPosition 0 goes with every hand-over.
		audioService.setPlaylist(newPlaylist);
		audioService.startPosition = 0;
	}

	/**
	 * Fills the track info fields for a live stream: the item title, plus the stream's song title
	 * after a blank line, and a block of status, listener and bitrate lines; artist, album and
	 * year are cleared.
	 */
	private void applyTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {

		String shoutcastText;
		// ShoutcastInfo.empty() is compared by reference, so only that exact object counts as no
		// info.
		if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
			String n = System.getProperty("line.separator");

			if (shoutcastInfo.getSongTitle().length() > 0) {
				trackTitle = audioItem.title + n + n + shoutcastInfo.getSongTitle();
			} else {
				trackTitle = audioItem.title;
			}

			// A non-zero status selects the online text; each following line fills a format string
			// with one or two listener counts or the bitrate, joined by the system line separator.
			shoutcastText = getString(
			        (shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					) + n
					+ getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners,
							shoutcastInfo.uniqueListeners) + n
					+ getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + n
					+ getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + n
					+ getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
		} else {
			trackTitle = audioItem.title;
			shoutcastText = "";
		}
		trackShoutcast = shoutcastText;
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = audioItem.description;
	}

	/**
	 * The dialog work is posted to the main-thread handler so it runs apart from the caller; the
	 * task and pending item are cleared first so cancelling dialog 3 no longer reaches the
	 * finished lookup.
	 */
	void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {

		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override public void run() {

					// The progress dialog is removed rather than dismissed, so the next request
					// creates a fresh one.
					removeDialog(3);
					applyTrackInfo(audioItem, shoutcastInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(2);
					isNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * A missing indicator view is skipped. SHUFFLE only retints and keeps the current drawable;
	 * every other mode resets the drawable and uses the inactive tint.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {

		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton == null) {
			return;
		}

		switch (shuffleMode) {
			case SEQUENTIAL:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	/**
	 * Applies the mode to this activity's playlist and to the service's, saves it under
	 * PLAYLIST_MODE, and shows the optional toast.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String toast) {

		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist audioServicePlaylist = audioService != null
			? audioService.getPlaylist() : null;
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				// When the service's list already has the same order as this activity's, it is not
				// shuffled a second time, so both keep one order.
				if (playlist == null || !audioServicePlaylist.hasSameOrder(playlist)) {
					audioServicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// commit writes synchronously, so currentShuffleMode reads the new value right
				// away.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * A missing indicator view is skipped; ONE_TRACK uses the single-track drawable, and both
	 * active modes end with the active tint.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {

		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView == null) {
			return;
		}

		switch (repeatMode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.resolveColor(
						this, R.attr.colorPrimary));
				imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	/**
	 * Applies the mode to the service, which is asked through its own setter, and to this
	 * activity's playlist, then stores it under REPEAT_MODE.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toast) {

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

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Gives "audio_event".
	 */
	private static String eventName() {

		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Collapses the refresh action view when the menu exists and drops any owed spinner.
	 */
	private void stopRefreshing() {

		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshing = false;
	}

	/**
	 * With no menu yet only the flag is set; onCreateOptionsMenu calls this again once refreshItem
	 * exists, and onSaveInstanceState keeps the flag across recreation.
	 */
	private void startRefreshing() {

		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshing = false;
		} else {
			// Progress is started once the refresh action exists
			refreshing = true;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; a back-press
	 * dismissal goes to cancelListener.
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
	 * The pause button shows only when limit is true and the service plays this playlist;
	 * otherwise the play button shows. Example: updatePlayPause(false) always shows play.
	 */
	private void updatePlayPause(boolean limit) {

		boolean isPlayingThisPlaylist = limit && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingThisPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Refreshes seek bar, times, title and buttons from the service. Without a service, or while
	 * it plays another list, everything resets to idle and the seek listener is not installed.
	 */
	private void updateControls() {

		// Looked up on every call because onStop clears the reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		if (audioService == null || !isPlayingThisPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			updatePlayPause(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTitle(getString(R.string.no_track));

			resetBlink();

			// Rows are redrawn so no row keeps a playing marker.
			RecyclerView.Adapter recAdapter = recyclerView.getAdapter();
			if (recAdapter != null) {
				recAdapter.notifyDataSetChanged();
			}
			return;
		}

		seekBar.setEnabled(true);
		// Until the player is prepared the maximum and time labels keep their previous values.
		if (!audioService.isPrepared()) {
			seekBar.setProgress(0);
		} else {
			seekBar.setMax(audioService.getDuration());
			// The service's text replaces the title only when the title view is not looked up yet
			// or the status is unset or the no-track text; playTrack clears titleView so a newly
			// started track takes the service's text here.
			if (titleView == null || statusText == null
					|| statusText.equals(
					getString(R.string.no_track))) {
				setTitle(audioService.getNowPlayingText());
			}

			int seekPosition = audioService.getCurrentPosition();
			// -1 stands for an unknown position and shows as zero.
			if (seekPosition != -1) {
				seekBar.setProgress(seekPosition);
				setCurrentTime(TimeFormatter.format(seekPosition));
			} else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			int duration = audioService.getDuration();
			setTotalTime(
					(duration != -1) ? TimeFormatter.format(duration) : "0:00"
			);

			if (audioService.isPlaying()) {
				// Starts the progress poll; progressRunnable reposts itself every second while
				// playing.
				seekBar.postDelayed(progressRunnable, 1000L);
			}
		}

		// Each call installs a new listener, replacing the previous one.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags seek, and only when this playlist is in the service; the time
				// label follows the drag either way.
				if (fromUser && audioService != null) {

					if (isPlayingThisPlaylist()) {
						audioService.seekTo(progress);
					}
					setCurrentTime(TimeFormatter.format(progress));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		// Pause shows only while the service is actually playing.
		updatePlayPause(audioService.isPlaying());
	}

	private void resetBlink() {

		// Blinking may have left the label invisible, so it is forced visible after stopping the
		// timer.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlink() {

		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Looks the seek bar up again after onStop cleared it.
	 */
	private void resetProgress() {

		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Named file holding REPEAT_MODE and PLAYLIST_MODE; the list position lives in getPreferences
	 * instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev609878.app582424.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Defaults to OFF; a stored name that is not a RepeatMode constant makes valueOf throw.
	 */
	private RepeatMode savedRepeatMode() {

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String repeatModeStr = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			return RepeatMode.valueOf(repeatModeStr);
		}
		return null;
	}

	/**
	 * Defaults to SEQUENTIAL; a stored name that is not a ShuffleMode constant makes valueOf
	 * throw.
	 */
	private ShuffleMode savedShuffleMode() {

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String shuffleModeStr = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			return ShuffleMode.valueOf(shuffleModeStr);
		}
		return null;
	}

	/**
	 * The stored preference wins; the playlist, the service and OFF are used in that order only
	 * when no preferences are available.
	 */
	private RepeatMode currentRepeatMode() {

		RepeatMode repeatMode = savedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same order as currentRepeatMode: stored value, then playlist, service and SEQUENTIAL.
	 */
	private ShuffleMode currentShuffleMode() {

		ShuffleMode shuffleMode = savedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void updateModeIndicators() {

		updateShuffleIndicator(currentShuffleMode());
		updateRepeatIndicator(currentRepeatMode());
	}

	/**
	 * Shows the current playlist in the list, creating the adapter once and reusing it after that,
	 * restores the scroll position, and may autoplay.
	 */
	private void setupAdapter() {

		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			// The activity is passed as context, context menu listener and adapter callback.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio623122));
		} else {
			PlaylistAdapter audioListAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (audioListAdapter != null) {
				audioListAdapter.setPlaylist(playlist);
			}
		}

		restoreListIndex();

		if (playlist != null && audioService != null) {
			// An explicit track from the intent wins over autoPlayFirst. Playback starts only when
			// the service is stopped, or paused on another playlist, so an active playlist is not
			// restarted; the request is dropped either way.
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				final boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
			} else {
				// No autoplay request is open: autoPlayFirst is already false, so nothing is left
				// to clear.
				return;
			}

			autoPlayFirst = false;
		}
	}

	private void restoreListIndex() {

		// Activity-private preferences written by saveListIndex; position 0 when none was saved.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListIndex() {

		if (layoutManager == null) {
			return;
		}

		// The first fully visible row is stored, or 0 when no row is fully visible.
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == RecyclerView.NO_POSITION) {
			index = 0;
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {

				editor.putInt("listIndex", index);

				if (playlist != null) {
					// The player state and current track are stored beside the list position.
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Makes index current, hands the playlist to the service and starts its play action on that
	 * index. Nothing is sent when the adapter has no item at index, though the playlist index is
	 * already set by then.
	 */
	private void playTrack(int index) {

		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter audioListAdapter = (PlaylistAdapter) recyclerView.getAdapter();

		AudioItem track = audioListAdapter != null
			? audioListAdapter.getItem(index)
			: null;
		if (track == null) {
			return;
		}

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX", index);

			startService(intent);

			// Clearing titleView lets updateControls and setTitle take the service's now-playing
			// text for the new track.
			titleView = null;
			// When not yet bound, the same intent also binds, and playerConnection refreshes the
			// controls on connection.
			if (!serviceBound) {
				bindPending = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}

	/**
	 * True only with a bound service holding the same playlist as this activity.
	 */
	private boolean isPlayingThisPlaylist() {

		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Returns true when no telephony service is available or the phone type is anything but
	 * PHONE_TYPE_NONE, and false only for PHONE_TYPE_NONE. It gates the ringtone menu entry and
	 * setting a ringtone.
	 */
	private boolean isWifiOnly() {

		TelephonyManager telephonyService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyService == null) {
			return true;
		}

		return telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Maps the three RingtoneManager types to their display names; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {

		int u;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				u = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				u = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				u = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(u);
	}

	/**
	 * The view is looked up lazily so these setters work both before and after the references are
	 * cleared.
	 */
	private void setCurrentTime(String text) {

		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text) {

		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setTitle(String text) {

		// statusText is updated even when the title view is missing, so later comparisons see the
		// latest text.
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Checks storage, playlist, position, live stream and device in that order, showing a long
	 * toast and stopping at the first failure, then hands the item, folder and type to
	 * SetRingtoneService.
	 */
	private void setAsRingtone(int position, int type) {

		if (!isExternalStorageMounted()) {
			Toast.makeText(
					this, getString(
							R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type)
					),
					Toast.LENGTH_LONG
			).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(
					this, R.string.error_no_playlist,
					Toast.LENGTH_LONG
			).show();
			return;
		}

		AudioItem selectedTrack = null;
		if (playlist.isValidIndex(position)) {
			selectedTrack = playlist.getItem(position);
		}

		if (selectedTrack == null) {
			Toast.makeText(
					this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG
			).show();
			return;
		}

		if (selectedTrack.type.isLiveStream()) {
			Toast.makeText(
					this, getString(
							R.string.unable_to_set_live_stream,
							getRingtoneTypeName(type)
					),
					Toast.LENGTH_LONG
			).show();
			return;
		}

		// With isWifiOnly false only the ringtone type is refused; notification and alarm sounds
		// still proceed.
		if (!isWifiOnly() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(
					this, R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG
			).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.AUDIO_ITEM", selectedTrack);
		intent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	/**
	 * Before Android M writing system settings needs no runtime grant, so the answer is true.
	 */
	private boolean canWriteSettings() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Keeps the request in pendingRequest and pendingTrack and asks for write-settings access; OK
	 * opens the system settings screen with request code 50 and onActivityResult continues from
	 * there. Any other answer drops the request.
	 */
	private void setWriteSettingsPermission(final int type, int trackIndex) {

		pendingRequest = type;
		pendingTrack = trackIndex;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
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
								pendingRequest = -1;
								pendingTrack = -1;
								break;
							default:
								pendingRequest = -1;
								pendingTrack = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequest = -1;
						pendingTrack = -1;
					}
				}
		);
	}

	/**
	 * The request code equals the type, 1 to 3, so onRequestPermissionsResult knows which sound to
	 * set. When permission is already granted the sound is set at once and the pending values
	 * cleared.
	 */
	private void requestStoragePermission(final int type, final int trackIndex) {

		pendingRequest = type;
		pendingTrack = trackIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due the user confirms first; OK then asks with pendingRequest,
			// which holds type, as the request code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio623122.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequest
										);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequest = -1;
										pendingTrack = -1;
										break;
									default:
										pendingRequest = -1;
										pendingTrack = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequest = -1;
								pendingTrack = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type
				);
			}
			// The request stays pending until onRequestPermissionsResult or a dialog answer clears
			// it.
			return;
		}

		switch (type) {
			case 1:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingRequest = -1;
		pendingTrack = -1;
	}

	/**
	 * Undoes onStart: saves an expandable playlist, cancels the cache sync, unbinds both services,
	 * unregisters all four receivers, and drops the cached views.
	 */
	@Override
	public void onStop() {

		super.onStop();

		// The save is skipped while the manager reports that it is saving or expanding.
		if (playlistExpandable && !Audio623122_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			// bindPending is reset too, so the next onStart binds again.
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

		// These views are looked up again by the setters and updateControls after a restart.
		titleView = null;
		seekBar = null;

		stopRefreshing();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The menu item id carries the track position and the group id carries the action. Groups 1–4
	 * and 6 match those added in onCreateItemContextMenu. Returning true marks the item as
	 * handled even when a guard skipped the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// Item id -1 carries no track position and goes to the default handling.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		final int groupId = item.getGroupId();
		switch (groupId) {
			// Group 6 stores the item and opens dialog 3; onPrepareDialog starts the lookup from
			// pendingItem.
			case 6: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						pendingItem = audioItem;
						showDialog(3);
					}
				}
			}
			break;

			// Groups 1 to 3 check write-settings access before the storage permission, so both are
			// in place when setAsRingtone runs.
			case 1:
				if (showRingtone) {
					if (canWriteSettings()) {
						requestStoragePermission(1, position);
					} else {
						setWriteSettingsPermission(1, position);
					}
				}
				break;

			case 2:
				if (showNotification) {
					if (canWriteSettings()) {
						requestStoragePermission(2, position);
					} else {
						setWriteSettingsPermission(2, position);
					}
				}
				break;

			case 3:
				if (showAlarm) {
					if (canWriteSettings()) {
						requestStoragePermission(3, position);
					} else {
						setWriteSettingsPermission(3, position);
					}
				}
				break;

			// Shares a text description of the row's track; a missing playlist or item shows a
			// toast instead.
			case 4:
				if (showShare) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String text = describeTrack(audioItem);
							// Fallback text built from trackType when the description comes out
							// empty.
							if (text.length() == 0) {
								text = getString(R.string.listening_to, MenuActionHandler.getTitle(this, trackType));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;

			// Download and play: a PLAY intent for this row is wrapped in a PendingIntent for the
			// cache service to fire after the download. It also carries a PendingIntent that
			// reloads the saved playlist file, and each PendingIntent gets its own IdGenerator
			// request code so one does not replace the other.
			case 11: {
				if (playlist != null) {

					AudioItem audioItem = playlist.getItem(position);
					if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
						break;
					}

					int requestCode = IdGenerator.next();

					Playlist currentPlaylist = this.playlist;

					String title = audioItem.title;

					// Plays the track once it has been downloaded
					Intent intent = new Intent("com.mivorio.dev609878.app582424.audio.action.PLAY", null,
							this, AudioService.class);
					intent.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX", position);
					intent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null) {
						intent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					intent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_MANAGER_PREFIX",
							Audio623122_PlaylistManager.getPrefix());
					if (title != null && !title.isEmpty()) {
						intent.putExtra("com.mivorio.dev609878.app582424.extra.TITLE", title);
					}

					Intent loadIntent = Audio623122_PlaylistManager.createLoadIntent(this, "Audio623122_playlist.json");
					PendingIntent loadPendingIntent = PendingIntent.getService(
							this, IdGenerator.next(), loadIntent, 0);
					intent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_LOAD_INTENT",
							loadPendingIntent
					);

					PendingIntent pendingIntent =
							PendingIntent.getService(
									this, requestCode, intent, 0
							);
					if (pendingIntent == null) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					} else {
						// With the cache bound the download starts directly; otherwise a DOWNLOAD
						// intent with AUTOPLAY and the pending intent starts the service.
						if (audioCache != null) {
							audioCache.startDownload(audioItem.uri,
									false, true, pendingIntent
							);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev609878.app582424.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI",
									audioItem.uri
							);
							downloadIntent.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY_INTENT",
									pendingIntent
							);
							startService(downloadIntent);
						}

						eventName();
						getString(R.string.Audio623122_activity_title);
					}
				}
			}
			break;

			// Download only, through the bound cache or, when unbound, a DOWNLOAD intent with
			// AUTOPLAY false.
			case 12:
				if (playlist != null) {

					AudioItem audioItem = playlist.getItem(position);
					if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
						break;
					}

					if (audioCache == null) {
						Intent intent = new Intent(
								"com.mivorio.dev609878.app582424.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class
						);
						intent.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI",
								audioItem.uri
						);
						intent.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY",
								false
						);
						startService(intent);
					} else {
						audioCache.download(audioItem.uri);
					}
				}
				break;

			case 13:
				// Cancelling needs the bound cache; without it nothing happens.
				if (playlist != null && audioCache != null) {

					AudioItem audioItem = playlist.getItem(position);
					if (audioItem == null) {
						break;
					}

					audioCache.cancelDownload(audioItem.uri);
				}
				break;

			case 14:
			// Both groups simply play the row's track.
			case 15: {
				playTrack(position);
				eventName();
				getString(R.string.Audio623122_activity_title);
			}
			break;

			case 16: {
				if (audioService == null || playlist == null) {
					break;
				}

				// Pause and stop act only on the row that is the current track of the playlist the
				// service plays.
				if (!(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
					break;
				}
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			break;

			case 17: {
				if (audioService == null || playlist == null) {
					break;
				}

				if (!(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
					break;
				}
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			break;

			// Rewinds the row: for the current track of the playing playlist the player seeks to 0
			// and the stored progress resets; for any other row only the stored progress resets,
			// and only with a bound cache.
			case 18: {
				if (audioService == null || playlist == null) {
					break;
				}

				boolean changed = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);

					if (audioCache != null) {
						audioCache.setProgress(playlist.getUri(position), 0);
					}
					changed = true;
				} else if (audioCache != null) {
					audioCache.setProgress(playlist.getUri(position), 0);
					changed = true;
				}

				// Rows are redrawn so the progress display shows the reset.
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

			// Deletes the cached file through the bound cache, or with a DELETE intent when
			// unbound.
			case 19: {
				if (playlist != null) {

					AudioItem audioItem = playlist.getItem(position);
					if (audioItem == null) {
						break;
					}

					if (audioCache != null) {
						audioCache.deleteCachedFile(audioItem.uri);
					} else {
						Intent intent = new Intent("com.mivorio.dev609878.app582424.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
			}
			break;

			default:
				// Unknown groups go to the superclass, which decides the return value.
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	protected final String getActivityType() {

		return "Audio";
	}

	/**
	 * Takes the service from the binder, refreshes controls, then reconciles playlists and runs
	 * any pending autoplay.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {

			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateControls();
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}

			if (playlist != null && audioService != null) {
				Playlist newPlaylist = audioService.getPlaylist();
				// A service with no or an empty playlist receives this activity's; when it holds
				// the same playlist, the activity adopts the service's instance so both share one
				// current index and state.
				if (newPlaylist == null || newPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				} else {
					if (playlist.isSamePlaylist(newPlaylist)) {

						playlist = newPlaylist;

						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter audioListAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (audioListAdapter != null) {
							audioListAdapter.setPlaylist(newPlaylist);
						}
					}
				}

				// Unlike setupAdapter, this path plays the requested track without checking the
				// player's state, and it clears both requests.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}

			// The indicators are refreshed once the service can supply modes.
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared here.
			serviceBound = false;
		}

	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {

			// switchCache with the shared file name runs first and mergeCache with this activity's
			// file name second, both on the just-assigned cache.
			audioCache = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			audioCache.switchCache("audio_cache.dat");
			audioCache.mergeCache("Audio623122_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;

			// pendingTask is cleared together with the connection.
			pendingTask = null;
		}

	};

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private PendingTask pendingTask;

	/**
	 * Each tick shows the label if blinkOn is set and hides it otherwise, then flips blinkOn.
	 * Example: starting from false, successive ticks hide, show, hide; resetBlink leaves the label
	 * visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {

			if (currentTimeView != null) {

				currentTimeView.setVisibility(blinkOn
					? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Polls the position while the service plays and reposts itself after 1000 ms; once playback
	 * stops, or the seek bar is gone after onStop, it stops posting.
	 */
	private Runnable progressRunnable = new Runnable() {

		@Override
		public void run() {

			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int seekPosition = audioService.getCurrentPosition();

				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				} else {
					// -1 goes to setProgress as is while the label shows 0:00.
					seekBar.setProgress(seekPosition);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
		}

	};

	@Override
	protected final String getActivityTitle() {

		return getString(R.string.Audio623122_activity_title);
	}

	@Override
	protected final void setContentLayout() {

		setContentView(R.layout.audio_main);
	}

	/**
	 * Ads show only when the shared gate allows them for this activity.
	 */
	@Override
	protected final boolean shouldShowAds() {

		return adGate.isAllowed(this, "none");
	}

	@Override
	public final String[] getActivityClasses() {

		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public final void refreshAds() {

		super.refreshAds();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Saves the scroll position on every pause so a restarted or recreated list returns to it.
	 */
	@Override
	public void onPause() {

		super.onPause();

		saveListIndex();

		retaining = false;
	}

	/**
	 * Saves the track info dialog state and the spinner and refresh flags; onCreate reads the same
	 * keys back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// key is left out and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", refreshing);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		// Marks a configuration change; onPause clears it again.
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * For an expandable playlist the manager's last status decides: EXPANDED re-expands from the
	 * resources, SAVED reloads the file with a 24-hour (86,400,000 ms) maximum age, and other
	 * statuses do nothing.
	 */
	@Override
	protected void onRestart() {

		super.onRestart();

		if (playlistExpandable) {
			AdManager.onRestart();
			PlaylistStatus status = Audio623122_PlaylistManager.readStatus(this);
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
	public void onResume() {

		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
			// Request code 50 is the write-settings screen opened by setWriteSettingsPermission;
			// when access was given, the pending request goes on to the storage permission step,
			// otherwise it is dropped.
			case 50:
				if (canWriteSettings()) {
					if (pendingRequest != -1 && pendingTrack != -1) {
						requestStoragePermission(pendingRequest, pendingTrack);
					}
				} else {
					pendingRequest = -1;
					pendingTrack = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes 1 to 3 are the ringtone types from requestStoragePermission, and pendingTrack
	 * gives the row. The pending values are cleared whatever the outcome, including for other
	 * request codes.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				// The length check covers a request that came back with no results.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequest = -1;
		pendingTrack = -1;
	}

	/**
	 * Builds "title (artist, album, year)" with missing parts dropped, appends the uri for URL
	 * items, and wraps the result in listening_to. Example: title "Song", artist "A", no album,
	 * year "1999" gives "Song (A, 1999)". Without a title the uri is used, or an empty string.
	 */
	private String describeTrack(AudioItem audioItem) {

		String description = "";
		if (audioItem != null) {
			description = audioItem.title;
			if (description != null && description.length() > 0) {

				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					description = description + " (";
					if (hasArtist) {
						description = description + artist;
						if (hasAlbum) {
							description = description + ", " + album;
						}
						if (hasYear) {
							description = description + ", " + year;
						}
					} else if (hasAlbum) {
						description = description + album;
						if (hasYear) {
							description = description + ", " + year;
						}
					} else if (hasYear) {
						description = description + year;
					}
					description = description + ")";
				}

				if (audioItem.isUrl()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += audioItem.uri;
				}
			} else {
				description = audioItem.uri;
				if (description != null && description.length() > 0) {
					description = audioItem.uri;
				} else {
					description = "";
				}
			}
		}

		return getString(R.string.listening_to, description);
	}

	/**
	 * Checks the submenu entries matching the current modes each time the menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubMenu != null) {
				ShuffleMode shuffleMode =
						currentShuffleMode();
				MenuItem shuffleItem = shuffleSubMenu.findItem(
						(shuffleMode == ShuffleMode.SEQUENTIAL
								? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on)
				);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null) {

				RepeatMode repeatMode =
						currentRepeatMode();

				int menuId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						break;
				}

				MenuItem repeatItem = repeatSubMenu.findItem(menuId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Repeat entries act only with a playlist. Shuffle entries change the mode but are not marked
	 * handled, so they also reach the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.refresh:
				// The scroll position is saved before expanding so setupAdapter restores it when
				// PLAYLIST_EXPANDED arrives.
				saveListIndex();

				expandPlaylist();
				eventName();
				getString(R.string.Audio623122_activity_title);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.goto_current_track:
				// This entry always shows the no-current-track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.share:
				String text = "";
				// With a prepared player the text comes from the service's now-playing text,
				// skipped when it equals the no-track string, plus the uri for URL items;
				// otherwise from the playlist's current track.
				if (audioService != null && audioService.isPrepared()) {

					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0) {
						if (!title.equals(getString(R.string.no_track))) {
							text = getString(R.string.listening_to, title);
						}
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isUrl()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = describeTrack(playlist.getCurrentItem());
				}

				// Fallback built from trackType when neither source gave any text.
				if (text.length() == 0) {
					text = getString(R.string.listening_to, MenuActionHandler.getTitle(this, trackType));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
				handled = true;
				break;
			default:
				break;
		}
		if (handled) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * statusColor -1 leaves the controls' background alone; the action bar choice always goes to
	 * applyTheme.
	 */
	@Override
	protected final void applyColors(int statusColor, int actionBarColorChoice) {

		if (statusColor != -1) {
			bgColor = statusColor;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(bgColor);
			}
		}

		applyTheme(actionBarColorChoice);
	}

	/**
	 * Picks the active tint: with -1 the contrast colour of the toolbar theme, if that theme
	 * resolves, else the given colour. The inactive tint blends the theme colour with the active
	 * one. Controls take the active tint, shuffle and repeat the inactive one until their
	 * indicators are updated.
	 */
	private void applyTheme(int colorChoice) {

		if (colorChoice == -1) {
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				activeColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, themeResId));
			}
		} else {
			activeColor = colorChoice;
		}

		inactiveColor = activeColor;

		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			inactiveColor = ThemeUtils.blendColors(
					ThemeUtils.getThemeColor(this, themeResId),
					activeColor
			);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Builds the controls and list, restores saved dialog and status state, takes autoplay from
	 * the launching intent, then either asks the manager for the playlist or builds it directly
	 * from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio623122_activity_title);

		// The controls come from a ViewStub, which must be inflated before the buttons below are
		// looked up.
		ViewStub vsAudioControls = (ViewStub) findViewById(R.id.music_controls);
		if (vsAudioControls != null) {

			vsAudioControls.setLayoutResource(R.layout.music_controls);
			vsAudioControls.setInflatedId(View.NO_ID);

			if (vsAudioControls.inflate() == null) {
				vsAudioControls.setVisibility(View.GONE);
			}
		}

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

		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}

		// recyclerView is used without a null check, so the layout must contain R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean isShowingTrackInfo = false;
		if (savedInstanceState != null) {
			isShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = isShowingTrackInfo;
			lastHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				// A lookup that was in progress counts as showing track info, which affects
				// maxAgeMillis below.
				isShowingTrackInfo = true;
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
				// setTitle also puts the restored text into the title view.
				setTitle(statusText);
			}

			refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Autoplay is taken only on a fresh start, not on recreation, so a rotation does not
		// replay a track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

		// When the manager is idle, an expandable playlist is loaded from its saved file;
		// otherwise the playlist is built here from the four resource arrays and shown at once.
		if (!Audio623122_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio623122_track_types,
					R.array.Audio623122_track_files
			);
			if (playlistExpandable) {

				needRefresh = true;

				// 86,400,000 ms is 24 hours; 0 is passed instead when the track info dialog is
				// showing or being fetched.
				long maxAgeMillis = !showingTrackInfo && !isShowingTrackInfo
					? 86400000L : 0L;
				loadPlaylist(maxAgeMillis);
			} else {

				PlaylistExpander playlistExpander = new PlaylistExpander(this);
				playlistExpander.id = "Audio623122/playlist_582424_609878_623122";
				playlistExpander = playlistExpander.addTracks(
						this,
						R.array.Audio623122_track_files,
						R.array.Audio623122_track_titles,
						R.array.Audio623122_track_descriptions,
						R.array.Audio623122_track_types
				);
				playlistExpander.expandMode = ExpandMode.AUTOMATIC;
				playlistExpander.shuffleMode = currentShuffleMode();
				playlistExpander.repeatMode = currentRepeatMode();
				playlistExpander.ownerClassName = getClass().getName();
				playlist = playlistExpander.build();
				setupAdapter();
			}
		} else {
			// The manager is already busy and its broadcast will deliver the playlist, so only the
			// refresh flags are set here, and a running expansion shows the spinner.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio623122_track_types,
						R.array.Audio623122_track_files
				);

				needRefresh = playlistExpandable;
			}

			if (Audio623122_PlaylistManager.isExpanding(this)) {
				startRefreshing();
			}
		}

		// The volume keys then control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 derives the tints from the toolbar theme.
		applyTheme(-1);
	}

	/**
	 * The share entry is always shown as an action when enabled. The refresh entry exists only
	 * when needRefresh is set, and a spinner owed from before the menu existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshing) {
				startRefreshing();
			}
		} else {
			// With refreshItem null, startRefreshing only sets the flag and stopRefreshing only
			// clears it.
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Cancels a running track info lookup before the activity goes away.
	 */
	@Override
	public void onDestroy() {

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Binds the player with its START action and the cache service, registers the player,
	 * ringtone, playlist and cache receivers, then refreshes the controls; onStop undoes each
	 * step.
	 */
	@Override
	public void onStart() {

		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBound and bindPending together keep a restart from binding while a connection is
		// live or pending.
		if (!serviceBound && !bindPending) {
			bindPending = true;

			Intent intent = new Intent(
					"com.mivorio.dev609878.app582424.audio.action.START",
					null,
					this,
					AudioService.class
			);
			intent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// cacheBound turns true only once cacheConnection connects.
		if (!cacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
			        "com.mivorio.dev609878.app582424.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev609878.app582424.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev609878.app582424.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev609878.app582424.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev609878.app582424.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
			        "com.mivorio.dev609878.app582424.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev609878.app582424.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
			        "com.mivorio.dev609878.app582424.Audio623122.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev609878.app582424.Audio623122.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev609878.app582424.Audio623122.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev609878.app582424.Audio623122.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev609878.app582424.Audio623122.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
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
	public void onBackPressed() {

		super.onBackPressed();
	}

	/**
	 * One Toast is reused, so a new message replaces the one still showing.
	 */
	private void showToast(String message) {

		if (message == null || message.length() == 0) {
			return;
		}
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	@Override
	public void onClick(View view) {

		if (view == null) {
			return;
		}

		switch (view.getId()) {
			// Hands the playlist to the service and plays its current index, or index 0 without a
			// playlist.
			case R.id.play: {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());

					intent.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
					startService(intent);

					eventName();
					getString(R.string.Audio623122_activity_title);
				}
			}
			break;

			case R.id.pause: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			}
			break;

			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			}
			break;

			// With this playlist in the service the player moves back; otherwise only the
			// playlist's cursor moves and the rows are redrawn.
			case R.id.prev: {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter recAdapter = recyclerView.getAdapter();
					if (recAdapter != null) {
						recAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(
							Audio623122.this, R.string.error_no_playlist,
							Toast.LENGTH_LONG
					).show();
				}
			}
			break;

			// Same as prev, using the manual advance reason when moving the local cursor.
			case R.id.next: {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					RecyclerView.Adapter recAdapter = recyclerView.getAdapter();
					if (recAdapter != null) {
						recAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(
							Audio623122.this, R.string.error_no_playlist,
							Toast.LENGTH_LONG
					).show();
				}
			}
			break;

			case R.id.indicator_shuffle: {
				ShuffleMode shuffleMode =
						currentShuffleMode();
				// Toggles between SEQUENTIAL and SHUFFLE, announcing the new mode in a toast.
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			}
			break;

			case R.id.indicator_repeat: {
				RepeatMode repeatMode =
						currentRepeatMode();
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
			break;

			default:
				break;
		}
	}

	/**
	 * Called by the adapter when a row is tapped; negative positions are ignored.
	 */
	@Override
	public final void onTrackSelected(int position) {

		if (position < 0) {
			return;
		}

		playTrack(position);

		eventName();
		getString(R.string.Audio623122_activity_title);
	}

	/**
	 * Id 2 builds the track info dialog around trackInfoView; id 3 builds the indeterminate
	 * progress dialog shown during a lookup. Other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog;
		switch (id) {

			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);

				int layout = R.layout.audio_track_info;
				trackInfoView = inflater.inflate(layout, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
				break;

			case 3: {
				ProgressDialog progressDialog;
				progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels the lookup and removes the dialog
						// so it is built fresh next time; with no running task nothing happens.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
			}
			break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		switch (id) {
			// Each section shows its heading, divider line and text when its field is non-empty
			// and hides all three otherwise. Nothing is filled unless the dialog is flagged as
			// showing and its view exists.
			case 2: {

				if (!showingTrackInfo || trackInfoView == null) {
					return;
				}

				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty or missing title falls back to the no-title string.
					textView.setText(trackTitle != null && trackTitle.length() > 0
					        ? trackTitle : getString(R.string.track_has_no_title));
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackDescription);
						textView.setVisibility(View.VISIBLE);

						// Restore the scroll position only when there is a description.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll happens after the dialog has laid out its text.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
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
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;

			case 3: {
				final AudioItem track = pendingItem;
				// With no pending item there is nothing to look up. Removing dialog 3 and the
				// "unable to get track info" toast are posted so they run after this prepare call
				// returns.
				if (track == null) {
					if (handler != null) {
						handler.post(new Audio623122TrackInfoErrorRunnable(this));
					}
					return;
				}

				// Live streams are looked up only when the uri differs from lastHtml; a stream
				// that already gave no info is shown at once with empty info.
				if (track.type.isLiveStream()) {
					if (isNewHtml(track.uri)) {
						pendingItem = track;
						ShoutcastInfoTask.LoadListener streamListener = new ShoutcastInfoTask.LoadListener() {

							// A failed lookup is handled in onLoaded, which follows with the empty info.
							@Override
							public void onError(String text, int errorCode) {
							}

							@Override
							public void onLoaded(ShoutcastInfo shoutcastInfo) {
								// An empty result records the uri in lastHtml so the next request
								// for that stream skips the lookup.
								if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
									lastHtml = track.uri;
								}
								showTrackInfo(track, shoutcastInfo);
							}
						};

						ShoutcastInfoTask streamInfoTask = new ShoutcastInfoTask(streamListener);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{track.uri});
						return;
					}
					showTrackInfo(track, ShoutcastInfo.empty());
					return;
				}

				// Other tracks read their tags, from the asset file for assets or from the stream
				// otherwise; the listener fills the dialog fields and shows dialog 2.
				pendingItem = track;
				TrackInfoListener taskListener = new TrackInfoListener() {

					// A file that could not be read gives no tags.
					@Override
					public void onTrackInfo(TrackInfo info) {
						onTrackInfoLoaded(info != null ? info.title : null, info != null ? info.album : null,
								info != null ? info.artist : null, info != null ? info.year : null);
					}

					public void onTrackInfoLoaded(String title, String album, String artist, String year) {
						trackInfoTask = null;
						pendingItem = null;

						removeDialog(3);
						// A missing or empty title tag falls back to the playlist title; album,
						// artist and year may stay null, and onPrepareDialog then hides those
						// sections.
						trackTitle = title != null && title.length() > 0 ? title : track.title;
						trackAlbum = album;
						trackArtist = artist;
						trackYear = year;
						trackShoutcast = "";
						trackDescription = track.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;

						showDialog(2);
					}
				};

				if (track.isAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(taskListener);
					trackInfoTask = assetInfoTask;

					try {
						// Assets sit under the playlist's folder when one is set. Example: folder
						// "music" and uri "a.mp3" open "music/a.mp3".
						String name = track.uri;
						String folder = playlist != null ? playlist.folder : null;
						if (folder != null && !"".equals(folder)) {
							name = folder + "/" + name;
						}
						assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(name)});
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(track, ShoutcastInfo.empty());
								}
							});
						}
					}
					return;
				}

				// Any track that is neither live nor an asset is read through StreamInfoTask.
				StreamInfoTask streamInfoTask =
						new StreamInfoTask(taskListener);
				trackInfoTask = streamInfoTask;
				streamInfoTask.execute(new String[]{track.uri});
			}
			break;

			default:
				return;
		}
	}

	/**
	 * True for a non-null uri other than lastHtml.
	 */
	private boolean isNewHtml(String html) {

		return html != null &&
				!html.equals(lastHtml);
	}

	/**
	 * Needs a bound cache and a non-empty name; the file is checked at the path the cache reports
	 * for it.
	 */
	private boolean hasCachedFile(String filename) {
		return (audioCache != null && filename != null &&
				filename.length() > 0 &&
				new File(audioCache.getFilePath(filename)).exists());
	}

	/**
	 * Builds the row's long-press menu; each entry uses the row position as item id and the action
	 * as group id, which onContextItemSelected reads back. Invalid positions give no entries.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {

		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(6,
					position, 0,
					R.string.audio_context_menu_track_info
			);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry appears only when isWifiOnly returns true.
		if (showRingtone && isWifiOnly()) {
			menu.add(1,
					position, 0,
					R.string.audio_context_menu_ringtone
			);
		}

		if (showNotification) {
			menu.add(2,
					position, 0,
					R.string.audio_context_menu_notification_sound
			);
		}

		if (showAlarm) {
			menu.add(3,
					position, 0,
					R.string.audio_context_menu_alarm_sound
			);
		}

		if (showShare) {
			menu.add(4,
					position, 0,
					R.string.audio_context_menu_share
			);
		}

		// Download, download-and-play, cancel and delete entries appear only for downloadable
		// items.
		if (audioItem != null && audioItem.isDownloadable()) {
			menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
			menu.add(12, position, 0, R.string.audio_context_menu_download);
			menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
		}
	}

}
