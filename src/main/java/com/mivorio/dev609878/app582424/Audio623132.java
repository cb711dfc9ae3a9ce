/*
 * Runs an audio player screen: a list of tracks defined in resource arrays, plus buttons, a seek
 * bar and menus that control a bound AudioService, with downloads going through a bound
 * AudioCacheService. The playlist is built straight from the arrays or, when expandable, is
 * loaded, expanded and saved by Audio623132_PlaylistManager. That manager takes playlists through
 * a static holder, and PlaylistManagerReceiver handles its local broadcasts. onStart binds both
 * services and registers the receivers, and onStop undoes each of these and saves. Most playback
 * actions first ask isPlayingThisPlaylist whether the service is playing this screen's playlist.
 * Context menu entries carry the action as group id and the track position as item id.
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
import com.mivorio.dev609878.app582424.CacheItem.CacheState;
import com.mivorio.dev609878.app582424.Playlist.ExpandMode;
import com.mivorio.dev609878.app582424.Playlist.PlaylistExpander;
import com.mivorio.dev609878.app582424.Playlist.RepeatMode;
import com.mivorio.dev609878.app582424.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the adapter's context-menu listener and selection callback as well as the click
 * listener of every transport button, so taps in the list and on the controls end up in the same
 * playTrack and service calls.
 */
public class Audio623132 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ContextMenuListener, PlaylistAdapter.PlaylistAdapterCallback {
	private static boolean initialRun = true;
	/**
	 * Static, so every instance of this screen shares one gate; shouldShowAds asks it with the key
	 * "none".
	 */
	private static MivorioActivity.AdGate adHelper = new MivorioActivity.AdGate();

	/**
	 * Actions of the audio service's local broadcasts. onStart subscribes AudioServiceReceiver to
	 * all five, and that receiver drops each one while the service is playing a different
	 * playlist.
	 */
	private static final String ACTION_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev609878.app582424.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String ACTION_TRACK_CHANGED = "com.mivorio.dev609878.app582424.broadcast.TRACK_CHANGED";
	private static final String ACTION_STATE_CHANGED = "com.mivorio.dev609878.app582424.broadcast.STATE_CHANGED";
	private static final String ACTION_POSITION_CHANGED = "com.mivorio.dev609878.app582424.broadcast.POSITION_CHANGED";
	private static final String ACTION_ERROR = "com.mivorio.dev609878.app582424.broadcast.ERROR";
	/**
	 * SetRingtoneReceiver is registered for this action and for the SetRingtoneService ERROR
	 * action next to it.
	 */
	private static final String ACTION_RINGTONE_SET = "com.mivorio.dev609878.app582424.SetRingtoneService.RINGTONE_SET";
	/**
	 * Playlist manager results. PlaylistManagerReceiver adopts the manager's playlist on LOADED
	 * and EXPANDED and starts an expand on NOT_LOADED. It reacts to ERROR only when the status is
	 * ERROR_EXPANDING, and it ignores SAVED.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev609878.app582424.Audio623132.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev609878.app582424.Audio623132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev609878.app582424.Audio623132.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev609878.app582424.Audio623132.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_ERROR = "com.mivorio.dev609878.app582424.Audio623132.PlaylistManager.broadcast.ERROR";
	/**
	 * Keys in the player preferences that hold the shuffle and repeat modes as enum names;
	 * readShuffleMode and readRepeatMode turn them back with valueOf.
	 */
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * A named preferences file for the modes, kept apart from getPreferences(MODE_PRIVATE), which
	 * holds the list scroll index and the saved player state.
	 */
	private static final String PREFERENCES_NAME = "com.mivorio.dev609878.app582424.AudioActivity";
	/**
	 * File name that the load, save and expand requests pass to the playlist manager, and that the
	 * download-and-play reload intent also uses.
	 */
	private static final String PLAYLIST_FILENAME = "Audio623132_playlist.json";
	/**
	 * Managed dialog ids. PLEASE_WAIT_DIALOG is shown first and its onPrepareDialog starts the
	 * info lookup; the lookup's result removes it and shows TRACK_INFO_DIALOG.
	 */
	static final int TRACK_INFO_DIALOG = 2;
	static final int PLEASE_WAIT_DIALOG = 3;
	/**
	 * Request code for the system write-settings screen. It differs from the permission request
	 * codes 1 to 3, so onActivityResult and onRequestPermissionsResult each see only their own
	 * codes.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	private int backgroundColor;
	/**
	 * Last text passed to setTrackTitle. Several places compare it with the no_track string to
	 * tell a real title from the placeholder, and it is saved with the instance state.
	 */
	private String statusText;
	private AudioService audioService;
	/**
	 * The receiver fields are non-null only while registered: onStart creates and registers only
	 * the null ones, and onStop unregisters and clears each of them.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Latest cache pass. AudioCacheServiceReceiver cancels the previous one before starting a new
	 * one, and onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Content view of the info dialog, inflated in onCreateDialog and read by onPrepareDialog and
	 * onSaveInstanceState; it stays null until that dialog is first created.
	 */
	private View trackInfoView;
	/**
	 * The info dialog's text and scroll offset. onSaveInstanceState saves them and onCreate
	 * restores them, so an open dialog survives recreation with the same content.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is non-null while the wait dialog is pending and is
	 * saved as a parcelable, so a recreated activity repeats the lookup.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running lookup task. The wait dialog's cancel listener and onDestroy cancel it, and each
	 * success path clears it.
	 */
	TrackInfoTask infoTask;
	/**
	 * URI of the last live stream whose shoutcast query returned no data. A stream with this URI
	 * is not queried again; the value survives recreation under the "LastBad7Html" key and is
	 * written in the query callback.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the tracks need the playlist manager. In that case the playlist is loaded,
	 * expanded and saved through the manager instead of being built directly in onCreate, and
	 * onRestart and onStop act on it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is started once both the playlist and the service are available, and the
	 * flag is cleared after use; onCreate sets it false.
	 */
	private boolean autoPlayFirst;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Stays null until onCreateOptionsMenu finds the refresh item, and is set back to null when
	 * that item is removed from the menu.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when stopRefresh runs before the menu exists, so onCreateOptionsMenu repeats the call;
	 * it is saved with the instance state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the options menu keeps the refresh item. It is set for expandable playlists
	 * and saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the info dialog is open. Its OK button and cancel listener clear it, and it is
	 * saved so a recreated activity refills the dialog.
	 */
	boolean showingTrackInfo;
	/**
	 * This screen's playlist. After onServiceConnected or a manager broadcast it can be the very
	 * object the service holds, so changes to its index or modes then reach the service too.
	 */
	private Playlist playlist;
	private PendingTask cacheObserver;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	int playingIndex = -1;
	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm) and track position waiting on a permission
	 * step. -1 means nothing is pending, and each way out of the permission flow resets both to
	 * -1.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused, so a new message replaces the text of the one already on screen instead
	 * of queueing a second toast.
	 */
	private Toast toast = null;
	/**
	 * Starting colors only; applyThemeColors overwrites both from the theme or from the supplied
	 * text color.
	 */
	private int accentColor = -536870913;
	private int secondaryColor = -536870913;
	private boolean serviceBound = false;
	/**
	 * Marks a bindService call that onServiceConnected has not answered yet, so onStart does not
	 * bind twice. playTrack also sets it, and onStop clears both flags after unbinding.
	 */
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean blinkVisible = false;
	/**
	 * Handler on the thread that creates the activity. Task callbacks post their dialog work
	 * through it, so removeDialog and showDialog run there.
	 */
	private final Handler handler = new Handler();
	private int initialRotation = -1;
	/**
	 * Track position from the launching intent's "AutoPlayTrack" extra, or -1 for none.
	 * onServiceConnected or refreshPlaylistView, whichever first runs with both a playlist and a
	 * service, uses it once and resets it.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Binding callback for AudioService. The service comes out of the binder's serviceRef, and
	 * audioService stays null if that yields nothing, so every later step checks it.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(final ComponentName name,
				final IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updatePlaybackView();
			// A service that is already paused on this playlist gets the blinking time at once.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == PlaybackState.Paused) {
				startBlinking();
			}

			// If the service already holds this same non-empty playlist, the activity and its
			// adapter switch to the service's instance, so both share one current index and state.
			// If the service holds nothing or an empty list, it receives this playlist. A
			// different playlist in the service is left alone.
			if (playlist != null && audioService != null) {
				final Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(currentPlaylist)) {
						playlist = currentPlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						final PlaylistAdapter currentAdapterList = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (currentAdapterList != null) {
							currentAdapterList.setPlaylist(currentPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}

				// A track from the intent wins over autoPlayFirst, and both requests are cleared
				// so the start happens only once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Binding callback for AudioCacheService. The cache is switched to the shared file first, and
	 * this screen's own cache file is then merged into it, in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(final ComponentName name,
				final IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			cacheService.switchCache("audio_cache.dat");
			cacheService.mergeCache("Audio623132_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			cacheBound = false;
			cacheObserver = null;
		}
	};

	/**
	 * Timer callback that flips the current-time label on each tick while paused. showBlinkingTime
	 * stops the timer and forces the label visible, so the label is not left hidden.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// blink the current time while paused
			if (currentTimeView != null) {
				currentTimeView
						.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Progress loop. Each run reads the position and posts itself again after 1000 ms only while
	 * the service is playing, so a pause ends the chain, and updatePlaybackView or a Playing
	 * broadcast starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getCurrentPosition();
					// A position of -1 means none is known, so the label shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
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
	 * Runs when an expand starts and expands the refresh item's action view. If the menu doesn't
	 * exist yet, it sets startProgressWhenReady so onCreateOptionsMenu repeats the call.
	 */
	private void stopRefresh() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Counterpart of stopRefresh, called when an expand ends or fails and in onStop. It collapses
	 * the action view and drops any deferred request.
	 */
	private void startRefresh() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * update the seek bar, times, title and play/pause buttons from the audio service
	 */
	private void updatePlaybackView() {
		// Looked up on every call because onStop clears the cached seekBar.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// While no service exists or the service plays another playlist, the controls show an
			// idle state and the list is redrawn.
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				showBlinkingTime();

				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					// must call before updating progress
					seekBar.setMax(audioService.getDuration());
					// The title is rewritten only when it is unset or is the placeholder.
					// playTrack clears titleView to force this, so in other cases a title set by a
					// broadcast, such as an error message, stays.
					if (titleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						final String title = audioService
								.getNowPlayingText();
						setTrackTitle(title);
					}
					final int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					// A duration of -1 shows 0:00; anything else is formatted by TimeFormatter.
					final int total = audioService.getDuration();
					final String time = total == -1 ? "0:00" : TimeFormatter
							.format(total);
					setTotalTimeText(time);

					// Starts the one-second progress loop; progressUpdater keeps it going only
					// while playback continues.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A drag by the user seeks only when this playlist is playing; otherwise it only
				// moves the time label, and changes made by code are ignored.
				final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onStopTrackingTouch(final SeekBar seekBar) {
					}

					@Override
					public final void onStartTrackingTouch(final SeekBar seekBar) {
					}

					@Override
					public final void onProgressChanged(final SeekBar seekBar,
							final int progress,
							final boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter
									.format(progress));
						}
					}
				};
				seekBar.setOnSeekBarChangeListener(seekBarListener);

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Hands the playlist to the manager through its static holder, because the intent carries only
	 * the action and the file name, and then starts the save.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent(
				"com.mivorio.dev609878.app582424.Audio623132.PlaylistManager.action.SAVE",
				null, this,
				Audio623132_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio623132_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stops the blink and forces the label visible, since the timer may have stopped in its hidden
	 * phase.
	 */
	private void showBlinkingTime() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds the share text. It takes the title, then in parentheses whichever of artist, album
	 * and year are non-empty, comma separated, then the URI for URL items. Example: title "Song",
	 * artist "Band", no album and year "1999" give "Song (Band, 1999)". Without a title the URI is
	 * used alone, and the result is always wrapped in the listening_to string.
	 */
	private String formatTrackTitle(final AudioItem track) {
		String title = "";

		if (track != null) {
			String name = track.title;
			if (name != null && name.length() > 0) {
				final String artist = track.artist;
				final String album = track.album;
				final String year = track.year;

				final boolean hasArtist = (artist != null && artist.length() > 0);
				final boolean hasAlbum = (album != null && album.length() > 0);
				final boolean hasYear = (year != null && year.length() > 0);

				if (hasArtist || hasAlbum || hasYear) {
					String details = name + " (";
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
					name = details + ")";
				}
				if (track.isUrl()) {
					title = (name.length() > 0 ? name + " " : name) + track.uri;
				} else {
					title = name;
				}
			} else {
				final String uri = track.uri;
				if (uri != null && uri.length() > 0) {
					title = track.uri;
				}
			}
		}

		return getString(R.string.listening_to, title);
	}

	/**
	 * Asks the manager to load the saved playlist file and passes the age limit unchanged:
	 * onCreate passes one day (86400000 ms) or 0, and onRestart passes one day.
	 * PlaylistManagerReceiver handles the answer.
	 */
	private void loadPlaylist(final long maxAgeMilliSeconds) {
		final Intent intent = new Intent(
				"com.mivorio.dev609878.app582424.Audio623132.PlaylistManager.action.LOAD",
				null, this,
				Audio623132_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliSeconds);

		startService(intent);
	}

	/**
	 * Fills the info fields for a live stream. With shoutcast data, the song title is appended to
	 * the title after two line breaks when it is non-empty. The text lists status, listeners,
	 * peak, maximum and bitrate, one per line. Artist, album and year are blanked so
	 * onPrepareDialog hides those rows.
	 */
	private void setTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		final String text;
		// Compared by reference, so only the very object returned by ShoutcastInfo.empty() counts
		// as no data.
		if (info != null && info != ShoutcastInfo.empty()) {
			final String cr = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + cr + cr + info.getSongTitle() : item.title;
			text = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(cr)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(cr)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners))).append(cr)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners))).append(cr)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			text = "";
		}
		trackInfoShoutcast = text;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called from the shoutcast callback. It clears the pending lookup so recreation doesn't
	 * repeat it, then on the handler's thread replaces the wait dialog with the info dialog.
	 */
	void showTrackInfo(final AudioItem track, final ShoutcastInfo info) {
		infoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(PLEASE_WAIT_DIALOG);
					setTrackInfo(track, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isDifferentFromLastBadHtml(track.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL and unlisted modes tint the icon with secondaryColor and SHUFFLE with
	 * accentColor; the SHUFFLE case keeps whatever drawable is already set.
	 */
	private void updateShuffleIcon(final ShuffleMode shuffleMode) {
		final ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			final int color;
			switch (shuffleMode) {
			case SEQUENTIAL:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = secondaryColor;
				break;
			case SHUFFLE:
				color = accentColor;
				break;
			default:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(secondaryColor,
						PorterDuff.Mode.SRC_IN);
				return;
			}

			imageButton.setColorFilter(color,
					PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to this playlist and to the service's playlist, then stores it. When both
	 * are the same object, the first shuffle already makes hasSameOrder true, so the service's
	 * list isn't shuffled a second time.
	 */
	private void setShuffleMode(final ShuffleMode mode,
			final String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;

			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		final Playlist current = audioService == null ? null : audioService
				.getPlaylist();
		if (current != null) {
			current.shuffleMode = mode;
			// Without this screen's own playlist, the condition is true and the service's list is
			// always shuffled.
			if (mode == ShuffleMode.SHUFFLE
					&& (playlist != null ? !current.hasSameOrder(playlist) : true)) {
				current.shuffle();
			}
		}

		updateShuffleIcon(mode);
		final SharedPreferences settings = getPlayerPreferences();
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				// commit writes synchronously, so the stored mode is already in place the next
				// time getShuffleMode reads it.
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * OFF and unlisted modes use secondaryColor, while ONE_TRACK and ALL_TRACKS use accentColor;
	 * only ONE_TRACK switches to the repeat-one drawable.
	 */
	private void updateRepeatIcon(final RepeatMode repeatMode) {
		final ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			final int color;
			switch (repeatMode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = secondaryColor;
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = accentColor;
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(
						ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = accentColor;
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(secondaryColor,
						PorterDuff.Mode.SRC_IN);
				return;
			}

			imageView.setColorFilter(color,
					PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the mode to the service and to this playlist, updates the icon and stores the name. A
	 * null or empty message shows no toast, which is how the options menu calls it.
	 */
	private void setRepeatMode(final RepeatMode repeatMode,
			final String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		final SharedPreferences settings = getPlayerPreferences();
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; the cancel
	 * listener covers dismissal by back or by a touch outside.
	 */
	private void showPermissionDialog(final String message,
			final DialogInterface.OnClickListener listener,
			final DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pause button shows only when playing is true and the service holds this playlist; every
	 * other case shows play. Example: with another screen's playlist playing, play stays visible
	 * even when playing is true.
	 */
	private void updatePlayPauseButtons(final boolean playing) {
		final boolean inThisPlaylist = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (inThisPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (inThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * CacheSyncTask calls this from its background thread. It checks the file on disk, and a null
	 * or empty name, or no bound cache service, gives false.
	 */
	private boolean isCachedFileAvailable(final String filename) {
		return cacheService != null && filename != null && filename.length() > 0
				&& new File(cacheService.getFilePath(filename)).exists();
	}

	/**
	 * A null URL counts as not different, so no shoutcast query is started for it.
	 */
	private boolean isDifferentFromLastBadHtml(final String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Second permission step, run once write-settings access is in place. The type 1, 2 or 3
	 * doubles as the storage permission request code, so onRequestPermissionsResult can map the
	 * answer back. With the permission already granted the sound is set at once; otherwise the
	 * request goes out, with an explanation dialog first when the system asks for one.
	 */
	private void setSoundWithStoragePermission(final int type, final int track) {
		pendingPermissionType = type;
		pendingPermissionTrack = track;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(final DialogInterface dialog, final int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio623132.this,
											new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
											pendingPermissionType);
									break;
								default:
									pendingPermissionType = -1;
									pendingPermissionTrack = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(final DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(this,
					new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionType);
			return;
		}
		// request codes 1, 2 and 3 map to ringtone, notification and alarm sound types
		switch (pendingPermissionType) {
		case 1:
			setSound(track, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setSound(track, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setSound(track, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		// Clears the pending request once the sound call has been made.
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Hands a freshly loaded or expanded playlist to the service while keeping its place. If the
	 * service's list is a different playlist, nothing is handed over. Otherwise target gets the
	 * service list's index when that index still points at the service's current item, else the
	 * item's index in target, else the index of its URI. Example: the playing track was at 4 in
	 * the old copy and is at 2 in target, so target's index becomes 2.
	 */
	private void loadIntoService(final Playlist target) {
		if (audioService != null && target != null) {
			final Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.prepare();
				// When the service already holds this activity's playlist object, the index
				// mapping is skipped and only the player state is copied.
				if (!current.isIdenticalTo(playlist)) {
					if (!current.isSamePlaylist(target)) {
						return;
					}
					int pos = current.getCurrentIndex();
					if (pos == -1 || !AudioItem.areSame(current.getItem(pos), audioService.getCurrentItem())) {
						final AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							pos = target.indexOf(item);
							if (pos == -1) {
								pos = target.indexOfUri(item.uri);
							}
						} else {
							pos = -1;
						}
					}
					// An index that wasn't found (-1) leaves target's own current index as it was.
					if (target.isValidIndex(pos)) {
						target.setCurrentIndex(pos);
					}
				}
				target.playerState = audioService.getState();
			}
			audioService.setPlaylist(target);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Null or empty text shows nothing, and the Toast is created lazily on first use.
	 */
	private void showToast(final String text) {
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
	 * First permission step: opens the system screen that grants this package write-settings
	 * access. The answer arrives in onActivityResult under REQUEST_CODE_WRITE_SETTINGS, which then
	 * continues with the storage step.
	 */
	private void requestWriteSettingsPermission(final int type, final int track) {
		pendingPermissionType = type;
		pendingPermissionTrack = track;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.mivorio.dev609878.app582424"));
							startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
							break;
						}
						default:
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				});
	}

	/**
	 * The view is looked up lazily and cached, and a missing view is ignored; setCurrentTimeText
	 * below works the same way.
	 */
	private void setTotalTimeText(final String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * A color of -1 means take the toolbar theme's text color, and if that theme attribute is
	 * missing, accentColor keeps its old value. secondaryColor comes from the same theme's
	 * secondary text color for that accent, or equals accentColor without it. Accent then tints
	 * the buttons, title and time labels, and secondary tints the mode indicators.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				accentColor = color;
			}
		} else {
			accentColor = color;
		}
		secondaryColor = accentColor;
		final int secondaryTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (secondaryTheme != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, secondaryTheme),
					accentColor);
		}

		final ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(accentColor);
		}
		final TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(accentColor);
		}
		final ImageView prevTrackButton = (ImageView) findViewById(R.id.prev);
		if (prevTrackButton != null) {
			prevTrackButton.setColorFilter(accentColor,
					PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextTrackButton = (ImageView) findViewById(R.id.next);
		if (nextTrackButton != null) {
			nextTrackButton.setColorFilter(accentColor,
					PorterDuff.Mode.SRC_IN);
		}

		final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(secondaryColor,
					PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(secondaryColor,
					PorterDuff.Mode.SRC_IN);
		}
		final TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(accentColor);
		}
	}

	/**
	 * Checks run in this order; each failure shows a toast and returns. type is the RingtoneManager
	 * sound type accepted by getSoundTypeName, not the request code. Ringtones are refused on devices
	 * without telephony.
	 */
	private void setSound(final int position, final int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		// An out-of-range position yields null and the error toast rather than an exception.
		final AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		// The service receives the item, the playlist's folder and the RingtoneManager type as
		// extras; the result broadcasts go to SetRingtoneReceiver.
		final Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	private void setCurrentTimeText(final String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Starts the track at a list position. The index is set on this playlist, the item is checked
	 * through the adapter, the playlist is handed to the service, and a play intent carries the
	 * index. Clearing titleView makes updatePlaybackView rewrite the title. Without a binding, the
	 * same intent is bound, and onServiceConnected refreshes the view.
	 */
	private void playTrack(final int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
				.getAdapter();
		final AudioItem playItem = adapter == null ? null : adapter
				.getItem(position);
		// With no adapter or no item at that position, only the playlist's index changes and
		// nothing plays.
		if (playItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			final Intent audio = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			audio.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX", position);
			startService(audio);
			titleView = null;

			if (!serviceBound) {
				serviceBinding = true;
				bindService(audio, serviceConnection, BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackView();
		}
	}

	/**
	 * Also records the text in statusText, which is saved with the instance state and checked
	 * against the placeholder elsewhere.
	 */
	private void setTrackTitle(final String title) {
		statusText = title;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Accepts TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Anything else, including request code
	 * 3, throws IllegalArgumentException.
	 */
	private String getSoundTypeName(final int type) {
		final int resId;
		if (type != RingtoneManager.TYPE_ALARM) {
			switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
			}
		} else {
			resId = R.string.alarm_sound;
		}
		return getString(resId);
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Builds an empty playlist shell with the fixed id, AUTOMATIC expand mode, the current modes
	 * and this class as owner, and puts it in the manager's holder. It then starts an expand that
	 * reads the four resource arrays and saves afterwards. PlaylistManagerReceiver picks up the
	 * filled list on EXPANDED. The intent uses the application context.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent(
				"com.mivorio.dev609878.app582424.Audio623132.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio623132_PlaylistManager.class);
		final PlaylistExpander expander = new PlaylistExpander(this);
		expander.id = "Audio623132/playlist_582424_609878_623132";
		expander.expandMode = ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio623132_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio623132_track_files);
		intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio623132_track_titles);
		intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio623132_track_descriptions);
		intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio623132_track_types);
		intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Shows refresh progress until an EXPANDED or ERROR_EXPANDING broadcast calls
		// startRefresh.
		stopRefresh();
	}

	/**
	 * On first use, creates the adapter with this activity as context, context-menu listener and
	 * callback; otherwise gives the existing adapter the new playlist. In both cases it then
	 * restores the saved scroll position.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio623132));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		// Auto play waits for both a playlist and a service. It starts only when the service is
		// stopped or is paused on another playlist, so nothing already playing here is cut off,
		// and the track request is dropped either way.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayFirst) {
					return;
				}
				final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * Used after a Stopped broadcast; the seek bar is looked up again because onStop may have
	 * cleared it.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
	}

	/**
	 * The stored preference wins. The playlist, service and OFF fallbacks apply only when
	 * readRepeatMode returns null, which happens only without a preferences object.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode mode = readRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same order as getRepeatMode: the preference first, then the playlist, then the service, then
	 * SEQUENTIAL.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode mode = readShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * OFF is the default when nothing is stored, and valueOf throws IllegalArgumentException for a
	 * stored name that the enum lacks.
	 */
	private RepeatMode readRepeatMode() {
		final SharedPreferences preferences = getPlayerPreferences();
		return preferences == null ? null : RepeatMode.valueOf(preferences
				.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name()));
	}

	/**
	 * SEQUENTIAL is the default when nothing is stored, and valueOf throws the same way for an
	 * unknown name.
	 */
	private ShuffleMode readShuffleMode() {
		final SharedPreferences preferences = getPlayerPreferences();
		return preferences == null ? null : ShuffleMode.valueOf(preferences
				.getString(PREF_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
	}

	/**
	 * Reads the first row saved by saveListState, 0 when none was saved, and scrolls only if the
	 * layout manager exists.
	 */
	private void restoreScrollPosition() {
		// restore previous scroll position
		final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			final int firstVisibleItemPosition = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisibleItemPosition);
			}
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible. With a playlist, it also
	 * saves that playlist's player state name and current index.
	 */
	private void saveListState() {
		// remember the top list item
		if (layoutManager != null) {
			int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItemPosition == RecyclerView.NO_POSITION) {
				firstVisibleItemPosition = 0;
			}
			final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor editor = preferences.edit();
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
	 * Goes through the getters, so the icons follow the stored preferences before the playlist's
	 * own fields.
	 */
	private void updateModeIndicators() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Central gate for most playback actions. It is true only when the service's playlist counts
	 * as this one by isSamePlaylist, which does not require the same object.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist
				.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Below Android 6.0, write-settings access needs no runtime grant, so the answer there is
	 * always true.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony. PHONE_TYPE_NONE means a device
	 * without a voice radio, where the ringtone entry is hidden and setSound refuses ringtones.
	 */
	private boolean hasTelephony() {
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Only the fully mounted state counts; read-only or absent media makes setSound refuse.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	/**
	 * A background of -1 leaves the controls bar as it is. The text color goes on to
	 * applyThemeColors, where -1 means use the theme.
	 */
	@Override
	protected final void applyColors(final int backgroundColor, final int textColor) {
		if (backgroundColor != -1) {
			this.backgroundColor = backgroundColor;
			final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.backgroundColor);
			}
		}
		applyThemeColors(textColor);
	}

	/**
	 * Group ids name the action and item ids carry the position, and onContextItemSelected decodes
	 * both. The groups are 6 track info, 1 ringtone (only with telephony), 2 notification, 3 alarm
	 * and 4 share. Downloadable items also get 11, 12, 13 and 19: download and play, download,
	 * cancel and delete. An invalid position gives an empty menu.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				// A null item still gets the sound and share entries, under a generic header.
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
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
			if (item != null && item.isDownloadable()) {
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
	 * Negative positions are ignored; anything else goes to playTrack.
	 */
	@Override
	public final void onTrackSelected(final int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getString(R.string.Audio623132_activity_title);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio623132_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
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

	/**
	 * Handles the return from the write-settings screen. Its result code is not used; the
	 * permission is checked directly, and a pending request either continues with the storage step
	 * or is dropped.
	 */
	@Override
	public void onActivityResult(final int requestCode,
			final int resultCode, final Intent intent) {
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
					setSoundWithStoragePermission(pendingPermissionType, pendingPermissionTrack);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}

		// The base class still receives every result, including this one.
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(final View v) {
		if (v != null) {
			final int id = v.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands this playlist to the service and starts its current index, 0
					// without a playlist, with player type 0.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					final Intent audio = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					audio.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					audio.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
					startService(audio);

					getEventName();
					getString(R.string.Audio623132_activity_title);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService
							.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService
							.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// For prev here and next below: if the service plays this playlist, it changes
				// track itself; otherwise only the selection in this playlist moves and the list
				// redraws.
				if (isPlayingThisPlaylist()) {
					// tell audio service to go to the previous track
					startService(new Intent(audioService
							.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					// tell audio service to go to the next track
					startService(new Intent(audioService
							.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					// set next track selected
					playlist.next(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE and shows a toast each time.
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
				final RepeatMode repeatMode = getRepeatMode();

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
		}
	}

	/**
	 * The item id is the list position, and an id of -1 goes to the base class untouched.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int pos = item.getItemId();
		if (pos == -1) {
			return super.onContextItemSelected(item);
		}
		final int groupId = item.getGroupId();

		switch (groupId) {
		case 1: // ringtone
			// Each sound entry needs write-settings access first and the storage permission
			// second; the type 1, 2 or 3 is carried through both steps in the pending fields.
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					setSoundWithStoragePermission(1, pos);
				} else {
					requestWriteSettingsPermission(1, pos);
				}
			}
			break;

		case 2: // notification sound
			if (notificationEnabled) {
				if (canWriteSettings()) {
					setSoundWithStoragePermission(2, pos);
				} else {
					requestWriteSettingsPermission(2, pos);
				}
			}
			break;

		case 3: // alarm sound
			if (alarmEnabled) {
				if (canWriteSettings()) {
					setSoundWithStoragePermission(3, pos);
				} else {
					requestWriteSettingsPermission(3, pos);
				}
			}
			break;

		case 4: // share
			if (shareEnabled) {
				Intent intent = null;
				if (playlist != null) {
					final AudioItem selected = playlist.getItem(pos);
					if (selected != null) {
						// The text comes from formatTrackTitle for the chosen track, and the
						// MenuActionHandler title is used when that text is empty.
						String text = formatTrackTitle(selected);
						if (text.length() == 0) {
							text = getString(R.string.listening_to,
									MenuActionHandler.getTitle(this, playingIndex));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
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

		case 6: // track info
			if (playlist != null) {
				final AudioItem selected = playlist.getItem(pos);
				if (selected != null) {
					// Storing the item and showing the wait dialog is enough, because
					// onPrepareDialog starts the lookup for trackInfoItem.
					trackInfoItem = selected;
					showDialog(PLEASE_WAIT_DIALOG);
				}
			}
			break;

		// Download and play, for non-live URL items. A play intent for this position carries the
		// playlist id, the manager prefix, the title and a pending intent that reloads the
		// playlist file. It is wrapped in a PendingIntent and handed to the cache, which holds it
		// for after the download.
		case 11:
			if (playlist != null) {
				final AudioItem selected = playlist.getItem(pos);
				if (selected != null && selected.isUrl() && !selected.type.isLiveStream()) {
					// Fresh request codes from IdGenerator keep each PendingIntent separate; two
					// with equal intents and the same request code would be matched as one.
					final int requestCode = IdGenerator.next();
					final Playlist playlistRef = playlist;
					final String title = selected.title;
					final Intent playIntent = new Intent(
							"com.mivorio.dev609878.app582424.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra(
							"com.mivorio.dev609878.app582424.extra.TRACK_INDEX",
							pos);
					playIntent.putExtra(
							"com.mivorio.dev609878.app582424.extra.PLAYER_TYPE",
							0);
					if (playlistRef != null) {
						playIntent.putExtra(
								"com.mivorio.dev609878.app582424.extra.PLAYLIST_ID",
								playlistRef.id);
					}
					playIntent.putExtra(
							"com.mivorio.dev609878.app582424.extra.PLAYLIST_MANAGER_PREFIX",
							Audio623132_PlaylistManager.getPrefix());

					if (title != null && !title.isEmpty()) {
						playIntent.putExtra(
								"com.mivorio.dev609878.app582424.extra.TITLE",
								title);
					}
					final Intent getPlaylistIntent = Audio623132_PlaylistManager.createLoadIntent(
							this, PLAYLIST_FILENAME);
					playIntent.putExtra(
							"com.mivorio.dev609878.app582424.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this,
									IdGenerator.next(),
									getPlaylistIntent, 0));
					final PendingIntent followUpIntent = PendingIntent
							.getService(this, requestCode, playIntent, 0);
					// Without a bound cache service, the same request goes out as a DOWNLOAD
					// intent with autoplay switched on.
					if (followUpIntent != null) {
						if (cacheService != null) {
							cacheService.startDownload(selected.uri, false,
									true, followUpIntent);
						} else {
							final Intent downloadIntent = new Intent(
									"com.mivorio.dev609878.app582424.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra(
									"com.mivorio.dev609878.app582424.extra.FROM_URI",
									selected.uri);
							downloadIntent.putExtra(
									"com.mivorio.dev609878.app582424.extra.AUTOPLAY",
									true);
							downloadIntent.putExtra(
									"com.mivorio.dev609878.app582424.extra.AUTOPLAY_INTENT",
									followUpIntent);
							startService(downloadIntent);
						}

						getEventName();
						getString(R.string.Audio623132_activity_title);
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		// Download only: the bound service is called directly; otherwise a DOWNLOAD intent without
		// autoplay is sent.
		case 12:
			if (playlist != null) {
				final AudioItem selected = playlist.getItem(pos);
				if (selected != null && selected.isUrl() && !selected.type.isLiveStream()) {
					if (cacheService == null) {
						final Intent downloadIntent = new Intent(
								"com.mivorio.dev609878.app582424.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						downloadIntent.putExtra(
								"com.mivorio.dev609878.app582424.extra.FROM_URI",
								selected.uri);
						downloadIntent.putExtra(
								"com.mivorio.dev609878.app582424.extra.AUTOPLAY",
								false);

						startService(downloadIntent);
					} else {
						cacheService.download(selected.uri);
					}
				}
			}
			break;

		// Cancelling needs the bound cache service; without it nothing happens.
		case 13:
			if (playlist != null && cacheService != null) {
				final AudioItem selected = playlist.getItem(pos);
				if (selected != null) {
					cacheService.cancelDownload(selected.uri);
				}
			}
			break;

		// Both groups play the track at the position, like a tap on the row.
		case 14:
		case 15:
			playTrack(pos);

			getEventName();
			getString(R.string.Audio623132_activity_title);
			break;

		// Pause here and stop below act only when the position is the current track of the
		// playlist the service is playing.
		case 16:
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				startService(new Intent(
						audioService.getPauseAction(), null, this,
						audioService.getClass()));
			}
			break;

		case 17:
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				startService(new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass()));
			}
			break;

		// Restarts from the beginning: the playing track seeks to 0. The cached progress for the
		// position is reset to 0 whenever the cache service is bound, and the list redraws only
		// when one of these happened.
		case 18:
			if (audioService != null && playlist != null) {
				boolean refresh = false;

				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(pos), 0);
					}
					refresh = true;
				} else if (cacheService != null) {
					cacheService.setProgress(playlist.getUri(pos), 0);
					refresh = true;
				}

				if (refresh) {
					// update the caching status
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		// Deletes the cached file through the bound service, or with a DELETE intent when it isn't
		// bound.
		case 19:
			if (playlist != null) {
				final AudioItem selected = playlist.getItem(pos);
				if (selected != null) {
					if (cacheService == null) {
						final Intent clearIntent = new Intent(
								"com.mivorio.dev609878.app582424.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						clearIntent.putExtra(
								"com.mivorio.dev609878.app582424.extra.FROM_URI",
								selected.uri);
						startService(clearIntent);
					} else {
						cacheService.deleteCachedFile(selected.uri);
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		// Every handled group consumes the event, even when its checks did nothing.
		return true;
	}

	@Override
	public void onCreate(final Bundle icicle) {
		super.onCreate(icicle);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio623132_activity_title);

		// Inflates the controls layout into the stub. NO_ID keeps the id that the inflated layout
		// defines, and a null result hides the stub.
		final ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		if (controls != null) {
			controls.setLayoutResource(R.layout.music_controls);
			controls.setInflatedId(View.NO_ID);
			if (controls.inflate() == null) {
				controls.setVisibility(View.GONE);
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
		final ImageButton prevTrackButton = (ImageButton) findViewById(R.id.prev);
		if (prevTrackButton != null) {
			prevTrackButton.setOnClickListener(this);
		}
		final ImageButton nextTrackButton = (ImageButton) findViewById(R.id.next);
		if (nextTrackButton != null) {
			nextTrackButton.setOnClickListener(this);
		}
		final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// setHasFixedSize lets RecyclerView skip measuring itself again when the adapter's
		// contents change.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean showTrackInfo;

		// Restores after recreation. A pending lookup, a non-null trackInfoItem, counts as showing
		// the dialog, which affects the load below.
		if (icicle != null) {
			showTrackInfo = icicle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showTrackInfo;
			lastBadHtml = icicle.getString("LastBad7Html");

			trackInfoItem = (AudioItem) icicle.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				showTrackInfo = true;
			}
			trackInfoTitle = icicle.getString("TrackInfoTitle");
			trackInfoAlbum = icicle.getString("TrackInfoAlbum");
			trackInfoArtist = icicle.getString("TrackInfoArtist");
			trackInfoYear = icicle.getString("TrackInfoYear");
			trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
			trackInfoDescription = icicle.getString("TrackInfoDescription");
			trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);

			statusText = icicle.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = icicle.getBoolean("NeedRefreshAction");
			playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
		} else {
			showTrackInfo = false;
		}

		final Intent intent = getIntent();
		// The auto play extra is read only on a fresh start, so recreating the activity does not
		// start the track again.
		if (intent != null && icicle == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// When the manager is idle, an expandable playlist is loaded from its file, and any other
		// playlist is built at once from the resource arrays. When the manager is busy, its
		// broadcast delivers the playlist. Expandability is computed here only on a fresh start,
		// since recreation restored it, and an expand in progress shows refresh progress.
		if (!Audio623132_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio623132_track_types,
					R.array.Audio623132_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// avoid reloading while the track info dialog is being restored
				loadPlaylist(!showingTrackInfo && !showTrackInfo ? 86400000L : 0L);
			} else {
				final PlaylistExpander expander = new PlaylistExpander(this);
				expander.id = "Audio623132/playlist_582424_609878_623132";
				final PlaylistExpander filled = expander.addTracks(this, R.array.Audio623132_track_files,
						R.array.Audio623132_track_titles,
						R.array.Audio623132_track_descriptions, R.array.Audio623132_track_types);
				filled.expandMode = ExpandMode.AUTOMATIC;
				filled.shuffleMode = getShuffleMode();
				filled.repeatMode = getRepeatMode();
				filled.ownerClassName = getClass().getName();
				playlist = filled.build();
				refreshPlaylistView();
			}
		} else {
			if (icicle == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio623132_track_types, R.array.Audio623132_track_files);
			}
			if (Audio623132_PlaylistManager.isExpanding(this)) {
				stopRefresh();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			initialRotation = display.getRotation();
		}

		// -1 asks for the theme's colors, since no text color has been supplied yet.
		applyThemeColors(-1);
	}

	/**
	 * Managed dialogs are built here once and reused by showDialog until removeDialog drops them;
	 * onPrepareDialog refills them on each show.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;

		switch (id) {
		case TRACK_INFO_DIALOG:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			// The OK button and the cancel listener both clear showingTrackInfo, so a closed
			// dialog isn't reopened after recreation.
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(final DialogInterface dialog,
								final int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(final DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;

		case PLEASE_WAIT_DIALOG: {
			final ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;

			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// Cancelling stops the lookup and removes the dialog, so the next show builds a fresh
			// one; with no task running, a cancel changes nothing.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(final DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						trackInfoItem = null;
						removeDialog(PLEASE_WAIT_DIALOG);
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
	 * The share action stays on the bar when enabled. The refresh item stays only when
	 * needRefreshAction is set, and a stopRefresh deferred before the menu existed is repeated
	 * now.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			final MenuItem shareItem = menu.findItem(R.id.share);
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

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				stopRefresh();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * audioService is cleared so that late callbacks find no service.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// This item always answers with the no_current_track toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.refresh:
			// Saves the scroll position first, so refreshPlaylistView can return to it after the
			// expand.
			saveListState();
			expandPlaylist();

			getEventName();
			getString(R.string.Audio623132_activity_title);
			handled = true;
			break;

		// The repeat items count as handled only when a playlist exists; without one they go on to
		// the base class.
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

		// Share prefers the service's now-playing text plus the URI for URL items, whichever
		// playlist the service plays. Next it uses this playlist's current track through
		// formatTrackTitle, and last the MenuActionHandler title.
		case R.id.share: {
			String text = "";
			if (audioService != null && audioService.isPrepared()) {
				final String title = audioService.getNowPlayingText();
				if (title != null
						&& title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}
				final AudioItem current = audioService.getCurrentItem();
				if (current != null && current.isUrl()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += current.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = formatTrackTitle(playlist.getCurrentItem());
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to, MenuActionHandler.getTitle(this, playingIndex));
			}
			final Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			handled = true;
			break;
		}

		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;

		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService
						.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;

		default:
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll position and the current track state each time the screen leaves the
	 * foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	/**
	 * Runs before every show of a managed dialog, so the info dialog is refilled from the
	 * trackInfo fields and the wait dialog starts a new lookup each time it opens.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		// Each optional section (artist, album, year, shoutcast, description) shows its heading,
		// line and text only when its value is non-empty; otherwise all three are gone. A missing
		// title falls back to track_has_no_title.
		case TRACK_INFO_DIALOG:
			if (showingTrackInfo && trackInfoView != null) {
				final TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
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

				final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				final View albumLineView = trackInfoView.findViewById(R.id.album_line);
				final TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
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

				final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				final View yearLineView = trackInfoView.findViewById(R.id.year_line);
				final TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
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

				final View shoutcastHeadingView = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastTextView = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView
						.setText(trackInfoShoutcast);
						shoutcastTextView
						.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView
						.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView
						.setVisibility(View.GONE);
					}
				}

				final View descriptionHeadingView = trackInfoView
						.findViewById(R.id.description_heading);
				final View descriptionLineView = trackInfoView
						.findViewById(R.id.description_line);
				final TextView descriptionTextView = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView
						.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView
						.setText(trackInfoDescription);
						descriptionTextView
						.setVisibility(View.VISIBLE);
						// The saved offset is applied in a posted runnable, after the new text has
						// been laid out.
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView
									.scrollTo(
											0,
											trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView
						.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView
						.setVisibility(View.GONE);
					}
				}
			}
			break;

		// Starts the lookup for trackInfoItem. A live stream is queried for shoutcast data unless
		// it is the last stream that returned none, in which case empty info is shown at once. Any
		// other item is read for tags: assets through a file descriptor, everything else by URI.
		case PLEASE_WAIT_DIALOG: {
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isDifferentFromLastBadHtml(item.uri)) {
						trackInfoItem = item;
						final ShoutcastInfoTask task = new ShoutcastInfoTask(new ShoutcastInfoTask.LoadListener() {
							// A failed query is handled in onLoaded, which follows with the empty info.
							@Override
							public void onError(final String text, final int errorCode) {
							}

							@Override
							public void onLoaded(final ShoutcastInfo info) {
								// Uses the same reference comparison with ShoutcastInfo.empty() as
								// setTrackInfo.
								if (info == null || info == ShoutcastInfo.empty()) {
									// remember the stream so it is not queried again
									lastBadHtml = item.uri;
								}
								showTrackInfo(item, info);
							}
						});
						infoTask = task;
						task.execute(new String[] { item.uri });
						break;
					}
					showTrackInfo(item, ShoutcastInfo.empty());
					break;
				}

				trackInfoItem = item;
				// The tag callbacks clear the pending lookup and apply the result on the handler's
				// thread; a missing tag title falls back to the item's title.
				final TrackInfoListener listener = new TrackInfoListener() {
					// A file that could not be read gives no tags.
					@Override
					public void onTrackInfo(final TrackInfo info) {
						onTrackInfo(info != null ? info.title : null, info != null ? info.artist : null,
								info != null ? info.album : null, info != null ? info.year : null);
					}

					public void onTrackInfo(final String title, final String artist,
							final String album, final String year) {
						infoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(PLEASE_WAIT_DIALOG);
									trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
									trackInfoArtist = artist;
									trackInfoAlbum = album;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(TRACK_INFO_DIALOG);
								}
							});
						}
					}
				};
				if (item.isAsset()) {
					final AssetInfoTask task = new AssetInfoTask(listener);
					infoTask = task;
					try {
						final String filename = item.uri;
						final String folder = playlist != null ? playlist.folder : null;
						// Joins the playlist folder and the item URI: folder "music" and "a.mp3"
						// give "music/a.mp3", and a null or empty folder leaves the URI as it is.
						final String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
					} catch (final IOException e) {
						e.printStackTrace();
						infoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(PLEASE_WAIT_DIALOG);
									trackInfoTitle = item.title;
									trackInfoArtist = "";
									trackInfoAlbum = "";
									trackInfoYear = "";
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(TRACK_INFO_DIALOG);
								}
							});
						}
					}
					break;
				}
				final StreamInfoTask task = new StreamInfoTask(listener);
				infoTask = task;
				task.execute(new String[] { item.uri });
				break;
			}
			// With no pending item, the wait dialog removes itself and a toast says so.
			if (handler != null) {
				handler.post(new Audio623132TrackInfoErrorRunnable(this));
			}
			break;
		}

		default:
			break;
		}
	}

	/**
	 * Checks the submenu entries that match the current modes; an unlisted repeat mode checks the
	 * off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			final SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				final MenuItem checked = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checked != null) {
					checked.setChecked(true);
				}
			}
		}
		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			final SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				final RepeatMode repeatMode = getRepeatMode();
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
				final MenuItem checked = subMenu.findItem(checkedId);
				if (checked != null) {
					checked.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the type from setSoundWithStoragePermission, and 3 maps to
	 * TYPE_ALARM. grantResults is empty when the request was interrupted. The
	 * pending fields are cleared whatever the result.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
			final int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			// Only codes 1 to 3 belong to this screen, and any other code goes to the base class.
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Runs when the screen comes back after being stopped. For an expandable playlist, the
	 * manager's stored status decides the next step: EXPANDED runs the expand again, SAVED reloads
	 * the file with the one-day limit, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.reset();
			final PlaylistStatus status = Audio623132_PlaylistManager.readStatus(this);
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
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog's current scroll offset is read here so it survives, and each key matches the one
	 * onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView
					.findViewById(R.id.scrollview);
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

		outState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBinding prevents a second bind while one is pending; the bind carries the START
		// action with player type 0.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			final Intent audio = new Intent(
					"com.mivorio.dev609878.app582424.audio.action.START",
					null, this, AudioService.class);
			audio.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
			bindService(audio, serviceConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

		// LocalBroadcastManager delivers only broadcasts sent inside this process, so each
		// receiver hears only in-app components.
		if (audioServiceReceiver == null) {
			final IntentFilter audioServiceFilter = new IntentFilter(
					ACTION_STATE_CHANGED);
			audioServiceFilter
			.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
			audioServiceFilter
			.addAction(ACTION_POSITION_CHANGED);
			audioServiceFilter.addAction(ACTION_TRACK_CHANGED);
			audioServiceFilter.addAction(ACTION_ERROR);
			audioServiceFilter
			.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver,
						audioServiceFilter);
			}
		}
		if (ringtoneReceiver == null) {
			final IntentFilter ringtoneFilter = new IntentFilter(ACTION_RINGTONE_SET);
			ringtoneFilter.addAction("com.mivorio.dev609878.app582424.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistReceiver == null) {
			final IntentFilter playlistFilter = new IntentFilter(
					ACTION_PLAYLIST_LOADED);
			playlistFilter.addAction(ACTION_PLAYLIST_NOT_LOADED);
			playlistFilter.addAction(ACTION_PLAYLIST_SAVED);
			playlistFilter.addAction(ACTION_PLAYLIST_EXPANDED);
			playlistFilter.addAction(ACTION_PLAYLIST_ERROR);
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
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
		// Shows what the current audioService reference holds; onServiceConnected refreshes the
		// view again once the binding answers.
		updatePlaybackView();
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving or expanding it.
		if (playlistExpandable && !Audio623132_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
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

		// Cleared so the next lookups find fresh views; a null titleView also makes
		// updatePlaybackView rewrite the title.
		titleView = null;
		seekBar = null;

		// Collapses any refresh progress and drops a deferred request.
		startRefresh();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if (!ACTION_RINGTONE_SET.equals(action)) {
				"com.mivorio.dev609878.app582424.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if (ACTION_PLAYLIST_LOADED.equals(action)) {
				// Judged against the playlist held before this broadcast: false without a service
				// or when the service plays a different playlist, and true when the service holds
				// this playlist or none.
				boolean needServiceReset = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					needServiceReset = false;
				}

				// make sure we have the expected repeat and shuffle modes
				final RepeatMode repeatMode = getRepeatMode();
				final ShuffleMode shuffleMode = getShuffleMode();

				// The stored modes are applied to the manager's playlist, which is then merged
				// into the service, shown and saved back.
				final Playlist alternate = Audio623132_PlaylistManager.getCurrentPlaylist();

				if (alternate != null) {
					playlist = alternate;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					loadIntoService(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					savePlaylist();

					// When the service held this playlist or none, it also gets the new object
					// directly, with start position 0.
					if (needServiceReset) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlaybackView();

					// if paused, blink the current time
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == PlaybackState.Paused) {
						startBlinking();
					}
				}
				return;
			}
			// No saved file could be loaded, so the playlist is expanded from the resource arrays
			// instead.
			if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
				expandPlaylist();
				return;
			}
			// Same adoption as for LOADED, without saving or refreshing playback; refresh progress
			// ends in every case, even when the manager has no playlist.
			if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
				boolean needServiceReset = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					needServiceReset = false;
				}

				// make sure we have the expected repeat and shuffle modes
				final RepeatMode repeatMode = getRepeatMode();
				final ShuffleMode shuffleMode = getShuffleMode();

				final Playlist alternate = Audio623132_PlaylistManager.getCurrentPlaylist();

				if (alternate != null) {
					playlist = alternate;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					loadIntoService(playlist);
					refreshPlaylistView();
					updateModeIndicators();

					if (needServiceReset) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				startRefresh();
				return;
			}
			// Only an ERROR with status ERROR_EXPANDING ends refresh progress; SAVED and other
			// statuses are ignored, and valueOf throws for an unknown status name.
			if (!ACTION_PLAYLIST_SAVED.equals(action) && ACTION_PLAYLIST_ERROR.equals(action)) {
				final String statusName = intent.getStringExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						startRefresh();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Any cache broadcast restarts the sync pass, so the list reflects the latest cache state.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio623132.this;
			cacheSyncTask.execute();
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			// Broadcasts that arrive while the service plays another playlist are dropped.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if (ACTION_STATE_CHANGED.equals(action)) {
				final String stateName = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.STATE");
				intent.getIntExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);

				switch (PlaybackState.valueOf(stateName)) {
				// Preparing already shows the pause button and a zero position before any audio
				// starts.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					showBlinkingTime();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				// Stopped clears the title unless it is the no_track placeholder.
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					showBlinkingTime();
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				// Playing refreshes the whole view, which also restarts the progress loop.
				case Playing:
					updatePlaybackView();
					updatePlayPauseButtons(true);
					showBlinkingTime();
					break;

				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;

				default:
					break;
				}

				// Every state change redraws the list.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if (ACTION_POSITION_CHANGED.equals(action)) {
				if (seekBar != null) {
					final int position = intent.getIntExtra(
							"com.mivorio.dev609878.app582424.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				return;
			}
			// Empty text shows the placeholder, and text that arrives while stopped blanks a real
			// title instead of replacing it.
			if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				String title = intent
						.getStringExtra("com.mivorio.dev609878.app582424.extra.NOW_PLAYING_TEXT");
				if (title != null && title.length() != 0) {
					if (audioService != null && audioService.getState() == PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				} else {
					title = getString(R.string.no_track);
				}
				setTrackTitle(title);
				return;
			}
			// An error replaces the title with the message; TRACK_CHANGED changes nothing here.
			if (!ACTION_TRACK_CHANGED.equals(action) && ACTION_ERROR.equals(action)) {
				final String errorMessage = intent
						.getStringExtra("com.mivorio.dev609878.app582424.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Runs off the UI thread and matches each playlist item's cache entry with the file on disk
	 * and with the service's playback, returning whether any entry changed. activity must be set
	 * before execute, since every read goes through it.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio623132 activity;

		@Override
		protected final Boolean doInBackground(final Void... params) {
			boolean changed = false;

			Playlist playlist = activity.playlist;
			if (playlist != null && activity.cacheService != null) {
				final boolean cacheEnabled = CachePolicy.isCacheEnabled();
				final boolean downloadEnabled = CachePolicy.isDownloadAllowed();
				if (activity.audioService != null) {
					final boolean isCurrentPlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());
					final AudioItem currentTrack = isCurrentPlaylist ? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					final int size = playlist.size();
					changed = false;
					// isCancelled is checked for each item, so a newer pass can stop this one
					// early.
					for (int i = 0; i < size && !isCancelled(); i++) {
						final AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}
						final String uri = item.uri;
						final boolean itemIsCurrentTrack = item.isSameAs(currentTrack);

						if (activity.cacheService.containsItem(uri)) {
							final CacheItem cacheItem = activity.cacheService.getItem(uri);
							// A marked entry is unmarked when caching is off or its file is
							// missing. An unmarked DOWNLOADED entry is marked if its file exists,
							// and otherwise reset to NONE. Example: marked, caching on, file
							// deleted gives setMarked false and changed true.
							if (cacheItem.marked) {
								if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
									activity.cacheService.setMarked(uri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheState.DOWNLOADED) {
								if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
									activity.cacheService.setMarked(uri, true);
								} else {
									activity.cacheService.setStatus(uri, CacheState.NONE);
								}
								changed = true;
							}

							final CacheState state = cacheItem.state;

							// Queued entries start downloading when downloads are allowed, and a
							// PLAYING or STREAMING entry that isn't the current track becomes
							// STOPPED.
							if (downloadEnabled && state == CacheState.QUEUED) {
								if (item.isUrl() && !item.type.isLiveStream()) {
									activity.cacheService.download(item.uri);
								}
							} else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
									&& (!isCurrentPlaylist || !itemIsCurrentTrack)) {
								activity.cacheService.setStatus(uri, CacheState.STOPPED);
								changed = true;
							}
						}

						// The current track's entry follows the service: STREAMING or PLAYING
						// while playing, PAUSED while paused, and untouched otherwise.
						if (isCurrentPlaylist && itemIsCurrentTrack) {
							final CacheState stateToUpdate;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									stateToUpdate = CacheState.STREAMING;
								} else {
									stateToUpdate = CacheState.PLAYING;
								}
							} else {
								if (!activity.audioService.isPaused()) {
									continue;
								}
								stateToUpdate = CacheState.PAUSED;
							}
							activity.cacheService.setStatus(uri, stateToUpdate);
							changed = true;
						}
					}
				} else {
					// Without a service, only the mark and DOWNLOADED checks run.
					final int size = playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						final AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}

						final String uri = item.uri;

						if (activity.cacheService.containsItem(uri)) {
							final CacheItem cacheItem = activity.cacheService.getItem(uri);
							if (cacheItem.marked) {
								if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
									continue;
								}
								activity.cacheService.setMarked(uri, false);
							} else {
								if (cacheItem.state != CacheState.DOWNLOADED) {
									continue;
								}
								if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
									activity.cacheService.setMarked(uri, true);
								} else {
									activity.cacheService.setStatus(uri, CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Boolean result) {
			// Runs on the UI thread: a pass that changed something redraws the list, unless it was
			// cancelled or the list is gone.
			if (!isCancelled() && result && activity.recyclerView != null) {
				// update the caching status
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
