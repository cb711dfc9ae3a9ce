/*
 * Runs a screen that lists audio tracks, drives playback through a bound AudioService and manages
 * downloads through a bound AudioCacheService. The playlist is built one of two ways: directly
 * from resource arrays, or loaded and expanded by the Audio623170_PlaylistManager service, which
 * hands the result back through a static slot and a local broadcast that PlaylistManagerReceiver
 * handles. The services report back through local broadcasts, and the receivers update the seek
 * bar, time labels, title, play and pause buttons and row states from them. onCreate builds or
 * requests the playlist, onStart binds both services and registers the receivers, and onStop saves
 * the playlist, unbinds and unregisters, so these calls come in pairs across the lifecycle.
 * Shuffle and repeat modes are stored in shared preferences. Row context menus start ringtone
 * setting (after two permission steps), sharing, a track info dialog and cache downloads.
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

import com.mivorio.dev609878.app582424.Playlist.AdvanceReason;
import com.mivorio.dev609878.app582424.Playlist.ExpandMode;
import com.mivorio.dev609878.app582424.Playlist.RepeatMode;
import com.mivorio.dev609878.app582424.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and its own adapter callback
 * for row taps and row context menus, so every control path ends in one of onClick,
 * onTrackSelected, onCreateItemContextMenu or onContextItemSelected.
 */
public class Audio623170 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.PlaylistAdapterCallback {

	/**
	 * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog;
	 * GET_TRACK_INFO_DIALOG is the progress dialog shown while track info is being fetched.
	 */
	private static final int SHOW_TRACK_INFO_DIALOG = 2;
	private static final int GET_TRACK_INFO_DIALOG = 3;

	/**
	 * Each of these three values has three roles: the context-menu group id, the runtime
	 * permission request code, and the value kept in permissionRequestCode.
	 * onRequestPermissionsResult relies on all three being the same number.
	 */
	private static final int SET_RINGTONE = 1;
	private static final int SET_NOTIFICATION_SOUND = 2;
	private static final int SET_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to continue
	 * the ringtone flow.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	private static boolean firstLaunch = true;
	/**
	 * Shared by every instance of this activity; shouldShowAds asks it with the key "none".
	 */
	private static MivorioActivity.AdGate adSettings = new MivorioActivity.AdGate();

	/**
	 * Passed to MenuActionHandler.getTitle to build fallback share text when no text could be
	 * built from the playlist or the service.
	 */
	int selectedTrack = -1;

	private int controlsColor;

	/**
	 * Both colors are overwritten by applyThemeColor. Primary tints the play, pause, prev and next
	 * buttons and the text views; secondary tints the shuffle and repeat indicators while they are
	 * off.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * Used only when neither stored preferences, the playlist nor the service supply a mode; the
	 * shuffle default is also the default value read from preferences.
	 */
	private static final RepeatMode DEFAULT_REPEAT_MODE = RepeatMode.OFF;
	private static final ShuffleMode DEFAULT_SHUFFLE_MODE = ShuffleMode.SEQUENTIAL;

	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy. Most UI paths check it
	 * for null, because the service can be unbound while the activity is still alive.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * Stops onStart from sending a second bindService while one from playTrack or an earlier
	 * onStart is outstanding. onStop clears it together with serviceBound.
	 */
	private boolean bindPending = false;
	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Cache service reference set in cacheConnection. Null means download actions fall back to
	 * starting the service with intents.
	 */
	private AudioCacheService cacheService;
	/**
	 * At most one CacheSyncTask runs at a time: each cache broadcast cancels the previous task
	 * before starting a new one, and onStop cancels it.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private PendingTask pendingTask;
	private boolean cacheBound;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	/**
	 * One Toast is kept and its text replaced, so quick shuffle and repeat toggles update one
	 * message instead of queuing several.
	 */
	private Toast toast = null;

	/**
	 * Set in onCreate from Playlist.isExpandable and restored from the bundle. When true, the
	 * playlist goes through the manager service (load, expand, save in onStop, reload in
	 * onRestart) instead of being built in place.
	 */
	private boolean playlistExpandable;
	/**
	 * When true and both the playlist and the service are ready, the first track is played;
	 * onServiceConnected and refreshPlaylistView clear it after acting on it.
	 */
	private boolean pendingRefresh;

	/**
	 * Feature switches that decide which context-menu items and which share menu action exist;
	 * onContextItemSelected checks them again before acting.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Flips the visibility of the current-time label while playback is paused; blinkState holds
	 * the next visibility to apply.
	 */
	private BlinkTimer blinker;
	private boolean blinkState = false;
	/**
	 * Created with the activity, so task callbacks post dialog work through it to run on the
	 * thread that owns the views.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingConfig = false;

	private SeekBar seekBar;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;

	/**
	 * The refresh action view shows the spinner. progressRunning records a start request made
	 * before the options menu existed, so onCreateOptionsMenu can replay it. needRefreshAction
	 * decides whether the refresh item is kept in the menu at all.
	 */
	private MenuItem refreshItem;
	private boolean progressRunning;
	private boolean needRefreshAction;

	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton, pauseButton;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra. Both onServiceConnected and
	 * refreshPlaylistView consume it, so it plays when the later of the two arrives (service
	 * connected, playlist ready); after that it is reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * With the menu item present the spinner expands at once and the deferred flag is cleared.
	 * Without it the request is kept in progressRunning for onCreateOptionsMenu.
	 */
	private void startProgress() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			progressRunning = false;
		} else {
			progressRunning = true;
		}
	}

	/**
	 * Clears the deferred flag whether or not a menu item exists, so a stop that comes before the
	 * menu exists cancels a pending start.
	 */
	private void stopProgress() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressRunning = false;
	}

	/**
	 * True while the info dialog is open. It is saved in the bundle, and onCreate passes it into
	 * the playlist load call as the choice between a 24 hour max age and 0.
	 */
	boolean showingTrackInfo;

	/**
	 * The seek bar is looked up again on every call because onStop clears the reference. Controls
	 * are enabled only when the service plays this activity's playlist; any other state resets the
	 * UI to a stopped, no-track look.
	 */
	private void updateControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				// Until the service reports prepared, its duration and position are not read and
				// the bar stays at 0.
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is rewritten only when no view is cached, no text exists or the
					// placeholder is shown. This keeps error text from broadcasts in place;
					// playTrack clears trackTitleView to force a rewrite.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int progress = audioService.getCurrentPosition();
					String timeText;
					// A position of -1 means the service has none, which is shown as 0:00 rather
					// than formatted.
					if (progress != -1) {
						seekBar.setProgress(progress);
						timeText = TimeFormatter.format(progress);
					} else {
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);

					int total = audioService.getDuration();
					timeText = total != -1 ? TimeFormatter.format(total) : "0:00";
					setTotalTimeText(timeText);

					// The one-second updater starts only while playing; it stops itself once
					// playback stops.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Only user drags seek the service. The programmatic setProgress calls from the
				// updater and the receivers pass fromUser false, so they never loop back into
				// seekTo.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// A drag while another playlist plays still updates the time label but
						// does not seek.
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// There is no service, so disable controls and update UI
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				// startTitleBlink stops the blinker and makes the time label visible, so a stopped
				// player shows a steady 0:00 rather than a label left half way through a blink.
				startTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The playlist object goes to the manager through the static setLoadedPlaylist slot, not as an
	 * intent extra. It must be set before startService, because the SAVE intent carries only the
	 * file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev609878.app582424.Audio623170.PlaylistManager.action.SAVE",
				null,
				this,
				Audio623170_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME",
				"Audio623170_playlist.json");
		Audio623170_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Re-posts itself every 1000 ms only while the service reports playing, and ends quietly once
	 * the seek bar reference has been cleared by onStop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getCurrentPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(progress);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Mirrors whatever text setTrackTitle last showed; it is saved in the bundle and compared with
	 * the no_track string to decide whether the title may be replaced.
	 */
	private String statusText;
	/**
	 * Despite its name this stops the blink and forces the label visible; blinking is started only
	 * by the paused branches.
	 */
	private void startTitleBlink() {
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Builds share text as the title followed by the non-empty album, artist and year in brackets.
	 * For example title Song, album A, no artist and year 1999 gives "Song (A, 1999)"; artist B
	 * with year 1999 gives "Song (B, 1999)". URL items get the uri added after a space. With no
	 * title the uri alone is used, and a null item gives listening_to with empty text.
	 */
	private String buildNowPlayingText(AudioItem rec) {
		String metadata = "";
		if (rec != null) {
			String trackTitle = rec.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				boolean hasAlbum = false;
				boolean hasArtist = false;
				boolean hasYear = false;
				String album = rec.album;
				String artist = rec.artist;
				String year = rec.year;

				if (album != null && album.length() > 0)
					hasAlbum = true;
				if (artist != null && artist.length() > 0)
					hasArtist = true;
				if (year != null && year.length() > 0)
					hasYear = true;

				// With none of album, artist or year present, no brackets are added and the title
				// stands alone.
				if (hasAlbum || hasArtist || hasYear) {
					metadata = trackTitle + " (";
					if (hasAlbum) {
						metadata += album;
						if (hasArtist) {
							metadata += ", " + artist;
							if (hasYear) {
								metadata += ", " + year;
							}
						} else {
							if (hasYear) {
								metadata += ", " + year;
							}
						}
					} else {
						if (hasArtist) {
							metadata += artist;
							if (hasYear) {
								metadata += ", " + year;
							}
						} else {
							if (hasYear) {
								metadata += year;
							}
						}
					}
					metadata += ")";
				} else {
					metadata = trackTitle;
				}

				if (rec.isUrl()) {
					if (metadata.length() > 0) {
						metadata += " ";
					}
					metadata += rec.uri;
				}
			} else {
				if (rec.uri != null && rec.uri.length() > 0) {
					metadata = rec.uri;
				}
			}
		}
		// The text is always wrapped in the listening_to resource, so the result is not empty even
		// when no metadata was found.
		return getString(R.string.listening_to, metadata);
	}

	/**
	 * Asks the manager service to load the saved JSON playlist, passing maxAge as the
	 * MAX_AGE_MILLISECS extra. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast; the second one makes the receiver expand the playlist instead.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(
				"com.mivorio.dev609878.app582424.Audio623170.PlaylistManager.action.LOAD",
				null,
				this,
				Audio623170_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME",
				"Audio623170_playlist.json");
		intent.putExtra(
				"com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}

	/**
	 * pendingItem is the item whose info is being fetched and is saved under GettingTrackInfo;
	 * infoTask is the fetch in progress, cancelled by the progress dialog's cancel and by
	 * onDestroy.
	 */
	AudioItem pendingItem;
	TrackInfoTask infoTask;
	/**
	 * Compared with a stream uri by isNewLastBad; it is written only from the saved bundle in the
	 * shown code and may be read from other threads.
	 */
	volatile String lastBadHtml;

	/**
	 * The dialog's content is held in fields rather than views, so onSaveInstanceState can store
	 * it and onPrepareDialog can rebuild the dialog after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Inflated once in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState to
	 * find the scroll view.
	 */
	private View trackInfoView;
	/**
	 * Called by the fetch listeners when info is ready. All view and dialog work is posted to the
	 * handler. The fetch state is cleared first, so the progress dialog's cancel listener finds no
	 * task and does nothing.
	 */
	void showTrackInfo(final AudioItem rec, final ShoutcastInfo info) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GET_TRACK_INFO_DIALOG);
					String shoutcast = "";
					// A null info, or the exact object returned by ShoutcastInfo.empty() (compared
					// by reference), leaves the statistics text empty, which hides that section.
					if (info != null && info != ShoutcastInfo.empty()) {
						String newLine = System.getProperty("line.separator");
						// A live song title is appended after a blank line, for example "Station"
						// then a blank line then "Artist - Song".
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = rec.title + newLine
									+ newLine + info.getSongTitle();
						} else {
							trackInfoTitle = rec.title;
						}
						// A status of 0 is shown as offline and any other value as online,
						// followed by listener counts and bitrate on separate lines.
						shoutcast =
								getString(info.status != 0 ?
										R.string.metadata_status_online :
										R.string.metadata_status_offline)
								+ newLine
								+ getString(R.string.metadata_current_listeners,
										info.currentListeners, info.uniqueListeners)
								+ newLine
								+ getString(R.string.metadata_peak_listeners, info.peakListeners)
								+ newLine
								+ getString(R.string.metadata_max_listeners, info.maxListeners)
								+ newLine
								+ getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = rec.title;
					}
					// Artist, album and year are always emptied on this path, so onPrepareDialog
					// hides those three sections.
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = rec.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(SHOW_TRACK_INFO_DIALOG);
					isNewLastBad(rec.uri);
				}
			});
		}
	}

	/**
	 * Runs each time the audio service binds. It adopts the service, reconciles which playlist
	 * instance the list and the service share, and then plays any pending autoplay track.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder iBinder) {
			// The binder holds a reference to the service; its get() result is checked for null
			// below before use.
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
			serviceBound = true;

			updateControls();
			// A service already paused on this playlist starts the blink at once, because no
			// Paused broadcast will arrive for the existing state.
			if (audioService != null && isPlayingPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service receives this activity's playlist. A service holding the same
				// playlist has its instance adopted, so list and player share one current index. A
				// service playing a different list is left alone.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// An autoplay index takes priority over a pending refresh, and playing it also
				// cancels the refresh.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingRefresh = false;
				} else if (pendingRefresh) {
					pendingRefresh = false;
					playTrack(0);
				}
			}

			// Indicators are redrawn after binding because getShuffleMode and getRepeatMode can
			// fall back to the service's values.
			ShuffleMode shuffle = getShuffleMode();
			updateShuffleIndicator(shuffle);
			RepeatMode repeat = getRepeatMode();
			updateRepeatIndicator(repeat);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};

	/**
	 * On every connect the cache service switches to audio_cache.dat first and then merges this
	 * activity's Audio623170_cache.dat.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder iBinder) {
			cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
			cacheBound = true;
			cacheService.switchCache("audio_cache.dat");
			cacheService.mergeCache("Audio623170_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg) {
			// Losing the connection also drops pendingTask, so no stale task refers to the old
			// service.
			cacheBound = false;
			pendingTask = null;
		}
	};

	/**
	 * The blink runnable toggles the time label each time BlinkTimer fires; the interval and
	 * scheduling belong to BlinkTimer.
	 */
	public Audio623170() {
		blinker = new BlinkTimer(new Runnable() {
			@Override
			public void run() {
				if (currentTimeView != null) {
					currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
					blinkState = !blinkState;
				}
			}
		});
	}

	/**
	 * SEQUENTIAL resets the icon and uses the secondary tint. SHUFFLE keeps the icon and switches
	 * to the primary tint. Any other value gets the icon and secondary tint and returns early.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffle) {
		ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			int filterColor = secondaryColor;
			switch (shuffle) {
				case SEQUENTIAL:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					break;

				case SHUFFLE:
					filterColor = primaryColor;
					break;

				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The mode is applied to the activity's playlist and to the service's playlist, then saved
	 * under PLAYLIST_MODE. Turning shuffle on reshuffles the activity playlist straight away.
	 */
	private void setShuffleMode(ShuffleMode shuffle, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffle;
			if (shuffle == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// The service copy is reshuffled only when hasSameOrder says it differs from the activity
		// playlist; with no activity playlist it is always reshuffled.
		Playlist servicePlaylist = audioService != null
				? audioService.getPlaylist()
				: null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffle;
			if (shuffle == ShuffleMode.SHUFFLE) {
				boolean sameList = playlist != null
						? servicePlaylist.hasSameOrder(playlist)
						: false;
				if (!sameList) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffle);
		// commit writes synchronously, so the value is on disk before getShuffleMode next reads
		// it.
		SharedPreferences prefs = getModePreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffle.name());
				editor.commit();
			}
		}

		// Menu paths pass null and get no toast; the indicator button passes a message.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the repeat icon in the secondary tint, ONE_TRACK the repeat-one icon in the
	 * primary tint, and ALL_TRACKS the repeat icon in the primary tint. The final setColorFilter
	 * in the method is what takes effect.
	 */
	private void updateRepeatIndicator(RepeatMode repeat) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int filterColor = secondaryColor;
			switch (repeat) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					break;

				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					filterColor = primaryColor;
					break;

				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					filterColor = primaryColor;
					break;

				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service is updated before the local playlist so the player follows the new mode at once;
	 * the value is then saved under REPEAT_MODE for getRepeatMode.
	 */
	private void setRepeatMode(RepeatMode repeat, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeat);
		}

		if (playlist != null) {
			playlist.repeatMode = repeat;
		}

		updateRepeatIndicator(repeat);
		SharedPreferences prefs = getModePreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Exactly one of play and pause is visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Playing counts only when the service plays this activity's playlist, so a different list
		// playing in the service still shows the play button here.
		isPlaying = isPlaying && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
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

	/**
	 * True when the url is non-null and differs from lastBadHtml. The info dialog uses it to
	 * decide whether a live stream's statistics are fetched or the dialog is shown straight away
	 * with empty statistics.
	 */
	private boolean isNewLastBad(String url) {
		return (url != null && !url.equals(lastBadHtml));
	}

	/**
	 * Maps the stored file name to a path through the cache service and checks that the file
	 * exists. Without a cache service, or with a null or empty name, it returns false.
	 * CacheSyncTask calls it from its background thread.
	 */
	private boolean isCachedFile(String externalPath) {
		if (cacheService == null
				|| externalPath == null
				|| externalPath.length() == 0) {
			return false;
		}

		File file = new File(cacheService.getFilePath(externalPath));
		return file.exists();
	}

	/**
	 * Only MEDIA_MOUNTED counts; read-only or missing storage returns false.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Store the pending ringtone type and row position across permission dialogs and the settings
	 * screen, because the system callbacks return only a request code; -1 in either means no
	 * request is pending.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;
	/**
	 * Last step before setRingtone. The write-storage permission is requested with the ringtone
	 * type as the request code, and onRequestPermissionsResult finishes the job. If the permission
	 * is already granted, setRingtone runs at once and the pending state is cleared.
	 */
	private void requestStoragePermission(int type, int position) {
		permissionRequestCode = type;
		permissionTrackIndex = position;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {
			// When the system asks for a rationale, a confirm dialog is shown first. OK requests
			// the permission with the stored code; Cancel, any other button or dismissing the
			// dialog clears the pending state.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new Dialog.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
								case Dialog.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio623170.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);
									break;

								case Dialog.BUTTON_NEGATIVE:
									permissionRequestCode = -1;
									permissionTrackIndex = -1;
									break;

								default:
									permissionRequestCode = -1;
									permissionTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
						}
					});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			switch (type) {
				case SET_RINGTONE:
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case SET_NOTIFICATION_SOUND:
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case SET_ALARM_SOUND:
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	/**
	 * The main guard in this class: true only when a service is bound and its playlist
	 * isSamePlaylist with this activity's playlist. Broadcasts, seeking and button states all
	 * depend on it.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Gives a newly loaded playlist to the service while keeping the service's track position. If
	 * the service is playing a different playlist, it returns without touching the service. A
	 * service with no playlist simply receives the loaded one.
	 */
	private void applyLoadedPlaylist(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Playlist.prepare is called before the comparisons below.
				Playlist.prepare();
				// The only caller assigns the loaded list to playlist before calling, so this
				// compares the service's list with the loaded one; an identical list skips the
				// index transfer.
				if (!servicePlaylist.isIdenticalTo(playlist)) {
					if (servicePlaylist.isSamePlaylist(loadedPlaylist)) {
						// The service's index is kept unless it is -1 or points at a different
						// item than the service is playing. For example, with index -1 and the
						// current uri found at loaded position 2, the loaded list moves to 2; if
						// nothing matches, it keeps its own index.
						int index = servicePlaylist.getCurrentIndex();
						if (index == -1
								|| !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
							AudioItem rec = audioService.getCurrentItem();
							if (rec != null) {
								index = loadedPlaylist.indexOf(rec);
								if (index == -1) {
									index = loadedPlaylist.indexOfUri(rec.uri);
								}
							} else {
								index = -1;
							}
						}
						if (loadedPlaylist.isValidIndex(index)) {
							loadedPlaylist.setCurrentIndex(index);
						}
					} else {
						return;
					}
				}
				// The player state is copied only when the service already had a playlist;
				// otherwise the loaded list keeps its own state.
				loadedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * On API 23 and later writing system settings needs an explicit grant; older versions allow it
	 * without one.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				? Settings.System.canWrite(this)
				: true;
	}

	/**
	 * First step of the ringtone flow when writing settings is not allowed. OK opens the system
	 * screen for this package, and onActivityResult then moves on to the storage permission step
	 * with the stored type and index.
	 */
	private void requestSettingsPermission(final int type, final int trackIndex) {
		permissionRequestCode = type;
		permissionTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new Dialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case Dialog.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev609878.app582424"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;

						case Dialog.BUTTON_NEGATIVE:
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
							break;

						default:
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
				}
			});
	}

	/**
	 * One listener handles both buttons and tells them apart by the which argument; the cancel
	 * listener covers back presses and touches outside the dialog.
	 */
	private void showConfirmDialog(String message,
			Dialog.OnClickListener okListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Checks run in this order, each ending in a toast: mounted storage, a playlist, a valid
	 * index, not a live stream, and a phone-capable device for the ringtone type. If all pass,
	 * SetRingtoneService gets the item, the playlist folder and the type; its result comes back as
	 * broadcasts.
	 */
	private void setRingtone(int position, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem rec = playlist.isValidIndex(position)
						? playlist.getItem(position)
						: null;
				if (rec != null) {
					if (rec.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG)
								.show();
						return;
					}
					// Notification and alarm sounds are still allowed on devices without
					// telephony; only the ringtone type is refused.
					if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG)
								.show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.AUDIO_ITEM", rec);
					intent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG)
							.show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Only the three RingtoneManager types used by this class are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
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

	/**
	 * Gives "audio_event".
	 */
	private static String getEventPrefix() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * The label is looked up on first use and kept; unlike the title view it is not cleared in
	 * onStop.
	 */
	private void setCurrentTimeText(String value) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(value);
		}
	}

	private void setTotalTimeText(String value) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(value);
		}
	}

	/**
	 * Selects and plays one row. The playlist index is set first, the service gets the playlist
	 * with a zero start position and autoresume off, and the PLAY intent carries the index through
	 * startService.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			// The index is set even when nothing can play, so a missing adapter or service still
			// moves the current row.
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem rec = adapter != null
				? adapter.getItem(index)
				: null;
		// The item comes from the adapter; with no adapter or no bound service, playback is not
		// started.
		if (rec != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			// startService is used rather than a direct method call, so the service handles the
			// play through its usual command path.
			Intent intent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			intent.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing the cached title view makes updateControls rewrite the title for the new
			// track.
			trackTitleView = null;
			// With no binding, the same intent is used to bind, and onServiceConnected then
			// refreshes the controls; otherwise they are refreshed at once.
			if (!serviceBound) {
				bindPending = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}

	/**
	 * Keeps statusText in step with the visible title, because updateControls and the state
	 * receiver compare statusText, not the view, with the no_track text.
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

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The pending item is saved only while a fetch is running, and the scroll offset is read only
	 * while the info dialog is open; the other info fields are saved always so the dialog can be
	 * rebuilt.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (pendingItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		// The key name differs from the field: progressRunning is the deferred spinner request.
		bundle.putBoolean("StartProgressWhenActionReady", progressRunning);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	/**
	 * Managed dialogs are created once per id and then reused. The info dialog's OK and cancel
	 * both clear showingTrackInfo so a later recreation does not reopen it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case SHOW_TRACK_INFO_DIALOG:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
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

			case GET_TRACK_INFO_DIALOG: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch and removes the dialog, so a
				// later showDialog creates a fresh one; with no task running, cancel leaves the
				// state as it is.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(GET_TRACK_INFO_DIALOG);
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

	/**
	 * Runs on every showDialog, including the dialogs restored after recreation. That makes it
	 * both the place where the info dialog is filled and the place where the info fetch starts.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case SHOW_TRACK_INFO_DIALOG: {
				// Skipped unless the dialog should be showing and its view exists, which guards
				// against a dialog restored after the user already closed it.
				if (!showingTrackInfo || trackInfoView == null) {
					return;
				}

				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				// Each of artist, album, year, statistics and description has a heading, a divider
				// line and a text view that are shown together when the text is non-empty and
				// hidden together otherwise.
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading),
						artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading),
						albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading),
						yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading),
						shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading),
						descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView =
						(TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						// The saved scroll offset is restored only when a description is present,
						// because the description is the part long enough to scroll.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the new text has been laid out;
							// scrolling at once would be limited to the old content height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
				break;
			}

			// Starts the fetch for pendingItem. onCreate restores pendingItem from the bundle, so
			// a progress dialog restored after recreation starts the fetch again here.
			case GET_TRACK_INFO_DIALOG: {
				// With nothing pending, an error runnable is posted and no task starts.
				if (pendingItem == null) {
					if (handler != null) {
						handler.post(new Audio623170TrackInfoErrorRunnable(this));
					}
					return;
				}

				// Live streams fetch server statistics for their uri unless isNewLastBad is false,
				// in which case the info dialog opens at once with the empty statistics object.
				if (pendingItem.type.isLiveStream()) {
					AudioItem rec = pendingItem;
					if (isNewLastBad(rec.uri)) {
						pendingItem = rec;
						ShoutcastInfoTask.LoadListener listener = new Audio623170ShoutcastLoadListener(this, rec);
						ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
						infoTask = task;
						task.execute(rec.uri);
					} else {
						showTrackInfo(rec, ShoutcastInfo.empty());
					}
				} else {
					AudioItem rec = pendingItem;
					pendingItem = rec;
					TrackInfoListener listener = new Audio623170TrackInfoListener(this, rec);
					// Assets are opened through the asset manager and other items are read from
					// their uri by StreamInfoTask; both report to the same listener.
					if (rec.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						infoTask = task;
						try {
							String assetPath = rec.uri;
							// A non-empty playlist folder is prefixed to the asset path; for
							// example folder music and uri a.mp3 open music/a.mp3.
							String folderPath = playlist != null ? playlist.folder : null;
							if (folderPath != null && !folderPath.equals("")) {
								assetPath = folderPath + "/" + assetPath;
							}
							task.execute(getAssets().openFd(assetPath));
						} catch (IOException e) {
							// If the asset cannot be opened, the task is dropped and the info
							// dialog opens with the item's own fields instead.
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Audio623170ShowTrackInfoRunnable(this, rec));
							}
						}
					} else {
						StreamInfoTask task = new StreamInfoTask(listener);
						infoTask = task;
						task.execute(rec.uri);
					}
				}
			}
		}
	}

	/**
	 * One named preferences file holds the shuffle and repeat modes, separate from the
	 * per-activity file used for the list position.
	 */
	private SharedPreferences getModePreferences() {
		return getSharedPreferences("com.mivorio.dev609878.app582424.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * A stored name that is not a RepeatMode constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getModePreferences();
		return prefs != null
				? RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
						RepeatMode.OFF.name()))
				: null;
	}

	private ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getModePreferences();
		return prefs != null
				? ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
						DEFAULT_SHUFFLE_MODE.name()))
				: null;
	}

	/**
	 * Stored preferences take priority; the playlist, the service and then the default are used
	 * only when loadRepeatMode returns null.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			repeatMode = playlist != null
					? playlist.repeatMode
					: ((audioService != null)
							? audioService.getRepeatMode()
							: DEFAULT_REPEAT_MODE);
		}
		return repeatMode;
	}

	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			shuffleMode = playlist != null
					? playlist.shuffleMode
					: ((audioService != null)
							? audioService.getShuffleMode()
							: DEFAULT_SHUFFLE_MODE);
		}
		return shuffleMode;
	}

	/**
	 * Reads listIndex from this activity's own preferences, with 0 as default, and scrolls the
	 * list there.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int savedIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(savedIndex);
			}
		}
	}

	/**
	 * A position of NO_POSITION, meaning no row is fully visible, is saved as 0. The player state and
	 * current index are stored in the same commit.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstVisibleItemPosition =
					layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItemPosition == RecyclerView.NO_POSITION) {
				firstVisibleItemPosition = 0;
			}
			// getPreferences is private to this activity, unlike getModePreferences, which uses a
			// named file.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItemPosition);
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
	 * A missing TelephonyManager counts as a phone device; only a reported PHONE_TYPE_NONE returns
	 * false.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * The menu item id carries the track position, and onContextItemSelected reads it back as the
	 * index. Group ids select the action: 1 to 3 for the ringtone types, 4 for share, 6 for track
	 * info, and for a downloadable track 11 download and play, 12 download, 13 cancel download and
	 * 19 delete download.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Positions outside the playlist get no menu at all.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem rec = playlist.getItem(position);
			// Group ids: 1-3 ringtone types, 4 share, 6 track info, 11-13 and 19 download
			if (rec != null) {
				menu.setHeaderTitle(rec.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone item is hidden on devices without telephony; setRingtone repeats the
			// check in case the action arrives another way.
			if (ringtoneEnabled && isPhoneDevice()) {
				menu.add(SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			// All four download items are added together for any downloadable track, whatever its
			// cache state.
			if (rec != null && rec.isDownloadable()) {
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
	 * Negative positions, such as a row without a position, are ignored.
	 */
	@Override
	public final void onTrackSelected(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventPrefix();
		getString(R.string.Audio623170_activity_title);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio623170_activity_title);
	}

	/**
	 * Central handler for the transport buttons and mode indicators. Each service action is sent
	 * as an intent through startService using the action names the service provides.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			// Play resumes at the playlist's current index, or 0 without a playlist. Unlike
			// playTrack, it does not change autoresume and does not bind.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventPrefix();
				getString(R.string.Audio623170_activity_title);
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// When the service plays a different list, prev and next only move this playlist's
			// index and redraw the rows; no playback starts.
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Any mode other than SEQUENTIAL is treated as on, so a click switches it to
			// SEQUENTIAL.
			if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Each click cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
			switch (getRepeatMode()) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
	}

	/**
	 * The item id is the row position set in onCreateItemContextMenu and the group id picks the
	 * action; an id of -1 goes to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Setting pendingItem before showDialog matters, because onPrepareDialog reads it to start
		// the fetch.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem rec = playlist.getItem(itemId);
				if (rec != null) {
					pendingItem = rec;
					showDialog(GET_TRACK_INFO_DIALOG);
				}
			}
			return true;
		}

		switch (groupId) {
			case SET_RINGTONE:
				if (ringtoneEnabled) {
					// The ringtone types need two grants in order: write-settings first, then
					// storage. The settings branch comes back to requestStoragePermission through
					// onActivityResult.
					if (canWriteSettings()) {
						requestStoragePermission(SET_RINGTONE, itemId);
					} else {
						requestSettingsPermission(SET_RINGTONE, itemId);
					}
				}
				break;

			case SET_NOTIFICATION_SOUND:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(SET_NOTIFICATION_SOUND, itemId);
					} else {
						requestSettingsPermission(SET_NOTIFICATION_SOUND, itemId);
					}
				}
				break;

			case SET_ALARM_SOUND:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(SET_ALARM_SOUND, itemId);
					} else {
						requestSettingsPermission(SET_ALARM_SOUND, itemId);
					}
				}
				break;

			// Sharing builds text for the chosen row, not the playing track, and falls back to
			// MenuActionHandler's title only if that text is empty.
			case 4:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem rec = playlist.getItem(itemId);
						if (rec != null) {
							String shareMessage = buildNowPlayingText(rec);
							if (shareMessage.length() == 0) {
								shareMessage = getString(R.string.listening_to,
										MenuActionHandler.getTitle(this, selectedTrack));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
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
				// Download the track and play it once it is cached
				if (playlist != null) {
					AudioItem rec = playlist.getItem(itemId);
					if (rec != null && rec.isDownloadable() && !rec.type.isLiveStream()) {
						// Two separate IdGenerator.next() values keep the autoplay and
						// playlist-load PendingIntents from replacing each other. PendingIntents
						// that share a request code and an equal intent are reused by the system.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = rec.title;
						// The play intent targets AudioService directly with the playlist id, the
						// manager's action prefix, an optional title and a PendingIntent that
						// reloads the saved playlist JSON; it is then wrapped in autoplayIntent.
						Intent playIntent = new Intent("com.mivorio.dev609878.app582424.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_MANAGER_PREFIX",
								Audio623170_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev609878.app582424.extra.TITLE", title);
						}
						Intent loadIntent = Audio623170_PlaylistManager.createLoadIntent(this,
								"Audio623170_playlist.json");
						playIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null) {
							// A bound cache service gets the PendingIntent directly; otherwise a
							// DOWNLOAD intent with AUTOPLAY set to true carries it to the service.
							if (cacheService != null) {
								cacheService.startDownload(rec.uri, false, true, autoplayIntent);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev609878.app582424.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", rec.uri);
								downloadIntent.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY_INTENT",
										autoplayIntent);
								startService(downloadIntent);
							}
							getEventPrefix();
							getString(R.string.Audio623170_activity_title);
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// Plain download with no autoplay, through the bound cache service when available and
			// a DOWNLOAD intent otherwise. Live streams and non-downloadable items are ignored.
			case 12:
				if (playlist != null) {
					AudioItem rec = playlist.getItem(itemId);
					if (rec != null && rec.isDownloadable() && !rec.type.isLiveStream()) {
						if (cacheService == null) {
							Intent downloadIntent = new Intent("com.mivorio.dev609878.app582424.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", rec.uri);
							downloadIntent.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							cacheService.download(rec.uri);
						}
					}
				}
				break;

			case 13:
				// Cancelling needs a bound cache service; there is no intent fallback, so nothing
				// happens while it is unbound.
				if (playlist != null && cacheService != null) {
					AudioItem rec = playlist.getItem(itemId);
					if (rec != null) {
						cacheService.cancelDownload(rec.uri);
					}
				}
				break;

			// Both groups just play the row like a tap.
			case 14:
			case 15:
				playTrack(itemId);
				getEventPrefix();
				getString(R.string.Audio623170_activity_title);
				break;

			// Pause and stop act only when the row is the current track of the playlist the
			// service is playing; any other row is ignored.
			case 16:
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

			// For the playing track, the service seeks to 0 and the stored cache progress is
			// reset. For any other row only the stored progress is reset, which needs the cache
			// service. Rows are redrawn only if something changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(itemId), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(itemId), 0);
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

			// Deletes the cached file through the bound service, or through a DELETE intent when
			// it is unbound.
			case 19:
				if (playlist != null) {
					AudioItem rec = playlist.getItem(itemId);
					if (rec != null) {
						if (cacheService == null) {
							Intent deleteIntent = new Intent("com.mivorio.dev609878.app582424.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", rec.uri);
							startService(deleteIntent);
						} else {
							cacheService.deleteCachedFile(rec.uri);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base onCreate runs first; the views looked up below are expected to exist once it
		// returns.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio623170_activity_title);
		// The controls layout is inflated into the stub; NO_ID lets the inflated root keep its own
		// id, and a failed inflate hides the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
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
		ImageButton ibCtrl = (ImageButton) findViewById(R.id.prev);
		if (ibCtrl != null) {
			ibCtrl.setOnClickListener(this);
		}
		ibCtrl = (ImageButton) findViewById(R.id.next);
		if (ibCtrl != null) {
			ibCtrl.setOnClickListener(this);
		}
		ibCtrl = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (ibCtrl != null) {
			ibCtrl.setOnClickListener(this);
		}
		ibCtrl = (ImageButton) findViewById(R.id.indicator_repeat);
		if (ibCtrl != null) {
			ibCtrl.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// A restored pending fetch sets canRestoreList, which like an open info dialog makes the
		// playlist load below pass 0 instead of the 24 hour value.
		boolean canRestoreList = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				canRestoreList = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Launch extras are read only on a fresh start, so a rotation does not trigger the
		// autoplay again.
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingRefresh = false;
		// When no load is running, an expandable playlist is requested from the manager. Otherwise
		// the playlist is built here from the resource arrays and shown at once, so no broadcast
		// is needed.
		if (!Audio623170_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio623170_track_types,
					R.array.Audio623170_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 24 * 60 * 60 * 1000 is 86,400,000 ms, the same value onRestart passes.
				loadPlaylist(!showingTrackInfo && !canRestoreList
						? 24 * 60 * 60 * 1000
						: 0);
			} else {
				// The built list uses the same id as expandPlaylist and takes its modes from
				// getShuffleMode and getRepeatMode, so stored preferences apply from the start.
				Playlist.PlaylistExpander builder =
						new Playlist.PlaylistExpander(this);
				builder.id = "Audio623170/playlist_582424_609878_623170";
				builder = builder.addTracks(
						this,
						R.array.Audio623170_track_files,
						R.array.Audio623170_track_titles,
						R.array.Audio623170_track_descriptions,
						R.array.Audio623170_track_types);
				builder.expandMode = ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		} else {
			// While the manager is still loading, for example after recreation during a load, the
			// playlist comes later by broadcast. Expandability is worked out again only on a fresh
			// start because the bundle already restored it; the spinner shows if an expand is
			// under way.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio623170_track_types,
						R.array.Audio623170_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio623170_PlaylistManager.isExpanding(this)) {
				startProgress();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);

		// The rotation is recorded at creation.
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 asks applyThemeColor to take the colors from the toolbar theme.
		applyThemeColor(-1);
	}

	@Override
	public void onStart() {
		super.onStart();

		streamMode = PodcastPreferences.getPlayerType(this);
		// The audio service is bound with a START intent and the cache service is bound too; each
		// is skipped if already bound, or for audio also when a bind is pending.
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent intent =
					new Intent(
							"com.mivorio.dev609878.app582424.audio.action.START",
							null,
							this,
							AudioService.class
					);
			intent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		// Each receiver is registered only if not already present, and onStop unregisters and
		// clears all four, so start and stop stay paired.
		if (audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter(
					"com.mivorio.dev609878.app582424.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev609878.app582424.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev609878.app582424.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev609878.app582424.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev609878.app582424.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter(
					"com.mivorio.dev609878.app582424.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter
					.addAction("com.mivorio.dev609878.app582424.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver,
						ringtoneFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter(
					"com.mivorio.dev609878.app582424.Audio623170.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter
					.addAction("com.mivorio.dev609878.app582424.Audio623170.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter
					.addAction("com.mivorio.dev609878.app582424.Audio623170.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter
					.addAction("com.mivorio.dev609878.app582424.Audio623170.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter
					.addAction("com.mivorio.dev609878.app582424.Audio623170.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver,
						playlistFilter);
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

		// The first refresh may find no service yet; onServiceConnected refreshes again once it
		// binds.
		updateControls();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The list position and current track are saved on every pause.
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on restart: an EXPANDED status expands again, a
		// SAVED status reloads with a 24 hour max age, and other statuses do nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus =
					Audio623170_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The playlist is saved unless the manager is already saving.
		if (playlistExpandable
				&& !Audio623170_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding here matches the binds in onStart. Both flags are cleared so the next onStart
		// binds again.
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

		// View references are dropped so updateControls and the updater look them up again, and
		// the spinner is stopped so its deferred flag does not carry over.
		trackTitleView = null;
		seekBar = null;
		stopProgress();
	}

	@Override
	public void onDestroy() {
		// Any running info fetch is cancelled and the service reference dropped before the base
		// class tears down.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Any cache broadcast, whatever its action, triggers a full sync. The previous task is
	 * cancelled first, so only the newest sync runs and updates the list.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (cacheTask != null) {
				cacheTask.cancel(true);
			}
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio623170.this;
			cacheTask.execute();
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
	 * Handles the manager's results. A loaded or expanded playlist replaces the current one,
	 * NOT_LOADED triggers an expand, and an expand error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isLoaded = "com.mivorio.dev609878.app582424.Audio623170.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action),
					isExpanded = "com.mivorio.dev609878.app582424.Audio623170.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action);
			if (isLoaded || isExpanded) {
				// Measured before the playlist is replaced: true when the service has no playlist
				// or holds the same list as the old one. The new list is then given to it.
				boolean playListActive =
						(audioService != null
								&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSamePlaylist(playlist)));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist =
						Audio623170_PlaylistManager.getLoadedPlaylist();
				// A null slot, for example when another screen has taken it, leaves the current
				// playlist in place.
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// Stored modes override the ones in the loaded file, so user choices outlive a
					// reload.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyLoadedPlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded list is saved again and the controls refreshed, with the blink
					// started if the service is paused on it; an expanded list was already saved
					// by the manager because of SAVE_AFTER_EXPANDING.
					if (isLoaded) {
						savePlaylist();
						if (playListActive) {
							audioService.setPlaylist(playlist);
							audioService.startPosition = 0;
						}
						updateControls();
						if (audioService != null && isPlayingPlaylist()
								&& audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					} else {
						if (playListActive) {
							audioService.setPlaylist(playlist);
							audioService.startPosition = 0;
						}
					}
				}
				if (isExpanded) {
					stopProgress();
				}
			} else if ("com.mivorio.dev609878.app582424.Audio623170.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// A saved playlist that is missing or fails to load is built from the resource
				// arrays instead.
				expandPlaylist();
			} else if ("com.mivorio.dev609878.app582424.Audio623170.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.mivorio.dev609878.app582424.Audio623170.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusStr = intent.getStringExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// An unknown status string makes valueOf throw; every status other than
					// ERROR_EXPANDING is ignored.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_EXPANDING:
							stopProgress();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * The adapter is created on first use and otherwise receives the new playlist, then the saved
	 * scroll position is applied.
	 */
	protected void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(this, this, this, playlist,
							R.layout.audio_list_row_audio623170));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();
		if (playlist != null && audioService != null) {
			// Autoplay starts only when the service is stopped or paused on another list, so a
			// track already playing or paused on this list is not restarted. For example,
			// AutoPlayTrack 2 with the service paused on this same list plays nothing, yet the
			// index is still cleared.
			if (autoPlayTrack >= 0) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (pendingRefresh) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(0);
				}
			} else {
				return;
			}
			pendingRefresh = false;
		}
	}

	/**
	 * Follows playback broadcasts from the service, but only while it plays this activity's
	 * playlist; broadcasts about other lists are dropped at once.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.mivorio.dev609878.app582424.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.STATE");
				intent.getIntExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
				// The state extra must name a PlaybackState constant.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				switch (state) {
					// Preparing already shows the pause button and resets the time, before the
					// service reports playing.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						startTitleBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					// The seek bar may have been cleared by onStop, so it is looked up again. Any
					// title other than the no_track text is blanked.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						startTitleBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					// updateControls restarts the one-second updater now that playback is running.
					case Playing:
						updateControls();

						updatePlayPauseButtons(true);
						startTitleBlink();

						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;

					default:
						break;
				}

				// Rows are redrawn after each state change so the playing row's marker follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev609878.app582424.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int progress = intent.getIntExtra(
							"com.mivorio.dev609878.app582424.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			} else if ("com.mivorio.dev609878.app582424.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.NOW_PLAYING_TEXT");
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					// While stopped, new now-playing text is blanked unless the placeholder is
					// showing; an empty extra always shows the placeholder.
					nowPlaying = "";
				}
				setTrackTitle(nowPlaying);
			} else if ("com.mivorio.dev609878.app582424.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev609878.app582424.broadcast.ERROR".equals(action)) {
				// Error text from the service replaces the title until the next title update.
				String errorMsg = intent
						.getStringExtra("com.mivorio.dev609878.app582424.extra.ERROR_MESSAGE");
				if (errorMsg != null) {
					setTrackTitle(errorMsg);
				}
			}
		}
	}

	private void showToast(String text) {
		if (text == null || text.length() == 0) {
			return;
		}
		// The toast is created on first use with an empty text and reused after that.
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(text);
			toast.show();
		}
	}

	/**
	 * Checks the submenu entries that match the current modes; a mode other than the three repeat
	 * constants checks OFF.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				ShuffleMode shuffle = getShuffleMode();
				MenuItem item = shuffleMenu.findItem(shuffle == ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				RepeatMode repeat = getRepeatMode();
				int selectedId;

				switch (repeat) {
					case OFF:
						selectedId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						selectedId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						selectedId = R.id.repeat_mode_all;
						break;

					default:
						selectedId = R.id.repeat_mode_off;
						break;
				}

				MenuItem item = repeatMenu.findItem(selectedId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists. A spinner request made before
		// the menu existed is replayed here through progressRunning.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressRunning) {
				startProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * handled decides whether the base class also sees the item. The shuffle entries leave it
	 * false, so they are passed on as well.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
						.show();
				handled = true;
				break;
			}

			// The list position is saved before expanding, so restoreListPosition returns to the
			// same row once the new list arrives.
			case R.id.refresh: {
				saveListPosition();
				expandPlaylist();
				getEventPrefix();
				getString(R.string.Audio623170_activity_title);
				handled = true;
			}
			break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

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

			case R.id.share: {
				String shareMessage = "";
				// A prepared service supplies the share text from its now-playing text and appends
				// the uri for URL items. Otherwise the playlist's current item is used, and an
				// empty result falls back to MenuActionHandler's title.
				if (audioService != null && audioService.isPrepared()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0
							&& !trackTitle.equals(getString(R.string.no_track))) {
						shareMessage = getString(R.string.listening_to, trackTitle);
					}
					AudioItem rec = audioService.getCurrentItem();
					if (rec != null && rec.isUrl()) {
						if (shareMessage.length() > 0) {
							shareMessage += " ";
						}
						shareMessage += rec.uri;
					}
				} else if (playlist != null
						&& playlist.getCurrentIndex() != -1) {
					shareMessage = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (shareMessage.length() == 0) {
					shareMessage = getString(R.string.listening_to,
							MenuActionHandler.getTitle(this, selectedTrack));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
				startActivity(shareIntent);
				handled = true;
			}
			break;

			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent =
							new Intent(
									audioService.getStopAction(),
									null,
									this,
									audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * -1 means use the toolbar theme's text color, and a theme without that attribute leaves
	 * primaryColor as it was. The secondary color is derived from the primary through the theme,
	 * then both are applied to the controls.
	 */
	private void applyThemeColor(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				primaryColor = color;
			}
		} else {
			primaryColor = color;
		}

		secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(
					ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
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
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	@Override
	protected final void applyColors(int controlColor, int textColor) {
		// -1 means leave the controls background as it is; textColor -1 goes on to
		// applyThemeColor, which then uses the theme.
		if (controlColor != -1) {
			controlsColor = controlColor;
			LinearLayout musicControls =
					(LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(controlsColor);
			}
		}

		applyThemeColor(textColor);
	}

	/**
	 * Uses the shared static gate with the key "none".
	 */
	@Override
	protected final boolean shouldShowAds() {
		return adSettings.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		AdManager.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Coming back from the settings screen continues to the storage step only if writing
			// is now allowed and a request is pending; otherwise the pending state is cleared.
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
						requestStoragePermission(permissionRequestCode, permissionTrackIndex);
					}
				} else {
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The request code is the ringtone type, and the row index comes from permissionTrackIndex
	 * because the callback does not carry it. A denial leaves the ringtone unchanged.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case SET_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Pending state is cleared for every request code, including ones passed to the base
		// class.
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause resets
		// the flag.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays and save it. A skeleton
	 * playlist with the id, modes and owner but no tracks goes through the static slot, and the
	 * track arrays go as resource ids in the intent.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev609878.app582424.Audio623170.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio623170_PlaylistManager.class);

		Playlist.PlaylistExpander builder =
				new Playlist.PlaylistExpander(this);
		builder.id = "Audio623170/playlist_582424_609878_623170";
		builder.expandMode = ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();

		Playlist expandedPlaylist = builder.build();
		Audio623170_PlaylistManager.setLoadedPlaylist(expandedPlaylist);

		intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio623170_track_files);
		intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio623170_track_titles);
		intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio623170_track_descriptions);
		intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio623170_track_types);
		intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME",
				"Audio623170_playlist.json");
		intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		// The spinner stays until an EXPANDED broadcast or an ERROR_EXPANDING status stops it.
		startProgress();
	}

	// Brings the cache states of the playlist tracks in line with the files on disk and the player state
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by the receiver before execute; doInBackground reads the activity's fields from a
		 * worker thread.
		 */
		Audio623170 activity;

		/**
		 * Walks the playlist and returns whether any cache entry changed. The loop checks
		 * isCancelled on each pass, so a newer sync ends this one early.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				boolean storageAvailable = DeviceState.isStorageAvailable();
				boolean canDownload = DeviceState.isDownloadAllowed();
				// With a bound audio service, playback states are reconciled as well; without it
				// only the downloaded and marked flags are.
				if (activity.audioService != null) {
					boolean samePlaylist = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
					// For another playlist the current item is AudioItem.empty(), so no track here
					// is matched as current.
					AudioItem current = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = currentPlaylist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = currentPlaylist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							boolean isCurrent = track.isSameAs(current);
							if (activity.cacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// A marked entry whose file is gone, or whose storage is
								// unavailable, is unmarked.
								if (cacheItem.marked) {
									if (!(storageAvailable && activity.isCachedFile(cacheItem.fileName))) {
										activity.cacheService.setMarked(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED entry that is not yet marked is marked when its
									// file exists, and reset to NONE when it does not.
									if (storageAvailable && activity.isCachedFile(cacheItem.fileName)) {
										activity.cacheService.setMarked(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// The state read before the changes above decides the next steps.
								CacheItem.CacheState state = cacheItem.state;
								// Queued tracks start downloading only when downloads are allowed,
								// and only for downloadable, non-live tracks.
								if (canDownload && state == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable() && !track.type.isLiveStream()) {
										activity.cacheService.download(track.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!samePlaylist || !isCurrent)) {
									// A PLAYING or STREAMING entry that is not the service's
									// current track on this playlist is set to STOPPED.
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's entry follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. In any other state the entry is
							// left unchanged.
							if (samePlaylist && isCurrent) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without the service, each entry is checked the same way: marked entries keep
					// their mark only with storage and the file present, and DOWNLOADED entries
					// are marked or reset to NONE.
					int count = currentPlaylist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = currentPlaylist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							if (activity.cacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.marked) {
									if (storageAvailable && activity.isCachedFile(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setMarked(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.isCachedFile(cacheItem.fileName)) {
										activity.cacheService.setMarked(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// The Boolean tells onPostExecute whether a redraw is needed.
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// A cancelled task or an unchanged result leaves the list alone, so a superseded sync
			// does not redraw rows.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
