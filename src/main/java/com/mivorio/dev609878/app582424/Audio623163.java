/*
 * Drives a playlist screen: a list of tracks with play, pause, previous, next, shuffle and repeat
 * controls plus a seek bar, all backed by a bound AudioService that does the playing. onStart
 * binds AudioService and AudioCacheService and registers four local broadcast receivers, and
 * onStop undoes all of it, so player and cache updates reach the screen only between those two
 * calls. The track list is either built straight from resource arrays in onCreate or obtained
 * through Audio623163_PlaylistManager, which runs as a started service, hands its result back
 * through its static current playlist and announces it by broadcast. Shuffle and repeat modes are
 * kept in shared preferences and pushed to both the local playlist and the service's playlist. A
 * long-press menu on each row can set a sound, share, download or open a track-info dialog filled
 * by background lookup tasks.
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
import com.mivorio.dev609878.app582424.Playlist.RepeatMode;
import com.mivorio.dev609878.app582424.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and the PlaylistAdapter's
 * context-menu and selection callback, so row taps arrive in onTrackSelected and long presses in
 * onCreateItemContextMenu. Most methods read the shared playlist and audioService fields, and both
 * can be null: audioService until onServiceConnected runs and again after onDestroy, playlist
 * until it is built or loaded.
 */
public class Audio623163 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ContextMenuListener, PlaylistAdapter.PlaylistAdapterCallback {

	private static boolean sFirstLaunch = true;

	/**
	 * Reacts to the player's local broadcasts, but only while the service holds this activity's
	 * playlist (see isCurrentPlaylistPlaying); broadcasts about any other playlist are dropped
	 * without touching the UI. It is created and registered in onStart and unregistered in onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context aContext, Intent aIntent) {
			String action = aIntent.getAction();
			if (isCurrentPlaylistPlaying()) {
				if ("com.mivorio.dev609878.app582424.broadcast.STATE_CHANGED".equals(action)) {
					String type = aIntent.getStringExtra("com.mivorio.dev609878.app582424.extra.STATE");
					aIntent.getIntExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
					// The STATE extra must carry a PlaybackState constant name; Enum.valueOf
					// throws NullPointerException on a missing extra and IllegalArgumentException
					// on any other text.
					switch (AudioService.PlaybackState.valueOf(type)) {
					// Pausing shows the play button and starts blinking the elapsed-time label;
					// showTimeLabel, called by the other states, stops the blinking again.
					case Paused:
						updatePlayPauseButtons(false);
						if (progressBlinker != null) {
							progressBlinker.start();
						}
						break;
					// A new track is being prepared, so the title is taken from the service and
					// the seek bar and elapsed time are reset to zero before any POSITION_CHANGED
					// arrives.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						showTimeLabel();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						// refreshPlayerUi reads duration and position from the service and
						// schedules progressUpdater, which keeps the seek bar moving while
						// playing.
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						showTimeLabel();
						break;
					case Stopped:
						// onStop sets seekBar to null, so it is looked up again here rather than
						// skipping the reset.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						showTimeLabel();
						// The title is blanked rather than left showing the stopped track, unless
						// it already reads no_track.
						if (trackTitle != null && !trackTitle.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
					}
					// Every state change rebinds all rows so each one is drawn against the
					// service's new state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev609878.app582424.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The position uses the same unit as the seek bar's maximum, which
						// refreshPlayerUi sets from getDuration, so it goes straight into
						// setProgress and TimeFormatter.
						int position = aIntent.getIntExtra("com.mivorio.dev609878.app582424.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.mivorio.dev609878.app582424.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String status = aIntent.getStringExtra("com.mivorio.dev609878.app582424.extra.NOW_PLAYING_TEXT");
					// An empty or missing text shows no_track; with the player stopped, a
					// non-empty text is replaced by "" unless the title already reads no_track,
					// matching the Stopped case above.
					if (status == null || status.length() == 0) {
						status = getString(R.string.no_track);
					} else if (audioService != null) {
						if (audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (trackTitle != null && !trackTitle.equals(getString(R.string.no_track))) {
								status = "";
							}
						}
					}
					setTrackTitle(status);
				} else if ("com.mivorio.dev609878.app582424.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev609878.app582424.broadcast.ERROR".equals(action)) {
					// Error text replaces the title only when present; a broadcast without the
					// extra leaves the title unchanged.
					String status = aIntent.getStringExtra("com.mivorio.dev609878.app582424.extra.ERROR_MESSAGE");
					if (status != null) {
						setTrackTitle(status);
					}
				}
			}
		}
	}

	/**
	 * All four receivers are registered with this manager, so only broadcasts sent inside this
	 * app's process reach them.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask cacheTask;
	/**
	 * Every cache-service broadcast (status change, downloaded, deleted, error) restarts the
	 * CacheSyncTask: a running one is cancelled first, so at most one reconciles the playlist at a
	 * time. The activity field must be set before execute, because doInBackground reads it on its
	 * worker thread.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context aContext, Intent aIntent) {
			if (cacheTask != null) {
				cacheTask.cancel(true);
			}
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio623163.this;
			cacheTask.execute();
		}
	}

	/**
	 * Ids for the showDialog and onCreateDialog pair: DIALOG_TRACK_INFO is the result dialog,
	 * while DIALOG_GETTING_TRACK_INFO is a progress dialog whose preparation in onPrepareDialog
	 * starts the lookup.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context aContext, Intent aIntent) {
			String action = aIntent.getAction();
			if ("com.mivorio.dev609878.app582424.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.mivorio.dev609878.app582424.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Takes the playlist manager's results. The loaded or expanded playlist is not carried in the
	 * intent: it is read from Audio623163_PlaylistManager.getCurrentPlaylist, so the manager must
	 * have set it before broadcasting.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context aContext, Intent aIntent) {
			String action = aIntent.getAction();
			if ("com.mivorio.dev609878.app582424.Audio623163.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced below: true when the service has no
				// playlist or holds the one this screen showed so far, so a service playing some
				// other playlist is left alone.
				boolean autoplay = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				// The modes are read before the swap and written onto the loaded playlist, so it
				// takes the current values from preferences instead of keeping its own.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist savedPlaylist = Audio623163_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Keeps the service's current track selected in the new list and hands the
					// list to the service; refreshList then rebinds the adapter and may start a
					// pending auto-play.
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Writes the adopted playlist back through the manager, which also republishes
					// it as the manager's current playlist.
					savePlaylist();

					if (autoplay == true) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					// Done after setPlaylist so the seek bar, times and buttons are drawn against
					// the new list.
					refreshPlayerUi();

					// If the current playlist is paused, start the player
					// blinker.
					if (audioService != null && isCurrentPlaylistPlaying()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (progressBlinker != null) {
								progressBlinker.start();
							}
						}
					}

				}
			} else if ("com.mivorio.dev609878.app582424.Audio623163.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With nothing loaded, expandPlaylist asks the manager to rebuild the playlist
				// from the track resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev609878.app582424.Audio623163.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption as PLAYLIST_LOADED, except that nothing is saved here, because
				// expandPlaylist already asks the manager to save after expanding, and the player
				// UI is not redrawn.
				boolean autoplay = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist savedPlaylist = Audio623163_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (autoplay == true) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Collapses the refresh action that expandPlaylist expanded through
				// stopActionProgress.
				startActionProgress();
			} else if ("com.mivorio.dev609878.app582424.Audio623163.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev609878.app582424.Audio623163.PlaylistManager.broadcast.ERROR".equals(action)) {
				// STATUS holds a PlaylistStatus name; valueOf throws on any other text. Only
				// ERROR_EXPANDING has an effect: it ends the refresh progress so the action does
				// not stay expanded after a failed expansion.
				String status = aIntent.getStringExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus ps = PlaylistStatus.valueOf(status);
					switch (ps) {
					case ERROR_EXPANDING:
						startActionProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Passed to MenuActionHandler.getTitle to name the screen in share text when no track text can
	 * be built.
	 */
	int highlightedPosition = RecyclerView.NO_POSITION;
	/**
	 * Last text given to setTrackTitle, kept even while the view is missing; saved as StatusText
	 * and compared with no_track to decide whether service text may overwrite it.
	 */
	private String trackTitle;
	/**
	 * Replaced by the service's own instance in onServiceConnected when both are the same
	 * playlist, so index changes made by the service show up here without copying.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	/**
	 * Views found lazily by the setters below and cached; onStop clears trackTitleView and seekBar
	 * so they are found again.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Null until onServiceConnected and again after onDestroy; callers check it or rely on
	 * isCurrentPlaylistPlaying, which is false while it is null.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private PendingTask cacheListener;
	/**
	 * Static, so one AdGate is shared by every instance of this activity; shouldShowAds asks it.
	 */
	private static MivorioActivity.AdGate adController = new MivorioActivity.AdGate();
	/**
	 * Permission request in flight: the menu group (1 to 3) and row position, or -1 when none. Set
	 * by checkStoragePermission and requestWriteSettings, used in onActivityResult and
	 * onRequestPermissionsResult, and cleared on each denial or cancel.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingItemPosition = -1;
	private boolean inBackground;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int listBackgroundColor;
	/**
	 * Default icon color until applyThemeColors, called at the end of onCreate, replaces it;
	 * secondaryIconColor starts equal to it.
	 */
	private int primaryIconColor = 0xdfffffff;
	private int secondaryIconColor = 0xdfffffff;
	/**
	 * True when the track arrays need the manager to expand them; it chooses load versus direct
	 * build in onCreate, gates saving in onStop and reloading in onRestart, and is saved across
	 * recreation.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	/**
	 * Records that refresh progress was wanted while no refresh menu item existed yet;
	 * onCreateOptionsMenu repeats stopActionProgress when it is set. Saved as
	 * StartProgressWhenActionReady.
	 */
	private boolean progressActionActive;
	/**
	 * Whether the options menu keeps the refresh item; set for expandable playlists.
	 */
	private boolean refreshNeeded;
	/**
	 * serviceBound is true from onServiceConnected until unbinding; bindPending covers the gap
	 * from bindService to the connection, so onStart does not bind twice. Both are cleared in
	 * onStop.
	 */
	private boolean serviceBound = false;
	private boolean cacheServiceBound;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	private boolean bindPending = false;
	/**
	 * Per-action switches checked both when building the row menu and when handling its items.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	private boolean progressBlinkOn = false;
	/**
	 * Created with the activity, so posted runnables run on its looper; used to run dialog work
	 * after the current dialog callback returns.
	 */
	private final Handler handler = new Handler();
	/**
	 * Null until the menu is created and whenever the refresh item is removed; both
	 * action-progress methods check it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Text and state of the track-info dialog, kept in fields so onSaveInstanceState can store
	 * them and onCreate restore them, letting the dialog reopen with the same content after
	 * recreation.
	 */
	boolean trackInfoShowing;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Running lookup for the track-info dialog; cancelled when the progress dialog is cancelled
	 * and in onDestroy, and dropped by showTrackInfoDialog and prepareTrackInfo.
	 */
	TrackInfoTask infoTask;
	/**
	 * Item whose info is being fetched; onPrepareDialog reads it when the progress dialog is
	 * shown. Saved as GettingTrackInfo so a lookup resumes after recreation; null means none.
	 */
	AudioItem pendingInfoItem;
	/**
	 * Compared by isNewBadHtml against a live stream's URI to skip a repeated Shoutcast lookup;
	 * volatile so a write from another thread is seen by the UI thread, and saved across
	 * recreation.
	 */
	volatile String lastBadHtml;
	private int displayRotation = -1;
	/**
	 * Row to play once the service is ready, from the AutoPlayTrack extra on a fresh launch; -1
	 * means none. onServiceConnected or refreshList, whichever can act first, consumes it and
	 * resets it.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Used by bindService in onStart and, when the service is no longer bound, in playTrack.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName aIntent, IBinder aService) {
			ServiceBinder binder = (ServiceBinder) aService;
			// The reference can yield null, so everything below checks audioService before use.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			// The UI is redrawn first so the seek bar and buttons reflect the service before the
			// playlist is reconciled.
			refreshPlayerUi();

			if (audioService != null && isCurrentPlaylistPlaying()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (progressBlinker != null) {
						progressBlinker.start();
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service playlist with no items counts as none, so the activity's own list is
				// handed over instead.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// The service is playing the playlist, start using it.
						playlist = servicePlaylist;
						// The adapter is given the same instance below so the rows and the service
						// share one current index.
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service has no playlist, give it the current one.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				// A specific track from the launch intent takes priority over a general auto-play;
				// both flags are cleared so refreshList does not start playback a second time.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending == true) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Icons are updated last because getRepeatMode and getShuffleMode may fall back to the
			// service, which is only now available.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName aIntent) {
			serviceBound = false;
		}
	};

	/**
	 * On connect, the service's active cache file is switched first and this activity's cache file
	 * is merged in after; onStop unbinds it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName aIntent, IBinder aService) {
			ServiceBinder binder = (ServiceBinder) aService;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeCache("Audio623163_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName aIntent) {
			cacheServiceBound = false;
			cacheListener = null;
		}
	};


	/**
	 * Returns "audio_event", built by lower-casing "Audio"; it has no other effect.
	 */
	private static String logPlayEvent() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Each tick flips the elapsed-time label between visible and invisible. Started when playback
	 * pauses; showTimeLabel stops it and forces the label visible.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(progressBlinkOn ? View.VISIBLE : View.INVISIBLE);
				progressBlinkOn = !progressBlinkOn;
			}
		}
	});

	/**
	 * Expands the refresh item's action view when the menu exists and records false; without a
	 * menu it records true, so onCreateOptionsMenu repeats the call once the item exists.
	 */
	private void stopActionProgress() {
		boolean started = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			started = false;
		}
		progressActionActive = started;
	}

	/**
	 * Collapses the refresh item's action view if present and clears the replay flag; called when
	 * expansion ends or fails and in onStop.
	 */
	private void startActionProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressActionActive = false;
	}

	/**
	 * Asks the manager to rebuild the playlist from resources. An empty playlist with the fixed id
	 * and current modes is published as the manager's current playlist before the service starts,
	 * and the intent names the four parallel resource arrays plus the JSON file to save into. The
	 * id is the one used for the directly built list in onCreate.
	 */
	private void expandPlaylist() {
		// Ask the playlist manager service to expand the playlist.
		Intent expandIntent = new Intent("com.mivorio.dev609878.app582424.Audio623163.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio623163_PlaylistManager.class);
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.id = "Audio623163/playlist_582424_609878_623163";
		pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
		pe.shuffleMode = getShuffleMode();
		pe.repeatMode = getRepeatMode();
		pe.ownerClassName = getClass().getName();
		Playlist pl = pe.build();
		Audio623163_PlaylistManager.setCurrentPlaylist(pl);
		expandIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio623163_track_files);
		expandIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio623163_track_titles);
		expandIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio623163_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio623163_track_types);
		expandIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", "Audio623163_playlist.json");
		expandIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		// Expands the refresh action while the manager works; PLAYLIST_EXPANDED or an
		// ERROR_EXPANDING broadcast collapses it through startActionProgress.
		stopActionProgress();
	}

	/**
	 * Posted on the seek bar, so it runs on the UI thread. Each run shows the service position,
	 * then reposts itself after 1000 ms only while the service reports playing, so the loop ends
	 * by itself on pause or stop. A position of -1 means none and shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					boolean playing = audioService.isPlaying();
					if (playing) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * listBackgroundColor -1 keeps the current control background; programmedThemeId -1 makes
	 * applyThemeColors derive icon colors from the toolbar theme, and any other value is used as
	 * the icon color itself.
	 */
	@Override
	protected final void applyColors(int listBackgroundColor, int programmedThemeId) {
		if (listBackgroundColor != -1) {
			this.listBackgroundColor = listBackgroundColor;
			LinearLayout ctrls = (LinearLayout) findViewById(R.id.music_controls);
			if (ctrls != null) {
				ctrls.setBackgroundColor(this.listBackgroundColor);
			}
		}
		applyThemeColors(programmedThemeId);
	}

	/**
	 * Each menu item's group id names the action and its item id carries the row position, which
	 * is how onContextItemSelected recovers both. Example: a long press on row 4 with sharing
	 * allowed adds an item with group 4 and id 4. An invalid position adds nothing, and download
	 * items appear only for downloadable tracks.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu aMenu, int aPosition) {
		if (playlist != null && playlist.isValidIndex(aPosition)) {
			AudioItem item = playlist.getItem(aPosition);
			if (item != null) {
				aMenu.setHeaderTitle(item.title);
				aMenu.add(6, aPosition, 0, R.string.audio_context_menu_track_info);
			} else {
				aMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed == true && hasPhoneService()) {
				aMenu.add(1, aPosition, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed == true) {
				aMenu.add(2, aPosition, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed == true) {
				aMenu.add(3, aPosition, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed == true) {
				aMenu.add(4, aPosition, 0, R.string.audio_context_menu_share);
			}
			if (item != null && item.isDownloadable()) {
				aMenu.add(11, aPosition, 0, R.string.audio_context_menu_download_and_play);
				aMenu.add(12, aPosition, 0, R.string.audio_context_menu_download);
				aMenu.add(13, aPosition, 0, R.string.audio_context_menu_cancel_download);
				aMenu.add(19, aPosition, 0, R.string.audio_context_menu_delete_download);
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
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public final void onTrackSelected(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		logPlayEvent();
		getString(R.string.Audio623163_activity_title);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio623163_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		return adController.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * aRequest is the menu group (1, 2 or 3) and also serves as the permission request code, so
	 * onRequestPermissionsResult can map it back. Groups map to setAsRingtone types as
	 * 1→TYPE_RINGTONE, 2→TYPE_NOTIFICATION, 3→TYPE_ALARM. When permission is already
	 * granted, the action runs at once and the pending fields are cleared.
	 */
	private void checkStoragePermission(int aRequest, int aPosition) {
		// Stored before the check so the rationale dialog and the permission result can act on
		// them later.
		pendingPermissionRequest = aRequest;
		pendingItemPosition = aPosition;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			switch (aRequest) {
			case 1:
				setAsRingtone(aPosition, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsRingtone(aPosition, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsRingtone(aPosition, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}
			// Cleared here because the action already ran.
			pendingPermissionRequest = -1;
			pendingItemPosition = -1;
		} else {
			// When the system asks for a rationale, the request happens only after the user
			// confirms; any other answer or a cancel drops the pending action.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener clicked = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface aDialog, int aButton) {
						switch (aButton) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio623163.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionRequest = -1;
							pendingItemPosition = -1;
							break;
						}
					}
				};

				DialogInterface.OnCancelListener canceled = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface aDialog) {
						pendingPermissionRequest = -1;
						pendingItemPosition = -1;
					}
				};

				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, clicked, canceled);

			} else {
				// The request code is the menu group, which onRequestPermissionsResult maps back
				// to a sound type.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, aRequest);
			}
		}
	}

	/**
	 * Opens the system screen where the user can let this package write system settings, under
	 * request code 50. onActivityResult then continues with checkStoragePermission if access was
	 * given, so a sound is set only after both permissions.
	 */
	private void requestWriteSettings(int aRequest, int aPosition) {
		pendingPermissionRequest = aRequest;
		pendingItemPosition = aPosition;

		DialogInterface.OnClickListener clicked = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface aDialog, int aButton) {
				switch (aButton) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:" + "com.mivorio.dev609878.app582424"));
					startActivityForResult(intent, 50);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionRequest = -1;
					pendingItemPosition = -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener canceled = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface aDialog) {
				pendingPermissionRequest = -1;
				pendingItemPosition = -1;
			}
		};

		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, clicked, canceled);

	}

	/**
	 * aType is RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, the only values
	 * getSoundTypeName accepts.
	 * The call is refused with a toast when external storage isn't mounted, there is no playlist,
	 * the index is invalid, the item is a live stream, or a ringtone is requested on a device
	 * without phone service.
	 */
	private void setAsRingtone(int aPosition, int aType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(aPosition)) {
					item = playlist.getItem(aPosition);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(aType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhoneService() && aType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// The item, its playlist folder and the sound type go to SetRingtoneService,
					// which does the work; its result comes back as a broadcast to
					// SetRingtoneReceiver.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.RINGTONE_TYPE", aType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(aType)),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps a sound type to its display name for toasts; for example TYPE_NOTIFICATION gives the
	 * notification_sound string.
	 */
	private String getSoundTypeName(int aType) {
		int resId;
		if (aType != RingtoneManager.TYPE_ALARM) {
			switch (aType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			default:
				// Any other type throws.
				throw new IllegalArgumentException("Invalid type: " + aType);
			}
		} else {
			resId = R.string.alarm_sound;
		}
		return getString(resId);
	}

	/**
	 * Request code 50 comes from requestWriteSettings. The reply is checked through
	 * canWriteSettings, not resultCode, and the stored action resumes only if both pending values
	 * are set; otherwise they are cleared. Every code is also passed to super.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50:
			if (canWriteSettings() == true) {
				if (pendingPermissionRequest != -1 && pendingItemPosition != -1) {
					checkStoragePermission(pendingPermissionRequest, pendingItemPosition);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingItemPosition = -1;
			}
			break;

		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The play button attaches the local playlist to the service and starts its current index;
	 * pause and stop are sent only when the service is bound.
	 */
	@Override
	public void onClick(View aView) {
		if (aView == null) {
			return;
		}
		int id = aView.getId();
		Intent builder;
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				builder = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				builder.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX", trackIndex);
				builder.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
				startService(builder);
				logPlayEvent();
				getString(R.string.Audio623163_activity_title);
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				builder = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(builder);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				builder = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(builder);
			}
		} else if (id == R.id.prev) {
			// When the service holds this playlist, the service moves to the previous track;
			// otherwise only the local selection moves and the list redraws, with nothing played.
			if (isCurrentPlaylistPlaying()) {
				builder = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
				startService(builder);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			}
		} else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				builder = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
				startService(builder);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between its two modes with a toast; repeat cycles OFF, ONE_TRACK,
			// ALL_TRACKS, then back to OFF.
			ShuffleMode sm = getShuffleMode();
			if (sm == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			RepeatMode rm = getRepeatMode();
			switch (rm) {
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
			}
		}
	}

	/**
	 * The same listener serves OK and Cancel and tells them apart by the button id; dismissing by
	 * back or outside touch goes to aCanceled instead.
	 */
	private void showConfirmDialog(String aMessage, DialogInterface.OnClickListener aCallback,
			DialogInterface.OnCancelListener aCanceled) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

		builder.setMessage(aMessage).setPositiveButton(android.R.string.ok, aCallback).setNegativeButton(android.R.string.cancel, aCallback)
				.setOnCancelListener(aCanceled)
				.create().show();
	}

    /**
     * Reverses onCreateItemContextMenu: the group id selects the action and the item id is the row
     * position. Items with id -1 and unknown groups go to super; every listed group returns true,
     * even when a null check stops it from doing anything.
     */
    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
		int id = aItem.getItemId();
		if (id == -1) {
			return super.onContextItemSelected(aItem);
		}
    	int group = aItem.getGroupId();
		AudioItem audioItem;
		Intent cmd = null;
		Intent builder;
		String message;
		boolean actionTaken = false;
		switch (group) {
		// Sound groups 1 to 3 ask for write-settings access first, then storage permission, and
		// only then call setAsRingtone; each step may defer to a dialog and resume from a
		// callback.
		case 1:
			// Set as ringtone.
			if (ringtoneAllowed == true) {
				if (canWriteSettings() == false) {
					requestWriteSettings(1, id);
				} else {
					checkStoragePermission(1, id);
				}
			}
			break;

		case 2:
			// Set as notification sound.
			if (notificationAllowed == true) {
				if (canWriteSettings() == false) {
					requestWriteSettings(2, id);
				} else {
					checkStoragePermission(2, id);
				}
			}
			break;

		case 3:
			// Set as alarm sound.
			if (alarmAllowed == true) {
				if (canWriteSettings() == false) {
					requestWriteSettings(3, id);
				} else {
					checkStoragePermission(3, id);
				}
			}
			break;

		// Builds share text from the row's track and sends it as plain text with ACTION_SEND; a
		// missing playlist or row gives an error toast instead.
		case 4:
			// Share.
			if (shareAllowed == true) {
				String text = "";
				if (playlist != null) {
					audioItem = playlist.getItem(id);
					if (audioItem != null) {
						text = buildShareText(audioItem);
						if (text.length() == 0) {
							// Build a string with just the activity title name.
							text = getString(R.string.listening_to,
									MenuActionHandler.getTitle(this, highlightedPosition));
						}
						cmd = new Intent(Intent.ACTION_SEND);
						cmd.setType("text/plain");
						cmd.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						message = getString(R.string.error_could_not_get_selected_item);
						Toast.makeText(this, message, Toast.LENGTH_LONG)
								.show();
					}
				} else {
					message = getString(R.string.error_no_playlist);
					Toast.makeText(this, message, Toast.LENGTH_LONG)
							.show();
				}

				if (cmd != null) {
					startActivity(cmd);
				}
			}
			break;

		// Only stores the item and shows the progress dialog; onPrepareDialog starts the lookup.
		case 6:
			// Track info.
			if (playlist != null) {
				audioItem = playlist.getItem(id);
				if (audioItem != null) {
					pendingInfoItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;

		// Download and play: a PendingIntent that starts AudioService with the row index, playlist
		// id, manager prefix and title is handed to the cache service, together with a nested
		// PendingIntent that loads the saved playlist file. Each PendingIntent gets its own
		// request code from IdGenerator.next, so the system does not match it to an earlier one.
		// Live streams are skipped.
		case 11:
			if (playlist != null) {
				audioItem = playlist.getItem(id);
				if (audioItem != null && audioItem.isDownloadable()) {
					if (audioItem.type.isLiveStream() == false) {
						int requestCode = IdGenerator.next();

						String title = audioItem.title;

						int flags = 0;
						builder = new Intent("com.mivorio.dev609878.app582424.audio.action.PLAY", null,
								this, AudioService.class);

						builder.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX", id);
						builder.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							builder.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_ID", playlist.id);
						}
						builder.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_MANAGER_PREFIX", Audio623163_PlaylistManager.getPrefix());
						if (title != null && title.isEmpty() == false) {
							builder.putExtra("com.mivorio.dev609878.app582424.extra.TITLE", title);
						}

						Intent loader = Audio623163_PlaylistManager.createLoadIntent(this,
								"Audio623163_playlist.json");
						builder.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loader, 0));
						PendingIntent playTrackIntent = PendingIntent.getService(this, requestCode,
								builder, flags);
						// The bound cache service is called directly; without it the same request
						// goes as a started-service DOWNLOAD intent carrying the autoplay
						// PendingIntent.
						if (playTrackIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true, playTrackIntent);
							} else {
								Intent downloader = new Intent("com.mivorio.dev609878.app582424.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								downloader.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", audioItem.uri);
								downloader.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY", true);
								downloader.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY_INTENT", playTrackIntent);
								startService(downloader);
							}
							logPlayEvent();
							getString(R.string.Audio623163_activity_title);
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			break;

		// Download only, with autoplay false, through the bound service or a DOWNLOAD intent.
		case 12:
			if (playlist != null) {
				audioItem = playlist.getItem(id);
				if (audioItem != null && audioItem.isDownloadable()) {
					if (audioItem.type.isLiveStream() == false) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri);
						} else {
							cmd = new Intent("com.mivorio.dev609878.app582424.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							cmd.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", audioItem.uri);
							cmd.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY", false);
							startService(cmd);
						}
					}
				}
			}
			break;

		// Cancel needs the bound cache service; without it nothing happens.
		case 13:
			if (playlist != null && audioCacheService != null) {
				audioItem = playlist.getItem(id);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;

		case 14:
		case 15:
			playTrack(id);
			logPlayEvent();
			getString(R.string.Audio623163_activity_title);
			break;

		// Pause and stop act only when the row is the current track of the playlist the service
		// holds.
		case 16:
			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(id)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					builder = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(builder);
				}
			}
			break;

		case 17:
			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(id)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					builder = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(builder);
				}
			}
			break;

		// Rewinds the current track to 0 and resets the row's stored cache progress; for any other
		// row only the stored progress is reset, which needs the cache service. The list redraws
		// only when something changed.
		case 18:
			actionTaken = false;
			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(id)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(id), 0);
					}
					actionTaken = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(id), 0);
					actionTaken = true;
				}
				if (actionTaken) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		// Deletes the cached file through the bound service or a DELETE intent.
		case 19:
			if (playlist != null) {
				audioItem = playlist.getItem(id);
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(audioItem.uri);
					} else {
						cmd = new Intent("com.mivorio.dev609878.app582424.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						cmd.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", audioItem.uri);
						startService(cmd);
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected(aItem);
		}
		return true;
	}

	/**
	 * Order matters: the control stub is inflated before buttons are looked up, the recycler is
	 * set up before any refreshList, saved state is restored before the playlist branch reads
	 * showingTrackInfo, and the playlist is set up last unless the manager is already loading one.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get an instance of the Local Broadcast Manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

		boolean showingTrackInfo = false;
		boolean gettingInfo = false;

		setActivityTitle(R.string.Audio623163_activity_title);

		// NO_ID leaves the inflated view with the id from the music_controls layout, which
		// applyColors looks up.
		ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicStub != null) {
			musicStub.setLayoutResource(R.layout.music_controls);
			musicStub.setInflatedId(ViewStub.NO_ID);

			// Inflate ViewStub and get the View.
			View musicView = musicStub.inflate();
			if (musicView == null) {
				musicStub.setVisibility(View.GONE);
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
		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Restores track-info state, the title and the refresh-action flags written by
		// onSaveInstanceState; the keys must match those used there.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoShowing = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			AudioItem item = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			pendingInfoItem = item;
			gettingInfo = item != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			trackTitle = savedInstanceState.getString("StatusText");
			if (trackTitle != null) {
				setTrackTitle(trackTitle);
			}
			progressActionActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Read only on a fresh launch, so recreation does not replay the auto-play.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// Only set up the playlist here if the manager isn't already loading
		// one.
		if (Audio623163_PlaylistManager.isLoading(this) == false) {
			// Loaded through the manager; the receiver handles the PLAYLIST_LOADED and
			// PLAYLIST_NOT_LOADED replies.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio623163_track_types, R.array.Audio623163_track_files);
			if (playlistExpandable) {
				// The refresh menu item is shown for expandable playlists.
				refreshNeeded = true;
				// Load the saved playlist; expire it after 24 hours unless
				// track info is being restored.
				long ageMS = (showingTrackInfo == false && gettingInfo == false) ? (1000 * 60 * 60 * 24)
						: 0;
				// The age limit is 1000 * 60 * 60 * 24 = 86,400,000 ms, and 0 when track info is
				// being shown or fetched.
				loadPlaylist(ageMS);
			} else {
				// A non-expandable playlist is built at once from the four resource arrays,
				// without the manager, and shown immediately.
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				pe.id = "Audio623163/playlist_582424_609878_623163";
				pe = pe.addTracks(this,
						R.array.Audio623163_track_files, R.array.Audio623163_track_titles,
						R.array.Audio623163_track_descriptions,
						R.array.Audio623163_track_types);
				pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
				pe.shuffleMode = getShuffleMode();
				pe.repeatMode = getRepeatMode();
				pe.ownerClassName = getClass().getName();
				playlist = pe.build();
				refreshList();
			}
		} else {
			// The manager is already working; after recreation the flags were restored above, so
			// they are computed only on a fresh launch. If it is expanding, the refresh progress
			// is shown.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio623163_track_types, R.array.Audio623163_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio623163_PlaylistManager.isExpanding(this)) {
				stopActionProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The display rotation is recorded once, at creation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		applyThemeColors(-1);
	}

	/**
	 * A dialog made here is reused by later showDialog calls until removeDialog; the progress
	 * dialog is removed after each lookup so the next one starts fresh.
	 */
	@Override
	protected Dialog onCreateDialog(int aId) {
		Dialog dialog = null;
		switch (aId) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			// Closing the info dialog clears trackInfoShowing so it is not reopened after
			// recreation.
			DialogInterface.OnClickListener clicked = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface aDialog, int aButton) {
					trackInfoShowing = false;
				}
			};
			DialogInterface.OnCancelListener canceled = new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface aDialog) {
					trackInfoShowing = false;
				}
			};
			android.support.v7.app.AlertDialog.Builder attrBuilder = new android.support.v7.app.AlertDialog.Builder(
					this);
			dialog = attrBuilder.setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, clicked).setOnCancelListener(canceled).create();
			break;

		case DIALOG_GETTING_TRACK_INFO:
			// Indeterminate and cancelable; no lookup starts here, only in onPrepareDialog when
			// the dialog is shown.
			ProgressDialog dlg = new ProgressDialog(this);
			dialog = dlg;
			dlg.setMessage(getString(R.string.getting_track_info));
			dlg.setIndeterminate(true);
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface aDialog) {
					// Cancelling acts only when a lookup is running; it stops the task, forgets
					// the item and removes the dialog.
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;

		default:
			dialog = super.onCreateDialog(aId);
			break;
		}
		return dialog;
	}

	/**
	 * The share item is forced into the action bar or removed. The refresh item is kept only when
	 * refreshNeeded, and if progress was requested before it existed, stopActionProgress runs
	 * again now. The menu is finished by the base class's createOptionsMenu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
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
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActionActive) {
				stopActionProgress();
			}
		} else {
			refreshMenuItem = null;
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
		pendingInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Shuffle cases leave handled false, so those items are also passed to super; repeat items
	 * count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// Always reports that there is no current track.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			handled = true;
			break;

		case R.id.refresh:
			// Refresh the playlist.
			// Save the position of the list.
			saveListState();
			// Run the playlist expander service.
			expandPlaylist();
			logPlayEvent();
			getString(R.string.Audio623163_activity_title);
			handled = true;
			break;

		case R.id.share:
			// Share what you're listening to.
			String text = "";
			// A prepared service supplies the now-playing text and, for a remote item, its URI;
			// otherwise the local current item is described by buildShareText, which already wraps
			// it in listening_to. Example: service text "Song" with a remote URI gives
			// listening_to("Song"), a space, then the URI.
			if (audioService != null && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isUrl()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += audioItem.uri;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					text = buildShareText(audioItem);
				}
			}
			if (text.length() == 0) {
				// Build a string with just the activity title name.
				text = getString(R.string.listening_to,
						MenuActionHandler.getTitle(this, highlightedPosition));
			}
			Intent cmd = new Intent(Intent.ACTION_SEND);
			cmd.setType("text/plain");
			cmd.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(cmd);
			handled = true;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent i = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(i);
			}
			handled = true;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list scroll position and current track whenever the screen leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		inBackground = false;
	}

	/**
	 * Runs on each showDialog. For the info dialog, each of the artist, album, year, Shoutcast and
	 * description rows is shown only when its text is non-empty, and a missing title shows
	 * track_has_no_title.
	 */
	@Override
	protected void onPrepareDialog(int aId, Dialog aDialog) {
		super.onPrepareDialog(aId, aDialog);
		switch (aId) {
		case DIALOG_TRACK_INFO:
			if (trackInfoShowing && trackInfoView != null) {
				TextView titleView;
				View heading;
				View divider;
				TextView textView;

				titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				heading = trackInfoView.findViewById(R.id.artist_heading);
				divider = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				divider = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				divider = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				divider = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				divider = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Scrolling must be done from a runnable.
						final ScrollView scroller = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scroller != null) {
							scroller.post(new Runnable() {
								@Override
								public void run() {
									scroller.scrollTo(0, trackInfoScrollY);
								}
							});

						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;

		case DIALOG_GETTING_TRACK_INFO:
			// Starts a lookup every time this dialog is shown. Its result reaches
			// showTrackInfoDialog, which removes this dialog. Live streams use ShoutcastInfoTask,
			// assets are opened as file descriptors, and everything else uses StreamInfoTask.
			final AudioItem item = pendingInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// Skip the lookup if this stream already returned bad HTML.
					if (isNewBadHtml(item.uri)) {
						pendingInfoItem = item;
						ShoutcastInfoTask.LoadListener cb = new Audio623163ShoutcastLoadListener(this, item);
						ShoutcastInfoTask task = new ShoutcastInfoTask(cb);
						infoTask = task;
						task.execute(item.uri);
					} else {
						showTrackInfoDialog(item, ShoutcastInfo.empty());
					}
				} else {
					pendingInfoItem = item;
					// The tags arrive in onTrackInfo, which shows them in the track info dialog.
					TrackInfoListener cb = new Audio623163TrackInfoListener(this, item);
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(cb);
						infoTask = task;
						try {
							String fileName = item.uri;
							// Asset files may sit under the playlist folder: folder "tracks" with
							// URI "one.mp3" opens "tracks/one.mp3"; a null or empty folder opens
							// the URI as is.
							String folder = playlist != null ? playlist.folder : null;

							if (folder != null && !"".equals(folder)) {
								fileName = folder + "/" + fileName;
							}

							AssetFileDescriptor afd = getAssets().openFd(
									fileName);
							task.execute(afd);
						} catch (IOException e) {
							// An asset that cannot be opened ends the lookup: the task and the
							// pending item are dropped.
							e.printStackTrace();
							infoTask = null;
							pendingInfoItem = null;
							if (handler != null) {
								// The track's own text is shown, posted rather than done inline,
								// so it runs after the dialog finishes being prepared.
								handler.post(new Audio623163ShowTrackInfoRunnable(this, item));
							}
						}
					} else {
						StreamInfoTask task = new StreamInfoTask(cb);
						infoTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				// There is no pending item, for example after a restore without one, so the dialog
				// closes with an error toast.
				if (handler != null) {
					handler.post(new Audio623163TrackInfoErrorRunnable(this));
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Runs before each menu display and checks the submenu entry for the current shuffle and
	 * repeat modes, so the radio items follow changes made by the buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu aMenu) {
		MenuItem menuItem = aMenu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu sm = menuItem.getSubMenu();
			int itemId = R.id.shuffle_mode_off;
			ShuffleMode playlistMode = getShuffleMode();
			if (playlistMode != ShuffleMode.SEQUENTIAL) {
				itemId = R.id.shuffle_mode_on;
			}
			if (sm != null) {
				menuItem = sm.findItem(itemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		menuItem = aMenu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu sm = menuItem.getSubMenu();
			int itemId = R.id.repeat_mode_off;
			RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
			case OFF:
				break;

			case ONE_TRACK:
				itemId = R.id.repeat_mode_single;
				break;

			case ALL_TRACKS:
				itemId = R.id.repeat_mode_all;
				break;
			}
			if (sm != null) {
				menuItem = sm.findItem(itemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(aMenu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 come from checkStoragePermission, and code 3 maps to TYPE_ALARM.
		// The pending fields are cleared whatever the result.
		switch (requestCode) {
		case 1:
			// An empty result array, as from an interrupted request, counts as a denial.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingItemPosition, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionRequest = -1;
		pendingItemPosition = -1;
	}

	/**
	 * Only expandable playlists are refreshed on return: a manager status of EXPANDED reruns
	 * expandPlaylist, SAVED reloads the file with a one-day age limit, and any other status does
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus ps = Audio623163_PlaylistManager.readStatus(this);
			if (ps == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (ps == PlaylistStatus.SAVED) {
				// Expire the files after 1 day.
				long duration = 24 * 60 * 60 * 1000;
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, the same limit onCreate uses.
				loadPlaylist(duration);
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
		// Called during a configuration change and sets inBackground, which onPause clears.
		inBackground = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live dialog only while it shows; otherwise the key is
	 * left out and onCreate falls back to 0. pendingInfoItem is stored only when non-null, and a
	 * missing key reads back as no lookup.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		if (trackInfoShowing && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressActionActive);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", trackTitle);
	}

	/**
	 * Binds the player and cache services and registers the receivers. refreshPlayerUi runs before
	 * the connection arrives, so the no-track state shows until onServiceConnected redraws.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Bind to AudioService
		if (serviceBound == false && bindPending == false) {
			// Set before binding so a repeated onStart during the connect does not bind again.
			bindPending = true;
			Intent intent = new Intent("com.mivorio.dev609878.app582424.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is created and registered only while its field is null; onStop nulls it,
		// so each start registers it once.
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

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev609878.app582424.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev609878.app582424.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev609878.app582424.Audio623163.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev609878.app582424.Audio623163.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev609878.app582424.Audio623163.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev609878.app582424.Audio623163.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev609878.app582424.Audio623163.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		if (cacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev609878.app582424.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev609878.app582424.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev609878.app582424.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev609878.app582424.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
		}

		refreshPlayerUi();
	}


	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Undoes onStart: saves an expandable playlist unless the manager is already saving, cancels
	 * the cache sync, unbinds both services, unregisters and nulls every receiver so onStart
	 * registers again, and drops cached views so they are found again.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && Audio623163_PlaylistManager.isSaving(this) == false) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind from the AudioService
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindPending = false;
		}

		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		// Unregister broadcast receivers.
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (cacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		startActionProgress();
	}

	/**
	 * Reconciles the cache service's entries with the playlist and player state on a worker
	 * thread, reading the activity's fields directly. It returns whether any entry changed, and
	 * onPostExecute redraws the list only then; cancellation is checked before each item and again
	 * in onPostExecute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio623163 activity;

		@Override
		protected final Object doInBackground(Object[] aParams) {
			Playlist aList = activity.playlist;
			boolean modified = false;
			if (aList != null && activity.audioCacheService != null) {
				boolean syncEnabled = CachePolicy.isCacheEnabled();
				boolean downloadAllowed = CachePolicy.isDownloadAllowed();

				if (activity.audioService != null) {
					// Attached means the service holds this playlist; only then is its current
					// item compared, otherwise each row is compared with AudioItem.empty().
					boolean playlistAttached = aList.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = playlistAttached ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = aList.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = aList.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean currentPlaying = item.isSameAs(currentItem);
							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// Marking follows file availability: a marked entry is unmarked
								// when caching is disabled or its file is gone, and an unmarked
								// DOWNLOADED entry is marked if usable or reset to NONE. Example:
								// DOWNLOADED, unmarked, file present, caching on gives marked.
								if (cacheItem.marked) {
									// Unmark the item if its cached file is no longer usable.
									if (!(syncEnabled && activity.cachedFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setMarked(uri, false);
										modified = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									if (syncEnabled && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setMarked(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheState.NONE);
									}
									modified = true;
								}

								CacheState state = cacheItem.state;
								// A queued entry starts downloading when downloads are allowed and
								// the track is downloadable and not live; an entry still at
								// PLAYING or STREAMING is set to STOPPED unless it is the attached
								// current item.
								if (downloadAllowed && state == CacheState.QUEUED) {
									// Start download if allowed.
									if (item.isDownloadable() && item.type.isLiveStream() == false) {
										activity.audioCacheService.download(item.uri);
									}
								} else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
										&& (!playlistAttached || !currentPlaying)) {
									// Marked as playing but it's not the current item, stop it.
									activity.audioCacheService.setStatus(uri, CacheState.STOPPED);
									modified = true;
								}
							}

							// The attached current item takes its status from the player:
							// STREAMING or PLAYING while playing, PAUSED while paused, unchanged
							// otherwise.
							if (playlistAttached && currentPlaying) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(uri, CacheState.PLAYING);
									}
									modified = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				} else {
					// Without a bound player only the marking pass runs.
					int count = aList.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = aList.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.marked) {
									if (!(syncEnabled && activity.cachedFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setMarked(uri, false);
										modified = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									if (syncEnabled && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setMarked(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheState.NONE);
									}
									modified = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return modified;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object aResult) {
			Boolean modified = (Boolean) aResult;
			if (isCancelled() || !modified) {
				return;
			}

			if (activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * False when the cache service is unbound or the name is null or empty; otherwise checks the
	 * disk at the path the service builds.
	 */
	private boolean cachedFileExists(String aFileName) {
		return audioCacheService != null && aFileName != null && aFileName.length() > 0
				&& new File(audioCacheService.getFilePath(aFileName)).exists();
	}

	/**
	 * Private preferences shared by the mode getters and setters below; the list scroll state is
	 * kept separately through getPreferences.
	 */
	private SharedPreferences getPlayerPrefs() {
		return getSharedPreferences("com.mivorio.dev609878.app582424.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Preference first. getSavedRepeatMode returns null only when getPlayerPrefs does; otherwise a
	 * missing key yields OFF, so the playlist, service and OFF fallbacks are reached only in that
	 * case.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private RepeatMode getSavedRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			// valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	/**
	 * Same order as getRepeatMode, with the key PLAYLIST_MODE and SEQUENTIAL as default.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private ShuffleMode getSavedShuffleMode() {
		ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			shuffleMode = ShuffleMode.valueOf(prefs.getString(
					"PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState());
	}

	/**
	 * Before API 23 (M) there is no runtime check, so the answer is true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE reports
	 * none.
	 */
	private boolean hasPhoneService() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * -1 derives the primary color as the contrast of the toolbar theme color; any other value is
	 * the color itself. The secondary color is primary blended with the theme color when the theme
	 * attribute resolves, otherwise primary. Primary goes on the transport buttons, title and
	 * times, secondary on the shuffle and repeat indicators.
	 */
	private void applyThemeColors(int programmedThemeId) {
		if (programmedThemeId == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				primaryIconColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, themeId));
			}
		} else {
			primaryIconColor = programmedThemeId;
		}

		secondaryIconColor = primaryIconColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			secondaryIconColor = ThemeUtils.blendColors(ThemeUtils.getThemeColor(this, themeId), primaryIconColor);
		}

		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(primaryIconColor);
		}
		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(primaryIconColor);
		}
		view = (ImageView) findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		text = (TextView) findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(primaryIconColor);
		}
	}

	/**
	 * Does nothing until both the blinker and the label exist; the label view is found lazily by
	 * setCurrentTimeText.
	 */
	private void showTimeLabel() {
		if (progressBlinker != null && currentTimeView != null) {
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The text is stored even when the view cannot be found, so onSaveInstanceState still keeps
	 * it.
	 */
	private void setTrackTitle(String aStatus) {
		trackTitle = aStatus;
		if (trackTitleView == null) {
			trackTitleView = ((TextView) findViewById(R.id.track_title));
		}
		if (trackTitleView != null) {
			trackTitleView.setText(aStatus);
		}
	}

	private void setTotalTimeText(String aText) {
		// Caches the view found by findViewById().
		if (totalTimeView == null) {
			totalTimeView = ((TextView) this.findViewById(R.id.time_total));
		}
		if (totalTimeView != null) {
			totalTimeView.setText(aText);
		}
	}

	private void setCurrentTimeText(String aText) {
		// Caches the view found by findViewById().
		if (currentTimeView == null) {
			currentTimeView = ((TextView) this.findViewById(R.id.time_current));
		}
		if (currentTimeView != null) {
			currentTimeView.setText(aText);
		}
	}

	/**
	 * Exactly one of play and pause is shown: pause only when aVisible is true and the service
	 * holds this playlist, play otherwise.
	 */
	private void updatePlayPauseButtons(boolean aVisible) {
		// Update the play and pause button state.
		boolean visible = aVisible && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (visible) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (visible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for a non-null value that differs from lastBadHtml, false for null; nothing is
	 * recorded.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Called when a lookup ends. The task and pending item are cleared at once; removing the
	 * progress dialog and showing the result are posted to the handler, so they run after the
	 * current callback. Example: title "Radio" with song title "Tune" gives "Radio", two line
	 * separators, then "Tune".
	 */
	void showTrackInfoDialog(final AudioItem aItem, final ShoutcastInfo aInfo) {
		infoTask = null;
		pendingInfoItem = null;
		if (handler == null) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(DIALOG_GETTING_TRACK_INFO);
				String shoutcastStatus = "";
				// The empty info is compared by reference with ShoutcastInfo.empty(); any other
				// info adds the Shoutcast status block.
				if (aInfo != null && aInfo != ShoutcastInfo.empty()) {
					String lineSeparator = System
							.getProperty("line.separator");
					if (aInfo.getSongTitle().length() > 0) {
						trackInfoTitle = aItem.title
								+ lineSeparator + lineSeparator + aInfo.getSongTitle();
					} else {
						trackInfoTitle = aItem.title;
					}
					// A non-zero status reads as online, zero as offline, followed by the current
					// listener, peak, maximum and bitrate lines.
					shoutcastStatus = getString(aInfo.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline);
					shoutcastStatus += lineSeparator
							+ getString(R.string.metadata_current_listeners,
									aInfo.currentListeners, aInfo.uniqueListeners)
							+ lineSeparator
							+ getString(
									R.string.metadata_peak_listeners, aInfo.peakListeners)
							+ lineSeparator
							+ getString(
									R.string.metadata_max_listeners, aInfo.maxListeners)
							+ lineSeparator
							+ getString(R.string.metadata_bitrate, aInfo.bitrate);
				} else {
					trackInfoTitle = aItem.title;
				}
				trackInfoShoutcast = shoutcastStatus;
				// No artist, album or year is set here, so onPrepareDialog hides those rows.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = aItem.description;
				trackInfoScrollY = 0;
				trackInfoShowing = true;
				showDialog(DIALOG_TRACK_INFO);
				isNewBadHtml(aItem.uri);
			}
		});
	}

	/**
	 * Ends the track-info lookup before its result is shown: the task and pending item are dropped.
	 */
	void prepareTrackInfo() {
		infoTask = null;
		pendingInfoItem = null;
	}

	/**
	 * The track info dialog opens at the top of its text.
	 */
	void resetTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/**
	 * Writes the track-info texts into the dialog's views when the dialog was made before.
	 * onPrepareDialog then shows or hides each row as the dialog opens.
	 */
	void refreshTrackInfoViews() {
		TrackInfo.showIn(trackInfoView, trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear,
		        trackInfoShoutcast, trackInfoDescription);
	}

	/**
	 * Looks up the seek bar on each call because onStop clears it, and returns early while the
	 * layout has none. With this playlist attached, it enables seeking and fills title, position
	 * and duration from a prepared service; otherwise it resets everything to the no-track state
	 * and redraws the list.
	 */
	private void refreshPlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		if (audioService != null && isCurrentPlaylistPlaying()) {
			seekBar.setEnabled(true);
			if (audioService.isPrepared()) {
				// The duration sets the seek bar's range, and with it the unit of every position
				// shown.
				seekBar.setMax(audioService.getDuration());
				if (trackTitleView == null
						|| trackTitle == null
						|| trackTitle.equals(getString(R.string.no_track))) {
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
				// A duration of -1 shows 0:00.
				int max = audioService.getDuration();
				if (max != -1) {
					setTotalTimeText(TimeFormatter.format(max));
				} else {
					setTotalTimeText("0:00");
				}
				boolean playing = audioService.isPlaying();
				if (playing) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}
			// Only changes made by the user seek; the updater's own setProgress calls arrive with
			// fromUser false and so never seek back. Seeking also requires this playlist to be
			// attached.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isCurrentPlaylistPlaying()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar aSeekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar aSeekBar) {
				}
			});
			// The play and pause buttons follow whether the service is playing right now.
			updatePlayPauseButtons(audioService.isPlaying());
		} else {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			showTimeLabel();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * SHUFFLE keeps the current drawable tinted with the primary color; SEQUENTIAL resets the
	 * shuffle drawable tinted with the secondary color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode aMode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			int iconColor = secondaryIconColor;
			switch (aMode) {
			case SHUFFLE:
				iconColor = primaryIconColor;
				break;

			case SEQUENTIAL:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				iconColor = secondaryIconColor;
				break;

			default:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS and ONE_TRACK end tinted with the
	 * primary color, OFF with the secondary color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode aMode) {
		ImageView imageButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			int iconColor = secondaryIconColor;
			switch (aMode) {
			case ALL_TRACKS:
				iconColor = primaryIconColor;
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				break;

			case ONE_TRACK:
				iconColor = primaryIconColor;
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				break;

			case OFF:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iconColor = secondaryIconColor;
				break;

			default:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageButton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * True whenever the bound service holds a playlist that isSamePlaylist matches, whether it is
	 * playing, paused or stopped; false while either field is null.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Hands aPlaylist to the service while keeping the service's track selected. If the service's
	 * list differs from this activity's playlist, it must be the same playlist or nothing is
	 * handed over; the index is then the service's own when its item still matches, else found by
	 * item and then by URI. Example: a service on index 3 whose item now sits at 5 in the new list
	 * selects 5. A service without a playlist simply receives it.
	 */
	private void syncServicePlaylist(Playlist aPlaylist) {
		if (audioService != null && aPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (servicePlaylist.isIdenticalTo(playlist) == false) {
					if (servicePlaylist.isSamePlaylist(aPlaylist) == false) {
						return;
					}
					// Keep the track the service is playing selected in the
					// new playlist.
					int position = servicePlaylist.getCurrentIndex();
					if (position == -1
							|| AudioItem.areSame(servicePlaylist.getItem(position),
									audioService.getCurrentItem()) == false) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							position = aPlaylist.indexOf(item);
							if (position == -1) {
								position = aPlaylist.indexOfUri(item.uri);
							}
						} else {
							position = -1;
						}
					}
					if (aPlaylist.isValidIndex(position)) {
						aPlaylist.setCurrentIndex(position);
					}
				}
				// The list takes the service's playback state, which saveListState later stores.
				aPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(aPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Creates the adapter once and later only swaps its playlist, then restores scroll. A pending
	 * auto-play starts only if the service is stopped or paused on another playlist, and the flags
	 * are cleared either way so they never fire later.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio623163));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListScroll();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Sets the index first, then checks the row through the adapter; nothing plays when the
	 * adapter has no item there or the service is null. If serviceBound is false, the play intent
	 * is also used to bind again.
	 */
	private void playTrack(int aItem) {
		if (playlist != null) {
			playlist.setCurrentIndex(aItem);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(aItem) : null;
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				i.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX", aItem);
				startService(i);
				// Force the title to be refreshed from the service.
				trackTitleView = null;
				if (!serviceBound) {
					bindPending = true;
					bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlayerUi();
				}
			}
		}
	}

    /**
     * Example: title "Song", album "P", no artist, year "L" gives "Song (P, L)". A remote
     * item also gets " " plus its URI. Without a title, the URI alone is used. The result is
     * always wrapped in listening_to.
     */
    private String buildShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                text = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
					if (hasAlbum) {
						text += album;
						if (hasArtist) {
							text += ", " + artist;
							if (hasYear) {
								text += ", " + year;
							}
						} else {
							if (hasYear) {
								text += ", " + year;
							}
						}
					} else {
						if (hasArtist) {
							text += artist;
							if (hasYear) {
								text += ", " + year;
							}
						} else {
							if (hasYear) {
								text += year;
							}
						}
					}
                    text += ")";
                }
                if (item.isUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }

        return getString(R.string.listening_to, text);
    }

	/**
	 * Applies the mode to the service, the local playlist and the icon, then saves it with commit
	 * so it is written before returning. A null or empty announcement, as passed by the options
	 * menu, shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode aMode, String aAnnouncement) {
		if (audioService != null) {
			audioService.setRepeatMode(aMode);
		}
		if (playlist != null) {
			playlist.repeatMode = aMode;
		}
		updateRepeatIcon(aMode);
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", aMode.name());
				editor.commit();
			}
		}
		if (aAnnouncement != null && aAnnouncement.length() > 0) {
			showToast(aAnnouncement);
		}
	}

	/**
	 * Only SHUFFLE reorders: the local list is shuffled, and the service's list too unless
	 * hasSameOrder reports it already matches the local order. SEQUENTIAL only changes the mode
	 * fields.
	 */
	private void setShuffleMode(Playlist.ShuffleMode aMode, String aAnnouncement) {
		if (playlist != null) {
			playlist.shuffleMode = aMode;
			if (aMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = aMode;
			if (aMode == ShuffleMode.SHUFFLE) {
				if (playlist == null || servicePlaylist.hasSameOrder(playlist) == false) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(aMode);
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", aMode.name());
				editor.commit();
			}
		}
		if (aAnnouncement != null && aAnnouncement.length() > 0) {
			showToast(aAnnouncement);
		}
	}

	/**
	 * One Toast instance is created lazily and reused for every announcement, with its text
	 * replaced each time.
	 */
	private void showToast(String aMessage) {
		if (aMessage == null || aMessage.length() == 0) {
			return;
		}
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(aMessage);
			toast.show();
		}
	}

	private void restoreListScroll() {
		// When nothing was saved, the list scrolls to position 0.
		SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
		if (p != null) {
			int pos = p.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(pos);
			}
		}
	}

	/**
	 * Stores the first fully visible row (0 when none) and, with a playlist, its player state name
	 * and current index, in the activity's own preferences.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == RecyclerView.NO_POSITION) {
				pos = 0;
			}
			SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
			if (p != null) {
				SharedPreferences.Editor e = p.edit();
				if (e != null) {
					e.putInt("listIndex", pos);
					if (playlist != null) {
						e.putString("playerState",
								playlist.playerState.name());
						e.putInt("currentTrack", playlist.getCurrentIndex());
					}
					e.commit();
				}
			}
		}
	}

	/**
	 * aMaxAge is passed in milliseconds; the receiver handles the manager's PLAYLIST_LOADED and
	 * PLAYLIST_NOT_LOADED replies.
	 */
	private void loadPlaylist(long aMaxAge) {
		Intent loadIntent = new Intent("com.mivorio.dev609878.app582424.Audio623163.PlaylistManager.action.LOAD", null,
				this, Audio623163_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME",
					"Audio623163_playlist.json");
		loadIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS", aMaxAge);
		startService(loadIntent);
	}

	/**
	 * The playlist is published as the manager's current playlist before the service is started;
	 * the intent itself carries only the file name.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev609878.app582424.Audio623163.PlaylistManager.action.SAVE", null,
				this, Audio623163_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME",
				"Audio623163_playlist.json");
		Audio623163_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

}
