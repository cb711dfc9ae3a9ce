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
import android.graphics.drawable.Drawable;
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

import com.mivorio.dev609878.app582424.Playlist.AdvanceReason;
import com.mivorio.dev609878.app582424.Playlist.ExpandMode;
import com.mivorio.dev609878.app582424.Playlist.PlaylistExpander;
import com.mivorio.dev609878.app582424.Playlist.RepeatMode;
import com.mivorio.dev609878.app582424.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for every control button and as the adapter's context-menu and
 * track-selection callback, so row taps, context menus and button presses all land in methods of
 * this class.
 */
public class Audio623165 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ContextMenuListener,
		PlaylistAdapter.PlaylistAdapterCallback {
	/**
	 * Set in onServiceConnected from the binder and cleared only in onDestroy, so it can still be
	 * non-null after onStop has unbound. Binding is asynchronous, which is why nearly every use is
	 * guarded by a null check.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Each receiver field is null while its receiver is unregistered; onStart registers only the
	 * null ones and onStop unregisters and nulls them, so no receiver is registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True from the cache connection's onServiceConnected until onStop or a disconnect; onStart
	 * binds the cache service only while it is false.
	 */
	private boolean cacheBound;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * The list this activity shows. It is replaced when the manager broadcasts a loaded or
	 * expanded list, and replaced by the service's own object in onServiceConnected when
	 * isSamePlaylist says they match, so that both sides then share one current index.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	private boolean retainingInstance;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Passed to MenuActionHandler.getTitle to build fallback share text when no title could be
	 * taken from the service or the playlist.
	 */
	int playingIndex = -1;
	private CacheSyncTask cacheTask;

	private static boolean firstLaunch = true;
	/**
	 * The ringtone request waiting for a permission: the type is 1, 2 or 3 (ringtone,
	 * notification, alarm) and the item id is the list position; -1 in both means nothing is
	 * pending. They survive the rationale dialog and the system settings screen, and are reset
	 * after every outcome.
	 */
	private int pendingRingtoneType = -1;
	private int pendingItemId = -1;

	private static AdGate adGate = new AdGate();
	private int controlsBackgroundColor;
	private int primaryTint = 0xdfffffff;
	private int secondaryTint = 0xdfffffff;
	/**
	 * refreshActionPending keeps the refresh menu item, which only expandable playlists get;
	 * progressWhenReady records a spinner request made before the options menu existed, so
	 * onCreateOptionsMenu can start it later. Both are saved in the instance state.
	 */
	private boolean refreshActionPending;
	private boolean progressWhenReady;
	private boolean playlistExpandable;
	/**
	 * serviceBound turns true only when the connection arrives; bindRequested turns true as soon
	 * as bindService is called, so a second onStart or playTrack while the first bind is still
	 * pending does not bind again. onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * The last text passed to setTrackTitle, kept even when the title view is missing and saved
	 * across recreation. Several branches compare it with the no_track string to decide whether a
	 * title may be overwritten or cleared.
	 */
	private String statusText;
	/**
	 * Set false in onCreate; when true, refreshList or onServiceConnected starts track 0 and then
	 * clears it.
	 */
	private boolean needsPlaylistRefresh;
	/**
	 * Track info dialog state; these fields are written into and restored from the instance
	 * bundle, so an open dialog reappears with the same text and scroll position after recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * The item whose info lookup is in progress; onPrepareDialog for the progress dialog reads it,
	 * and it is saved in the bundle so an interrupted lookup restarts after recreation.
	 */
	AudioItem pendingItem;
	/**
	 * The running lookup task; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Written from the lookup callbacks and read by isNewHtmlError; it holds one URL only, the
	 * latest one whose stream lookup gave no metadata.
	 */
	volatile String lastBadUrl;
	private Toast toast = null;

	private PlayerType streamType = PlayerType.STREAM;

	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareInActionBar = true;
	private int displayRotation = -1;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is consumed
	 * once, by refreshList or by onServiceConnected, whichever first has both a playlist and a
	 * service.
	 */
	private int autoPlayTrack = -1;

	private boolean titleVisible = false;
	/**
	 * Runs while playback of this playlist is paused: each tick applies the current flag to the
	 * elapsed-time view and then flips it, so the time alternates between shown and hidden.
	 * showCurrentTime stops it and forces the view visible.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleVisible
						? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

	private final Handler handler = new Handler();
	/**
	 * Polls the service once a second while it plays. It reposts itself only while isPlaying is
	 * true, so the chain ends by itself on pause or stop and is restarted by updateServiceState.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int progress = audioService.getCurrentPosition();
				// -1 means the service has no position; the text then falls back to 0:00.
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
	};

	@Override
	protected String getActivityType() {
		return "Audio";
	}

	@Override
	protected String getActivityTitle() {
		return getString(R.string.Audio623165_activity_title);
	}

	@Override
	protected boolean shouldShowAds() {
		// adGate is static, so one gate is shared by every instance of this activity; it is asked
		// with the key "none".
		return adGate.isAllowed(this, "none");
	}

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void applyColors(int primaryColor, int secondaryColor) {
		// -1 means no primary color was supplied, and the controls keep their layout background.
		if (primaryColor != -1) {
			controlsBackgroundColor = primaryColor;
			// Find the music controls layout
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(
						controlsBackgroundColor);
			}
		}
		// The secondary color becomes the tint of the control icons; -1 makes applyThemeColors
		// derive it from the toolbar theme.
		applyThemeColors(secondaryColor);
	}

	@Override
	public void refreshAds() {
		super.refreshAds();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
	}

	/**
	 * The spinner is the refresh item's expanded action view. When the menu has not been created
	 * yet, only the request is recorded, and onCreateOptionsMenu replays it.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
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
	 * Brings the seek bar, time texts, title and play/pause buttons in line with the service. The
	 * seek bar is looked up again on every call because onStop drops it. Controls are live only
	 * while the service holds this playlist; otherwise everything is reset to zero and the
	 * no_track title.
	 */
	private void updateServiceState() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The service's title is used only when no title is shown yet or the title is
					// still the no_track placeholder, so text set by a broadcast is not
					// overwritten.
					if (trackTitleView == null
							|| statusText == null
							|| statusText.equals(
							getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					String text = "0:00";
					int progress = audioService.getCurrentPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						text = TimeFormatter.format(progress);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTimeText(text);
					text = "0:00";
					int max = audioService.getDuration();
					if (max != -1) {
						text = TimeFormatter.format(max);
					}
					setTotalTimeText(text);
					// Restarts the once-a-second progress polling after the bar has been filled.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is attached again on each call. A drag seeks the service only while
				// it plays this playlist; otherwise only the elapsed-time text follows the thumb.
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
								if (fromUser && audioService != null) {
									if (isPlayingThisPlaylist()) {
										audioService.seekTo(progress);
									}
									setCurrentTimeText(
											TimeFormatter.format(progress));
								}
							}

							@Override
							public void onStartTrackingTouch(
									SeekBar seekBar) {
							}

							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
							}
						});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				showCurrentTime();

				// recyclerView is set in onCreate, before any call from onStart reaches this
				// point.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * With -1 the primary tint is the contrast color of the toolbar theme's color; if that theme
	 * cannot be resolved, the previous tint (the initial value at first) stays. The secondary tint
	 * blends the theme color with the primary one and is used for the shuffle and repeat
	 * indicators in their off state.
	 */
	private void applyThemeColors(int primary) {
		if (primary == -1) {
			int themeId =
					ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				int themeColor =
						ThemeUtils.getThemeColor(this, themeId);
				primaryTint =
						ThemeUtils.getContrastColor(themeColor);
			}
		} else {
			primaryTint = primary;
		}
		secondaryTint = primaryTint;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			int themeColor = ThemeUtils.getThemeColor(this, themeId);
			secondaryTint = ThemeUtils.blendColors(themeColor,
					primaryTint);
		}
		// Play, pause, previous, next and both time texts get the primary tint; only the two mode
		// indicators get the secondary one.
		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryTint);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(primaryTint);
		}
		ImageView prevImage = (ImageView) findViewById(R.id.prev);
		if (prevImage != null) {
			prevImage.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImage = (ImageView) findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			shuffleImage.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			repeatImage.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(primaryTint);
		}
	}

	/**
	 * The list is handed over through the manager's static slot before the service is started,
	 * since the SAVE intent carries only the file name. The manager answers with a PLAYLIST_SAVED
	 * broadcast.
	 */
	private void savePlaylist() {
		Intent serviceIntent = new Intent(
				"com.mivorio.dev609878.app582424.Audio623165.PlaylistManager.action.SAVE", null,
				this, Audio623165_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME",
				"Audio623165_playlist.json");
		Audio623165_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	private void showCurrentTime() {
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds share text from the item's tags. Title "Song", album "Best", artist empty, year
	 * "1999" gives "Song (Best, 1999)"; a URL item then gets a space and its URI appended. With no
	 * title the URI alone is used, and with neither the listening_to text wraps an empty string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String trackInfo = "";
		if (item != null) {
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				trackInfo = trackTitle;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum =
						album != null && album.length() > 0;
				boolean hasArtist =
						artist != null && artist.length() > 0;
				boolean hasYear =
						year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					trackInfo += " (";
					if (hasAlbum) {
						trackInfo += album;
						if (hasArtist) {
							trackInfo += ", " + artist;
						}
						if (hasYear) {
							trackInfo += ", " + year;
						}
					} else if (hasArtist) {
						trackInfo += artist;
						if (hasYear) {
							trackInfo += ", " + year;
						}
					} else if (hasYear) {
						trackInfo += year;
					}
					trackInfo += ")";
				}
				if (item.isUrl()) {
					if (trackInfo.length() > 0) {
						trackInfo += " ";
					}
					trackInfo += item.uri;
				}
			} else {
				String streamUrl = item.uri;
				if (streamUrl != null && streamUrl.length() > 0) {
					trackInfo = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackInfo);
	}

	/**
	 * maxAge is in milliseconds and goes to the manager with the file name; the manager replies
	 * with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand the list
	 * instead.
	 */
	private void loadPlaylist(long maxAge) {
		Intent serviceIntent = new Intent(
				"com.mivorio.dev609878.app582424.Audio623165.PlaylistManager.action.LOAD", null,
				this, Audio623165_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME",
				"Audio623165_playlist.json");
		serviceIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(serviceIntent);
	}

	/**
	 * Builds a list shell with this activity's id, the current modes and its owner class, places
	 * it in the manager's static slot, and then starts the manager with the resource array ids to
	 * fill it. The result comes back as PLAYLIST_EXPANDED or as an ERROR broadcast with status
	 * ERROR_EXPANDING, and both stop the spinner started here.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent(
				"com.mivorio.dev609878.app582424.Audio623165.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio623165_PlaylistManager.class);
		PlaylistExpander expander = new PlaylistExpander(this);
		expander.id = "Audio623165/playlist_582424_609878_623165";
		expander.expandMode = ExpandMode.AUTOMATIC;
		expander.shuffleMode = currentShuffleMode();
		expander.repeatMode = currentRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio623165_PlaylistManager.setCurrentPlaylist(expander.build());
		serviceIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio623165_track_files);
		serviceIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio623165_track_titles);
		serviceIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio623165_track_descriptions);
		serviceIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio623165_track_types);
		serviceIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME",
				"Audio623165_playlist.json");
		// With this extra the manager saves the expanded list itself, which is why the EXPANDED
		// branch of the receiver does not call savePlaylist.
		serviceIntent.putExtra(
				"com.mivorio.dev609878.app582424.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(serviceIntent);
		startRefreshSpinner();
	}

	/**
	 * Creates the adapter on first use and otherwise only swaps its playlist, then scrolls back to
	 * the saved row. Auto-play is tried only when both the playlist and the service exist; if
	 * either is missing the method returns early and autoPlayTrack stays set for
	 * onServiceConnected.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(
						new PlaylistAdapter(
								this, this, this, playlist,
								R.layout.audio_list_row_audio623165));
			} else {
				PlaylistAdapter adapter =
						(PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			restoreListIndex();
			if (playlist == null || audioService == null) {
				return;
			} else if (autoPlayTrack >= 0) {
				boolean isMainPlaylist =
						playlist.isSamePlaylist(
								audioService.getPlaylist());
				// Starting a track is allowed only when the service is stopped, or paused on a
				// different playlist, so a paused track of this playlist is never restarted from
				// here.
				if (audioService.isStopped()
						|| (audioService.isPaused()
						&& !isMainPlaylist)) {
					playTrack(autoPlayTrack);
				}
				// The auto-play index is consumed even when the service state blocked playback, so
				// it is never tried twice.
				autoPlayTrack = -1;
			} else if (needsPlaylistRefresh) {
				boolean isMainPlaylist =
						playlist.isSamePlaylist(
								audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused()
						&& !isMainPlaylist)) {
					playTrack(0);
				}
			} else {
				return;
			}
			// Reached after either auto-play branch; the final else returns first, so this flag is
			// cleared only when one of them ran.
			needsPlaylistRefresh = false;
		}
	}

	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev609878.app582424.AudioActivity",
				MODE_PRIVATE);
	}

	/**
	 * Returns the stored mode, or OFF when nothing is stored yet. Enum.valueOf throws
	 * IllegalArgumentException if the stored text names no RepeatMode constant.
	 */
	private RepeatMode savedRepeatMode() {
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			return RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE",
							RepeatMode.OFF.name()));
		} else {
			return null;
		}
	}

	/**
	 * The playlist and service fallbacks are used only when the preferences object is null;
	 * otherwise the stored or default mode wins.
	 */
	private RepeatMode currentRepeatMode() {
		RepeatMode mode = savedRepeatMode();
		if (mode != null) {
			return mode;
		}
		if (playlist != null) {
			mode = playlist.repeatMode;
		} else if (audioService != null) {
			mode = audioService.getRepeatMode();
		} else {
			mode = RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Same scheme as savedRepeatMode under the PLAYLIST_MODE key, with SEQUENTIAL as the default.
	 */
	private ShuffleMode savedShuffleMode() {
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			return ShuffleMode.valueOf(
					prefs.getString("PLAYLIST_MODE",
							ShuffleMode.SEQUENTIAL.name()));
		} else {
			return null;
		}
	}

	private ShuffleMode currentShuffleMode() {
		ShuffleMode mode = savedShuffleMode();
		if (mode != null) {
			return mode;
		}
		if (playlist != null) {
			mode = playlist.shuffleMode;
		} else if (audioService != null) {
			mode = audioService.getShuffleMode();
		} else {
			mode = ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private void restoreListIndex() {
		// The list position lives in this activity's own preferences file, while the modes live in
		// the named file read by getAudioPreferences.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Falls back to the top row when no index was stored.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row so restoreListIndex can scroll back to it, plus the
	 * player state name and current track when a playlist exists. commit writes synchronously, so
	 * the values are on disk before onPause returns.
	 */
	private void saveListState() {
		int listIndex = 0;
		if (layoutManager != null) {
			listIndex =
					layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION means no row is fully visible, so the position is saved as the top of the
			// list.
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs =
					getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", listIndex);
					if (playlist != null) {
						edit.putString("playerState",
								playlist.playerState.name());
						edit.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * Called from the lookup callbacks with either real metadata or ShoutcastInfo.empty(). The
	 * work is posted to the handler, so it runs after the current callback returns on the thread
	 * that created the activity.
	 */
	void showTrackInfoDialog(final AudioItem item,
									 final ShoutcastInfo metadata) {
		metadataTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Closes the progress dialog; removeDialog also drops it, so the next request
					// builds a fresh one.
					removeDialog(3);
					String trackStats = "";
					// ShoutcastInfo.empty() is compared by reference, so only that exact shared
					// instance counts as no metadata.
					if (metadata != null
							&& metadata != ShoutcastInfo.empty()) {
						String newLine =
								System.getProperty(
										"line.separator");
						// A title from the stream is placed under the item's own title after a
						// blank line, e.g. "Radio One", empty line, "Current Song".
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newLine +
									newLine
									+ metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// Any non-zero status counts as online. The five stats lines are joined
						// with the platform line separator.
						String status = getString(
								metadata.status != 0
										? R.string.metadata_status_online
										: R.string.metadata_status_offline);
						trackStats = status + newLine +
								getString(R.string.metadata_current_listeners,
										metadata.currentListeners, metadata.uniqueListeners) +
								newLine +
								getString(R.string.metadata_peak_listeners,
										metadata.peakListeners) +
								newLine +
								getString(R.string.metadata_max_listeners,
										metadata.maxListeners) +
								newLine +
								getString(R.string.metadata_bitrate,
										metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = trackStats;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					// The flag is set before showDialog so that onPrepareDialog fills the views;
					// artist, album and year are blanked, which hides their rows for a stream.
					showingTrackInfo = true;
					showDialog(2);
					isNewHtmlError(item.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE keeps the current icon and gets the full tint; SEQUENTIAL and any other mode reset
	 * the plain shuffle icon and use the dimmer secondary tint.
	 */
	private void updateShuffleIndicator(ShuffleMode mode) {
		ImageButton shuffleIndicator =
				(ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int tint;
			switch (mode) {
			case SHUFFLE:
				tint = primaryTint;
				break;

			case SEQUENTIAL:
				Drawable shuffleIcon = getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp);
				shuffleIndicator.setImageDrawable(shuffleIcon);
				tint = secondaryTint;
				break;

			default:
				shuffleIcon = getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp);
				shuffleIndicator.setImageDrawable(shuffleIcon);
				shuffleIndicator.setColorFilter(secondaryTint,
						PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Shuffles the local list at once when shuffle is switched on, then applies the mode to the
	 * service's list too. The mode is stored in preferences, so currentShuffleMode returns it from
	 * then on.
	 */
	private void setShuffleMode(ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				boolean needShuffle;
				if (playlist != null) {
					// A service list whose order already matches the local one is left alone, so
					// the two lists keep a single order; with no local list the service list is
					// always shuffled.
					needShuffle = !serviceList.hasSameOrder(playlist);
				} else {
					needShuffle = true;
				}
				if (needShuffle) {
					serviceList.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		// Save the shuffle mode in shared preferences so we can
		// remember to restore it
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the secondary tint, ALL_TRACKS the same icon in the
	 * primary tint, and ONE_TRACK the repeat-one icon in the primary tint.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView repeatIndicator =
				(ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int tint;
			Drawable repeatIcon;
			switch (mode) {
			case OFF:
				tint = secondaryTint;
				repeatIcon = getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp);
				repeatIndicator.setImageDrawable(repeatIcon);
				break;

			case ALL_TRACKS:
				tint = primaryTint;
				repeatIcon = getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp);
				repeatIndicator.setImageDrawable(repeatIcon);
				repeatIndicator.setColorFilter(
						ThemeUtils.resolveColor(this,
								R.attr.colorPrimary));
				break;

			case ONE_TRACK:
				tint = primaryTint;
				repeatIcon = getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp);
				repeatIndicator.setImageDrawable(repeatIcon);
				break;

			default:
				repeatIcon = getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp);
				repeatIndicator.setImageDrawable(repeatIcon);
				repeatIndicator.setColorFilter(secondaryTint,
						PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service gets the mode first so playback follows it, then the local list; the stored
	 * value is what currentRepeatMode returns afterwards.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		// Save the repeat mode in shared preferences so we can
		// remember to restore it
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Ends the track-info lookup before its result is shown: the task and pending item are dropped.
	 */
	void prepareTrackInfo() {
		metadataTask = null;
		pendingItem = null;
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
	 * Both buttons share one listener, which tells them apart by the which argument; a back press
	 * or outside tap goes to cancelListener instead.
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
	 * True for a non-null URL that differs from the one remembered as bad, so a stream whose
	 * lookup came back empty is not looked up again until another URL fails.
	 */
	private boolean isNewHtmlError(String url) {
		return url != null && !url.equals(lastBadUrl);
	}

	/**
	 * Pause shows only while the service plays and holds this playlist; in every other case play
	 * shows. The buttons are looked up lazily because the controls come from an inflated stub.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isThisPlaylist =
				isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isThisPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Names used in the failure toasts; a type other than ringtone, notification or alarm throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type) {
		int resId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException(
					"Invalid type: " + String.valueOf(type));
		}
		return getString(resId);
	}

	/**
	 * The type doubles as the permission request code, so onRequestPermissionsResult can map codes
	 * 1, 2 and 3 back to ringtone types. The pending fields are stored first because the grant
	 * arrives in a later callback.
	 */
	private void requestStoragePermissionThenSet(final int type, final int position) {
		pendingRingtoneType = type;
		pendingItemId = position;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale is due, the user confirms in a dialog before the
			// real request; declining or cancelling drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
											Audio623165.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRingtoneType);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRingtoneType = -1;
									pendingItemId = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRingtoneType = -1;
								pendingItemId = -1;
							}
						}
				);
			} else {
				// No rationale is needed, so the permission is requested directly; the answer
				// arrives in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// The request codes 1, 2 and 3 stand for ringtone, notification and alarm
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
			}
			// The permission was already granted, so the action ran at once and nothing stays
			// pending.
			pendingRingtoneType = -1;
			pendingItemId = -1;
		}
	}
	/**
	 * Writing system settings needs a runtime grant only from API level 23 (Marshmallow); earlier
	 * versions always return true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Opens the system screen for this package's write-settings grant with request code 50.
	 * onActivityResult checks the grant again and, if given, continues with the storage permission
	 * step using the stored type and position.
	 */
	private void requestSettingsPermission(final int type, final int position) {
		pendingRingtoneType = type;
		pendingItemId = position;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(
							DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(
									Uri.parse("package:com.mivorio.dev609878.app582424"));
							startActivityForResult(intent, 50);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRingtoneType = -1;
							pendingItemId = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingItemId = -1;
					}
				}
		);
	}

	/**
	 * Checks run in order: storage mounted, playlist present, valid position, then live streams
	 * are refused and a ringtone is refused on devices without telephony. Only then is
	 * SetRingtoneService started with the item, the playlist folder and the type; it reports back
	 * by broadcast.
	 */
	private void setAsRingtone(int position, int type) {
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent serviceIntent = new Intent(this,
								SetRingtoneService.class);
						serviceIntent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.AUDIO_ITEM",
								item);
						serviceIntent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						serviceIntent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.RINGTONE_TYPE",
								type);
						startService(serviceIntent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, so the text is still saved and
	 * compared later.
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

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as a
		// device without it.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState());
	}

	/**
	 * Moves the local list's current index first, so the row shows as selected even when nothing
	 * can play yet. Playback needs an adapter item at the index and a service object; the play
	 * intent carries the index.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		boolean isPlayable = false;
		PlaylistAdapter adapter = (PlaylistAdapter)
				recyclerView.getAdapter();
		AudioItem selectedItem =
				adapter != null ? adapter.getItem(index) : null;
		if (selectedItem != null) {
			isPlayable = true;
		}
		if (isPlayable && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent serviceIntent = new Intent(
					audioService.getPlayAction(), null, this,
					audioService.getClass());
			serviceIntent.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX",
					index);
			startService(serviceIntent);
			// Dropped so the next setTrackTitle looks the title view up again.
			trackTitleView = null;
			// Reached with a service object but no binding, as after onServiceDisconnected or once
			// onStop has unbound; binding with the same intent restores the connection, whose
			// callback refreshes the controls.
			if (!serviceBound) {
				bindRequested = true;
				bindService(
						serviceIntent,
						audioServiceConnection,
						BIND_AUTO_CREATE);
			} else {
				updateServiceState();
			}
		}
	}

	/**
	 * Produces "audio_event".
	 */
	private static String getEventName() {
		return "Audio"
				.toLowerCase() + "_event";
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareInActionBar) {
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
		// The refresh item survives only for expandable playlists; a spinner requested before the
		// menu existed is started now that the item is known.
		if (refreshActionPending) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(menuInflater, menu);
	}

	/**
	 * Returns true for handled items; others, including the shuffle items, which do not set
	 * handled, also reach the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		switch (id) {
		case R.id.goto_current_track:
			Toast.makeText(this,
					R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;
		// The visible row is saved before expanding, so the list can scroll back to it when the
		// new list arrives.
		case R.id.refresh:
			saveListState();
			expandPlaylist();
			handled = true;
			Audio623165.getEventName();
			Audio623165.this.getString(R.string.Audio623165_activity_title);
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
		case R.id.share:
			// Share text priority: the prepared service's now-playing text, unless it is the
			// no_track placeholder, plus the URL of a URL item; else the playlist's current item
			// via buildNowPlayingText; else a title from MenuActionHandler.
			String nowPlayingText = "";
			if (audioService != null
					&& audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0
						&& !title.equals(getString(
						R.string.no_track))) {
					nowPlayingText = getString(
							R.string.listening_to,
							title);
				}
				AudioItem currentItem =
						audioService.getCurrentItem();
				if (currentItem != null && currentItem.isUrl()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += currentItem.uri;
				}
			} else if (playlist != null) {
				int currentTrack = playlist.getCurrentIndex();
				if (currentTrack != -1) {
					AudioItem currentItem =
							playlist.getCurrentItem();
					nowPlayingText =
							buildNowPlayingText(
									currentItem);
				}
			}
			if (nowPlayingText.length() == 0) {
				nowPlayingText = getString(
						R.string.listening_to,
						MenuActionHandler.getTitle(this, playingIndex));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT,
					nowPlayingText);
			startActivity(shareIntent);
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent serviceIntent = new Intent(
						audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(serviceIntent);
			}
			handled = true;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Order matters: the control stub is inflated before buttons are looked up, the list and
	 * layout manager exist before any refreshList, and saved state is read before the playlist
	 * decision, which depends on whether a track-info dialog is being restored.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager =
				LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio623165_activity_title);
		// Inflate the music controls into their stub
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(
					R.layout.music_controls);
			// NO_ID keeps the inflated layout's own id, so R.id.music_controls then names the
			// inflated LinearLayout that applyColors looks up.
			musicControls.setInflatedId(ViewStub.NO_ID);
			View controlsLayout = musicControls.inflate();
			if (controlsLayout == null) {
				musicControls.setVisibility(View.GONE);
			}
		}
		// Add handlers for buttons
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator =
				(ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator =
				(ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean restoredTrackInfo = false;
		if (savedInstanceState != null) {
			restoredTrackInfo =
					savedInstanceState.getBoolean(
							"ShowingTrackInfo");
			showingTrackInfo = restoredTrackInfo;
			lastBadUrl =
					savedInstanceState
							.getString("LastBad7Html");
			pendingItem =
					(AudioItem) savedInstanceState
							.getParcelable(
									"GettingTrackInfo");
			// An interrupted lookup counts as restoring track info, like an open dialog.
			if (pendingItem != null) {
				restoredTrackInfo = true;
			}
			trackInfoTitle =
					savedInstanceState
							.getString("TrackInfoTitle");
			trackInfoAlbum =
					savedInstanceState
							.getString("TrackInfoAlbum");
			trackInfoArtist =
					savedInstanceState
							.getString("TrackInfoArtist");
			trackInfoYear =
					savedInstanceState
							.getString("TrackInfoYear");
			trackInfoShoutcast =
					savedInstanceState
							.getString("TrackInfoShoutcast");
			trackInfoDescription =
					savedInstanceState
							.getString("TrackInfoDescription");
			trackInfoScrollY =
					savedInstanceState
							.getInt("TrackInfoScrollY", 0);
			statusText =
					savedInstanceState
							.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady =
					savedInstanceState
							.getBoolean(
									"StartProgressWhenActionReady");
			refreshActionPending =
					savedInstanceState
							.getBoolean("NeedRefreshAction");
			playlistExpandable =
					savedInstanceState
							.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// The launch intent is read only on a fresh start; after recreation its auto-play index
		// would replay a track already started.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack =
					intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		/*
	  Load the playlist, either from a saved JSON file or
	  directly from the resource arrays.
	 */
		needsPlaylistRefresh = false;
		boolean jsonFileExists =
				Audio623165_PlaylistManager.isLoadingOrExpanding(this);
		// Unless the manager is already loading or expanding it, an expandable playlist is loaded through the manager service
		// and arrives by broadcast. A fixed playlist is built here directly from the resource
		// arrays.
		if (!jsonFileExists) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio623165_track_types,
					R.array.Audio623165_track_files);
			if (playlistExpandable) {
				refreshActionPending = true;
				long maxAge;
				// With a track-info dialog being restored the saved list may be 0 ms old;
				// otherwise a file up to one day old is accepted.
				if (showingTrackInfo || restoredTrackInfo) {
					maxAge = 0;
				} else {
					// 1 × 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
					maxAge = 1 * 24 * 60 * 60 * 1000;
				}
				loadPlaylist(maxAge);
			} else {
				// A fixed playlist is built synchronously with the stored modes and shown at once,
				// with no manager round trip or refresh item.
				PlaylistExpander expander =
						new PlaylistExpander(this);
				expander.id = "Audio623165/playlist_582424_609878_623165";
				PlaylistExpander arrayExpander = expander.addTracks(this,
						R.array.Audio623165_track_files,
						R.array.Audio623165_track_titles,
						R.array.Audio623165_track_descriptions,
						R.array.Audio623165_track_types);
				arrayExpander.expandMode = ExpandMode.AUTOMATIC;
				arrayExpander.shuffleMode = currentShuffleMode();
				arrayExpander.repeatMode = currentRepeatMode();
				arrayExpander.ownerClassName = getClass().getName();
				playlist = arrayExpander.build();
				refreshList();
			}
		} else {
			// The manager is already busy with this playlist, so nothing is started here; only the
			// flags are recomputed on a fresh start, and the spinner resumes if an expansion is in
			// progress.
			if (savedInstanceState == null) {
				playlistExpandable =
						Playlist.isExpandable(this,
								R.array.Audio623165_track_types,
								R.array.Audio623165_track_files);
				refreshActionPending = playlistExpandable;
			}
			if (Audio623165_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
		Display display = ((WindowManager)
				getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 makes the tints follow the toolbar theme until applyColors supplies a color.
		applyThemeColors(-1);
	}

 /**
  * Dialog 2 shows track info and dialog 3 is the progress dialog of a lookup. Managed dialogs are
  * created once and reused, so every fill-in happens in onPrepareDialog, which runs on each
  * showDialog.
  */
 @Override
 protected Dialog onCreateDialog(int id) {
  Dialog dialog = null;
  switch (id) {
	case 2:
	 LayoutInflater inflater = LayoutInflater.from(this);
	 // Kept so onPrepareDialog, refreshTrackInfoViews and onSaveInstanceState can reach the
	 // dialog's views.
	 trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
	 dialog = new android.support.v7.app.AlertDialog.Builder(this)
			 .setCancelable(true)
			 .setView(trackInfoView)
			 .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			  @Override
			  public void onClick(DialogInterface dialog, int which) {
			   // OK and cancel both clear the flag, so the dialog is not restored after
			   // recreation.
			   showingTrackInfo = false;
			  }
			 })
			 .setOnCancelListener(new DialogInterface.OnCancelListener() {
			  @Override
			  public void onCancel(DialogInterface dialog) {
			   showingTrackInfo = false;
			  }
			 }).create();
	 break;
	case 3:
	 ProgressDialog pdialog = new ProgressDialog(this);
	 dialog = pdialog;
	 pdialog.setMessage(getString(R.string.getting_track_info));
	 pdialog.setIndeterminate(true);
	 pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
		 // Cancelling stops the lookup and removes the dialog, so a later request creates a fresh
		 // one; with no task running, the cancel only dismisses it.
		 if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
			pendingItem = null;
			removeDialog(3);
		 }
		}
	 });
	 break;
	default:
	 dialog = super.onCreateDialog(id);
 }
  return dialog;
 }

	/**
	 * For dialog 2 the five detail sections are filled from the trackInfo fields, each with its
	 * heading and divider hidden when its text is null or empty. For dialog 3 the lookup for
	 * pendingItem starts here, so every show of the progress dialog starts a new lookup.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// A null or empty title shows the track_has_no_title text instead.
					String title = trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle
							: getString(R.string.track_has_no_title);
					titleText.setText(title);
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll is applied after the new text is laid out;
							// before that the scroll view has no height to scroll within.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = pendingItem;
			if (item != null) {
				// Live streams are queried for stream metadata; a URL already known to give none
				// skips the query and opens the dialog with empty metadata.
				if (item.type.isLiveStream()) {
					if (isNewHtmlError(item.uri)) {
						// Get the stream's metadata in the background
						pendingItem = item;
						ShoutcastInfoTask.LoadListener callbacks = new ShoutcastInfoTask.LoadListener() {
							@Override
							public void onLoaded(ShoutcastInfo metadata) {
								// A null result marks the URL as bad and is swapped for the shared
								// empty instance, which showTrackInfoDialog treats as no metadata.
								if (metadata == null) {
									lastBadUrl = item.uri;
									metadata = ShoutcastInfo.empty();
								}
								showTrackInfoDialog(item, metadata);
							}

							@Override
							public void onError(String text, int errorCode) {
								// A failed lookup records the URL as bad too; onLoaded follows
								// with ShoutcastInfo.empty().
								lastBadUrl = item.uri;
							}
						};
						ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(callbacks);
						metadataTask = shoutcastTask;
						shoutcastTask.execute(new String[]{item.uri});
					} else {
						showTrackInfoDialog(item, ShoutcastInfo.empty());
					}
				} else {
					// Files are parsed for their tags: bundled assets through a file descriptor,
					// everything else from its URI.
					pendingItem = item;
					// The tags arrive in onTrackInfo, which shows them in the track info dialog.
					TrackInfoListener parseCallbacks = new Audio623165TrackInfoListener(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(parseCallbacks);
						metadataTask = assetTask;
						try {
							String filename = item.uri;
							String filesFolder = (playlist != null) ? playlist.folder : null;
							String relativePath;
							// The asset path is the playlist folder joined to the item's URI;
							// folder "audio" and URI "a.mp3" give "audio/a.mp3", and with no
							// folder the URI is used alone.
							if (filesFolder == null || "".equals(filesFolder)) {
								relativePath = filename;
							} else {
								relativePath = filesFolder + "/" + filename;
							}
							AssetFileDescriptor assetFd =
									getAssets().openFd(relativePath);
							AssetFileDescriptor[]
									params = {assetFd};
							assetTask.execute(params);
						} catch (IOException e) {
							e.printStackTrace();
							metadataTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfoDialog(item, ShoutcastInfo.empty());
									}
								});
							}
						}
					} else {
						StreamInfoTask htmlTask =
								new StreamInfoTask(parseCallbacks);
						metadataTask = htmlTask;
						htmlTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// Removal, with an error toast, is posted rather than done here, so that it runs
				// after the current show of the dialog completes.
				if (handler != null) {
					handler.post(new Audio623165TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				ShuffleMode mode = currentShuffleMode();
				// Any mode other than SEQUENTIAL checks the shuffle-on item.
				int menuItemId = mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = subMenu.findItem(menuItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			int menuItemId;
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				RepeatMode mode = currentRepeatMode();
				// Any mode other than ALL_TRACKS or ONE_TRACK checks the repeat-off item.
				switch (mode) {
				case ALL_TRACKS:
					menuItemId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					menuItemId = R.id.repeat_mode_single;
					break;
				default:
					menuItemId = R.id.repeat_mode_off;
					break;
				}
				MenuItem item = subMenu.findItem(menuItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Receives the playback service once binding completes, refreshes the controls, reconciles
	 * playlists and runs a pending auto-play.
	 */
	private ServiceConnection audioServiceConnection =
			new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName className,
											   IBinder service) {
					ServiceBinder binder = (ServiceBinder) service;
					audioService = (AudioService) binder.serviceRef.get();
					serviceBound = true;
					updateServiceState();
					// Resuming onto a paused track of this playlist starts the blinking time at
					// once.
					if (audioService != null && isPlayingThisPlaylist()) {
						AudioService.PlaybackState state =
								audioService.getState();
						if (state == AudioService.PlaybackState.Paused) {
							if (titleBlinker != null) {
								titleBlinker.start();
							}
						}
					}
					if (playlist != null && audioService != null) {
						Playlist servicePlaylist =
								audioService.getPlaylist();
						if (servicePlaylist != null
								&& servicePlaylist.size() != 0) {
							// When the service already holds a non-empty list of the same
							// playlist, its object replaces the local one, so the service's
							// current index and order are what the rows show.
							if (playlist.isSamePlaylist(servicePlaylist)) {
								playlist = servicePlaylist;
								audioService.startPosition = 0;
								audioService.setAutoResume(false);
								PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
								if (adapter != null) {
									adapter.setPlaylist(servicePlaylist);
								}
							}
						} else {
							audioService.setPlaylist(playlist);
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
						}
						// The auto-play index wins over a refresh, and either one clears
						// needsPlaylistRefresh.
						if (autoPlayTrack >= 0) {
							playTrack(autoPlayTrack);
							autoPlayTrack = -1;
							needsPlaylistRefresh = false;
						} else if (needsPlaylistRefresh) {
							playTrack(0);
							needsPlaylistRefresh = false;
						}
					}
					updateShuffleIndicator(currentShuffleMode());
					updateRepeatIndicator(currentRepeatMode());
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
					serviceBound = false;
				}
			};

	/**
	 * The cache service switches to the shared cache file first and then merges this activity's
	 * own cache file into it.
	 */
	private ServiceConnection cacheServiceConnection =
			new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName className,
											   IBinder service) {
					ServiceBinder binder = (ServiceBinder) service;
					audioCacheService = (AudioCacheService) binder.serviceRef.get();
					cacheBound = true;
					audioCacheService.switchCache("audio_cache.dat");
					audioCacheService.mergeCache("Audio623165_cache.dat");
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
					cacheBound = false;
					pendingLoader = null;
				}
			};

	private PendingTask pendingLoader;

	/**
	 * Reconciles each playlist item's cache entry with the files on disk and, when a playback
	 * service exists, with what that service is playing. It runs off the main thread and returns a
	 * Boolean telling whether any entry changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute; doInBackground reads the playlist and both services through
		 * it.
		 */
		Audio623165 owner;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected final Object
		doInBackground(Object[] params) {
			Playlist playlistParam =
					owner.playlist;
			boolean changed = false;
			// Nothing is checked without a playlist or a cache service, and the result is then
			// false.
			if (playlistParam != null
					&& owner.audioCacheService != null) {
				boolean cacheEnabled =
						CachePolicy.isCacheEnabled();
				boolean downloadEnabled =
						CachePolicy.isDownloadAllowed();
				if (owner.audioService != null) {
					boolean isThisList =
							playlistParam.isSamePlaylist(owner.audioService.getPlaylist());
					AudioItem currentItem;
					// When the service plays another playlist an empty item stands in, and
					// isThisList keeps it from matching.
					if (isThisList) {
						currentItem = owner.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}
					int count =
							playlistParam.size();
					// The loop checks isCancelled on each pass, so a newer sync started by the
					// cache receiver stops this one between items.
					for (int i = 0; i < count && !this.isCancelled(); ++i) {
						AudioItem item =
								playlistParam.getItem(i);
						if (item != null) {
							String url =
									item.uri;
							boolean isCurrentPosition = item.isSameAs(currentItem);
							if (owner.audioCacheService.containsItem(url)) {
								CacheItem cacheItem =
										owner.audioCacheService.getItem(url);
								// A marked entry stays marked only while caching is enabled and
								// its file exists; otherwise the mark is removed.
								if (cacheItem.marked) {
									boolean fileExists = cacheEnabled &&
											owner.audioCacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0
											&& new File(
											owner.audioCacheService.getFilePath(
													cacheItem.fileName)).exists();
									if (!fileExists) {
										owner.audioCacheService.setMarked(
												url, false);
										changed = true;
									}
								} else if (cacheItem.state
										== CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled &&
											owner.audioCacheService != null &&
											cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(
											owner.audioCacheService.getFilePath(
													cacheItem.fileName)).exists()) {
										owner.audioCacheService.setMarked(
												url, true);
									} else {
										owner.audioCacheService.setStatus(
												url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state =
										cacheItem.state;
								// Queued entries start downloading only when downloads are allowed
								// and the item is downloadable and not a live stream.
								if (downloadEnabled
										&& state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()
											&& !item.type.isLiveStream()) {
										owner.audioCacheService.download(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
												|| state == CacheItem.CacheState.STREAMING)
										&& (!isThisList || !isCurrentPosition)) {
									owner.audioCacheService.setStatus(
											url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The service's current item gets STREAMING, PLAYING or PAUSED from
							// the service state; in any other state its entry is left as it is.
							if (isThisList && isCurrentPosition) {
								CacheItem.CacheState state;
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									} else {
										state = CacheItem.CacheState.PLAYING;
									}
								} else if (owner.audioService.isPaused()) {
									state = CacheItem.CacheState.PAUSED;
								} else {
									continue;
								}
								owner.audioCacheService.setStatus(url, state);
								changed = true;
							}
						}
					}
				} else {
					int count = playlistParam.size();
					for (int i = 0; i < count && !this.isCancelled(); ++i) {
						AudioItem item =
								playlistParam.getItem(i);
						if (item != null) {
							String url =
									item.uri;
							if (owner.audioCacheService.containsItem(url)) {
								CacheItem cacheItem =
										owner.audioCacheService.getItem(url);
								if (cacheItem.marked) {
									boolean fileExists = cacheEnabled &&
											owner.audioCacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0
											&& new File(
											owner.audioCacheService.getFilePath(
													cacheItem.fileName)).exists();
									if (!fileExists) {
										owner.audioCacheService.setMarked(
												url, false);
										changed = true;
									}
								} else if (cacheItem.state
										== CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled &&
											owner.audioCacheService != null &&
											cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(
											owner.audioCacheService.getFilePath(
													cacheItem.fileName)).exists()) {
										owner.audioCacheService.setMarked(
												url, true);
									} else {
										owner.audioCacheService.setStatus(
												url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Rows are redrawn only for a finished sync that changed something.
			if (this.isCancelled() || !changed.booleanValue()) {
				return;
			}
			if (owner.recyclerView != null) {
				RecyclerView.Adapter adapter =
						owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode,
									int resultCode, Intent data) {
		// Request code 50 is the write-settings screen opened by requestSettingsPermission; the
		// grant is checked again because the result code does not carry it.
		if (requestCode == 50) {
			boolean canWriteSettings =
					canWriteSettings();
			if (canWriteSettings) {
				if (pendingRingtoneType != -1
						&& pendingItemId != -1) {
					requestStoragePermissionThenSet(
							pendingRingtoneType,
							pendingItemId);
				}
			} else {
				pendingRingtoneType = -1;
				pendingItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving here, on every pause, means the row position survives both rotation and leaving
		// the app.
		saveListState();
		retainingInstance = false;
	}

	/**
	 * Codes 1, 2 and 3 come from requestStoragePermissionThenSet and map to ringtone, notification
	 * and alarm. A denial does nothing more.
	 */
	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String[] permissions,
			int[] results) {
		switch (requestCode) {
		case 1:
			if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, results);
			break;
		}
		// The pending request is cleared after every result, whatever its code.
		pendingRingtoneType = -1;
		pendingItemId = -1;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Coming back to a stopped activity re-reads an expandable playlist according to the manager's
	 * stored status: EXPANDED expands again and SAVED loads a file up to one day old. The new list
	 * arrives by broadcast, since onStart registers the receivers first.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.onRestart();
			PlaylistStatus playlistStatus =
					Audio623165_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus ==
					PlaylistStatus.SAVED) {
				loadPlaylist(1 * 24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is shown; otherwise
		// the earlier value is not saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshActionPending);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Binding and receiver registration happen here so the activity gets service updates only
	 * while visible. updateServiceState runs last, after the receivers exist, to catch up on
	 * changes made while stopped.
	 */
	@Override
	public void onStart() {
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);
		// bindRequested is set before binding, so a bind started here is not repeated until onStop
		// clears it.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent serviceIntent = new Intent(
					"com.mivorio.dev609878.app582424.audio.action.START",
					null, this, AudioService.class);
			serviceIntent.putExtra(
					"com.mivorio.dev609878.app582424.extra.PLAYER_TYPE",
					0);
			bindService(serviceIntent,
					audioServiceConnection,
					BIND_AUTO_CREATE);
		}
		// The cache connection callback switches and merges the cache files each time the binding
		// is made.
		if (!cacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev609878.app582424.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev609878.app582424.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev609878.app582424.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev609878.app582424.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev609878.app582424.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev609878.app582424.SetRingtoneService.RINGTONE_SET");
			filter.addAction(
					"com.mivorio.dev609878.app582424.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev609878.app582424.Audio623165.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
					"com.mivorio.dev609878.app582424.Audio623165.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
					"com.mivorio.dev609878.app582424.Audio623165.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
					"com.mivorio.dev609878.app582424.Audio623165.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction(
					"com.mivorio.dev609878.app582424.Audio623165.PlaylistManager.broadcast.ERROR");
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
		updateServiceState();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The playlist is saved only for expandable lists and only when the manager is not already
		// saving or expanding one.
		if (playlistExpandable &&
				!Audio623165_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// After unbinding, audioService keeps its reference; serviceBound and bindRequested are
		// reset so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheBound) {
			unbindService(cacheServiceConnection);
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

		// Dropping these views makes the next setTrackTitle and updateServiceState look them up
		// again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	/**
	 * Play, pause and stop go to the service as intents. Previous and next drive the service only
	 * while it holds this playlist; otherwise they move the local current index and redraw the
	 * rows without playing. The indicators toggle shuffle and cycle repeat.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent serviceIntent = new Intent(
							audioService.getPlayAction(), null,
							this, audioService.getClass());
					// Plays from the playlist's current index, or from 0 when there is no
					// playlist.
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					serviceIntent.putExtra(
							"com.mivorio.dev609878.app582424.extra.TRACK_INDEX",
							trackIndex);
					serviceIntent.putExtra(
							"com.mivorio.dev609878.app582424.extra.PLAYER_TYPE",
							0);
					startService(serviceIntent);
					Audio623165.getEventName();
					Audio623165.this.getString(R.string.Audio623165_activity_title);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(
							audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(
							audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent serviceIntent = new Intent(
							audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter =
							recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent serviceIntent = new Intent(
							audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.next(
							AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter =
							recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, and each switch shows a toast.
				ShuffleMode mode = currentShuffleMode();
				if (mode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				RepeatMode mode = currentRepeatMode();
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				switch (mode) {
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
	}

	@Override
	public void onTrackSelected(int position) {
		// Negative positions are ignored.
		if (position >= 0) {
			playTrack(position);
			getEventName();
			this.getString(R.string.Audio623165_activity_title);
		}
	}

	/**
	 * Each entry's group id names the action and its item id carries the row position, so
	 * onContextItemSelected can read both back from the chosen MenuItem. Track info needs an item,
	 * ringtone needs telephony, and the four download entries appear only for downloadable items.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		boolean inRange = playlist != null && playlist.isValidIndex(position);
		if (inRange) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtoneMenu && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationMenu) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmMenu) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareMenu) {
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

	/**
	 * Entries with item id -1 and unknown groups go to the base class; every known group returns
	 * true even when its checks skip the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;
		Intent serviceIntent;
		int position = item.getItemId();
		if (position != -1) {
			handled = true;
			int groupId = item.getGroupId();
			switch (groupId) {
			case 1:
				if (showRingtoneMenu) {
					if (canWriteSettings()) {
						requestStoragePermissionThenSet(1, position);
					} else {
						requestSettingsPermission(1, position);
					}
				}
				break;
			case 2:
				if (showNotificationMenu) {
					if (canWriteSettings()) {
						requestStoragePermissionThenSet(2, position);
					} else {
						requestSettingsPermission(2, position);
					}
				}
				break;
			case 3:
				if (showAlarmMenu) {
					if (canWriteSettings()) {
						requestStoragePermissionThenSet(3, position);
					} else {
						requestSettingsPermission(3, position);
					}
				}
				break;
			case 4:
				if (showShareMenu) {
					serviceIntent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(
								position);
						if (selectedItem != null) {
							String nowPlayingText = buildNowPlayingText(selectedItem);
							if (nowPlayingText.length() == 0) {
								nowPlayingText = getString(
										R.string.listening_to,
										MenuActionHandler.getTitle(this, playingIndex));
							}
							serviceIntent = new Intent(
									Intent.ACTION_SEND);
							serviceIntent.setType("text/plain");
							serviceIntent.putExtra(
									Intent.EXTRA_TEXT,
									nowPlayingText);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (serviceIntent != null) {
						startActivity(serviceIntent);
					}
				}
				break;
			// Restart from the beginning: for the service's current track of this playlist,
			// playback seeks to 0 and the cached progress is reset; for any other track only the
			// cached progress is reset.
			case 18:
				if (audioService != null && playlist != null) {
					boolean serviceNotified = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						serviceNotified = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
						serviceNotified = true;
					}
					if (serviceNotified) {
						RecyclerView.Adapter adapter =
								recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Download and play: a play intent naming the track, player type, playlist id, manager
			// prefix and title is wrapped in a PendingIntent, so the download can start playback
			// once it finishes.
			case 11:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null && selectedItem.isDownloadable()
							&& !selectedItem.type.isLiveStream()) {
						int notificationId =
								IdGenerator.next();
						Playlist play = playlist;
						String title = selectedItem.title;
						Intent playIntent = new Intent(
								"com.mivorio.dev609878.app582424.audio.action.PLAY", null,
								this, AudioService.class);
						playIntent.putExtra(
								"com.mivorio.dev609878.app582424.extra.TRACK_INDEX",
								position);
						playIntent.putExtra(
								"com.mivorio.dev609878.app582424.extra.PLAYER_TYPE",
								0);
						if (play != null) {
							playIntent.putExtra(
									"com.mivorio.dev609878.app582424.extra.PLAYLIST_ID",
									play.id);
						}
						playIntent.putExtra(
								"com.mivorio.dev609878.app582424.extra.PLAYLIST_MANAGER_PREFIX",
								Audio623165_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra(
									"com.mivorio.dev609878.app582424.extra.TITLE",
									title);
						}
						// The play intent also carries a PendingIntent that loads the saved
						// playlist file, so the list can be loaded before the track is played.
						Intent loadIntent =
								Audio623165_PlaylistManager.createLoadIntent(
										this,
										"Audio623165_playlist.json");
						playIntent.putExtra(
								"com.mivorio.dev609878.app582424.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this,
										IdGenerator.next(),
										loadIntent, 0));
						// Each PendingIntent gets its own request code from IdGenerator.next(),
						// and no flags are passed.
						PendingIntent pendingPlayIntent =
								PendingIntent.getService(this,
										notificationId,
										playIntent, 0);
						if (pendingPlayIntent != null) {
							// With the cache service bound the download is started directly;
							// otherwise a DOWNLOAD intent carries the URI and the same autoplay
							// intent.
							if (audioCacheService != null) {
								audioCacheService.startDownload(
										selectedItem.uri,
										false, true,
										pendingPlayIntent);
							} else {
								serviceIntent = new Intent(
										"com.mivorio.dev609878.app582424.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								serviceIntent.putExtra(
										"com.mivorio.dev609878.app582424.extra.FROM_URI",
										selectedItem.uri);
								serviceIntent.putExtra(
										"com.mivorio.dev609878.app582424.extra.AUTOPLAY",
										true);
								serviceIntent.putExtra(
										"com.mivorio.dev609878.app582424.extra.AUTOPLAY_INTENT",
										pendingPlayIntent);
								startService(serviceIntent);
							}
							getEventName();
							getString(R.string.Audio623165_activity_title);
						} else {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Plain download: the same bound-or-intent choice as above, with autoplay false and no
			// play intent.
			case 12:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null && selectedItem.isDownloadable()
							&& !selectedItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(selectedItem.uri);
						} else {
							serviceIntent = new Intent(
									"com.mivorio.dev609878.app582424.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							serviceIntent.putExtra(
									"com.mivorio.dev609878.app582424.extra.FROM_URI",
									selectedItem.uri);
							serviceIntent.putExtra(
									"com.mivorio.dev609878.app582424.extra.AUTOPLAY",
									false);
							startService(serviceIntent);
						}
					}
				}
				break;
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(position);
				getEventName();
				getString(R.string.Audio623165_activity_title);
				break;
			// Pause and stop act only on the service's current track of this playlist, and reset
			// its start position and auto-resume first.
			case 16:
				if (audioService != null
						&& playlist != null
						&& playlist.isSamePlaylist(
						audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					serviceIntent = new Intent(
							audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(serviceIntent);
				}
				break;
			case 17:
				if (audioService != null
						&& playlist != null
						&& playlist.isSamePlaylist(
						audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					serviceIntent = new Intent(
							audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(serviceIntent);
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(
							position);
					if (selectedItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(selectedItem.uri);
						} else {
							serviceIntent = new Intent(
									"com.mivorio.dev609878.app582424.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							serviceIntent.putExtra(
									"com.mivorio.dev609878.app582424.extra.FROM_URI",
									selectedItem.uri);
							startService(serviceIntent);
						}
					}
				}
				break;
			// Track info has two steps: pendingItem is recorded here, then showDialog(3) opens the
			// progress dialog, whose onPrepareDialog starts the lookup for that item.
			case 6:
				if (playlist != null) {
					AudioItem selectedItem =
							playlist.getItem(position);
					if (selectedItem != null) {
						pendingItem = selectedItem;
						showDialog(3);
					}
				}
				break;
			default:
				handled = super.onContextItemSelected(item);
				break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Cancelling stops a running lookup from delivering into a destroyed activity; audioService is
	 * cleared last.
	 */
	@Override
	public void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev609878.app582424.SetRingtoneService.RINGTONE_SET".equals(
							action)) {
				;
			} else if ("com.mivorio.dev609878.app582424.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	// Hands a freshly loaded playlist over to the audio service, keeping its current track
	private void syncServicePlaylist(Playlist availablePlaylist) {
		if (audioService != null
				&& availablePlaylist != null) {
			Playlist servicePlaylist =
					audioService.getPlaylist();
			// Without a service list the new list is handed over as is, with no index matching or
			// state copy.
			if (servicePlaylist != null) {
				Playlist.prepare();
				// An identical list needs no matching; a list of another playlist is not handed
				// over at all, so the service keeps playing it.
				if (!servicePlaylist.isIdenticalTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(availablePlaylist)) {
						return;
					}
					int serviceTrack = servicePlaylist.getCurrentIndex();
					// The service's index is kept only while the item there is still the service's
					// current item; otherwise the current item is searched for in the new list, by
					// item and then by URI. For example, if the current track sits at index 3 in
					// the old order and at 5 in the new one, the new list is set to 5.
					if (serviceTrack == -1
							|| !AudioItem.areSame(
							servicePlaylist.getItem(serviceTrack),
							audioService.getCurrentItem())) {
						AudioItem current =
								audioService.getCurrentItem();
						if (current != null) {
							serviceTrack = availablePlaylist.indexOf(current);
							if (serviceTrack == -1) {
								serviceTrack = availablePlaylist.indexOfUri(current.uri);
							}
						} else {
							serviceTrack = -1;
						}
					}
					// An index not found stays -1, and the new list's own current index is then
					// left unchanged.
					if (availablePlaylist.isValidIndex(serviceTrack)) {
						availablePlaylist.setCurrentIndex(serviceTrack);
					}
				}
				// The new list takes over the service's playback state along with the handover.
				availablePlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(availablePlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Applies lists the manager finished loading or expanding, and turns a failed load into an
	 * expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			Playlist availablePlaylist;
			boolean wasPlayingThisPlaylist;
			if ("com.mivorio.dev609878.app582424.Audio623165.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the local list is replaced; a service with no list counts as
				// playing this playlist.
				wasPlayingThisPlaylist = audioService != null &&
						(audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSamePlaylist(
								playlist));
				// The stored modes override whatever the loaded file carried, so the user's last
				// choice is kept.
				RepeatMode repeatMode = currentRepeatMode();
				ShuffleMode shuffleMode = currentShuffleMode();
				availablePlaylist = Audio623165_PlaylistManager.getCurrentPlaylist();
				if (availablePlaylist != null) {
					playlist = availablePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(currentShuffleMode());
					updateRepeatIndicator(currentRepeatMode());
					// Saved again at once, so the file also records the stored modes and current
					// index.
					savePlaylist();
					if (wasPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateServiceState();
					if (audioService != null
							&& isPlayingThisPlaylist()) {
						AudioService.PlaybackState state =
								audioService.getState();
						if (state == AudioService.PlaybackState.Paused) {
							if (titleBlinker != null) {
								titleBlinker.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev609878.app582424.Audio623165.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the list is rebuilt from the resource arrays.
				expandPlaylist();

			} else if ("com.mivorio.dev609878.app582424.Audio623165.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				wasPlayingThisPlaylist = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(
										playlist));
				RepeatMode repeatMode = currentRepeatMode();
				ShuffleMode shuffleMode = currentShuffleMode();
				availablePlaylist = Audio623165_PlaylistManager.getCurrentPlaylist();
				if (availablePlaylist != null) {
					playlist = availablePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(
							currentShuffleMode());
					updateRepeatIndicator(
							currentRepeatMode());
					// No save here, since the expand request asked the manager to save after
					// expanding.
					if (wasPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshSpinner();
			} else if ("com.mivorio.dev609878.app582424.Audio623165.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				;
			} else if ("com.mivorio.dev609878.app582424.Audio623165.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra(
						"com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus =
							PlaylistStatus
									.valueOf(status);
					// Only ERROR_EXPANDING ends the spinner. PlaylistStatus.valueOf throws if the
					// status text names no constant.
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						stopRefreshSpinner();
						break;
					}
				}
			}
		}
	}

	/**
	 * Only compares playlists: true while the service holds this playlist, whether it is playing,
	 * paused or stopped.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Mirrors playback broadcasts into the controls, but only while the service holds this
	 * playlist; broadcasts about any other list are ignored entirely.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			} else if ("com.mivorio.dev609878.app582424.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra(
						"com.mivorio.dev609878.app582424.extra.STATE");
				intent.getIntExtra(
						"com.mivorio.dev609878.app582424.extra.PLAYER_TYPE",
						0);
				// valueOf throws if the state extra is missing or names no PlaybackState constant.
				AudioService.PlaybackState playerState =
						AudioService.PlaybackState.valueOf(state);
				switch (playerState) {
				case Playing:
					updateServiceState();
					updatePlayPauseButtons(true);
					showCurrentTime();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (titleBlinker != null) {
						titleBlinker.start();
					}
					break;
				// The seek bar may have been dropped by onStop, so it is looked up again before
				// being reset.
				case Stopped:
					if (seekBar == null) {
						seekBar =
								(SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText(
							"0:00");
					updatePlayPauseButtons(false);
					showCurrentTime();
					// A real title is cleared on stop, while the no_track placeholder is kept.
					if (statusText != null &&
							!statusText.equals(getString(
									R.string.no_track))) {
						setTrackTitle(
								"");
					}
					break;
				case Preparing:
					if (audioService != null) {
						setTrackTitle(
								audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					showCurrentTime();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText(
							"0:00");
					break;
				default:
					break;
				}
				RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev609878.app582424.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition =
							intent.getIntExtra(
									"com.mivorio.dev609878.app582424.extra.SEEK_POSITION",
									0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(
							TimeFormatter.format(
									seekPosition));
				}
			} else if ("com.mivorio.dev609878.app582424.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra(
						"com.mivorio.dev609878.app582424.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows no_track; a non-empty text arriving while the
				// service is stopped is blanked unless the title is still no_track. For example,
				// stopped with title "Song", new text "Next" is shown as empty.
				if (nowPlayingText != null &&
						nowPlayingText.length() != 0) {
					if (audioService != null &&
							audioService.getState() ==
									AudioService
											.PlaybackState.Stopped) {
						if (statusText != null &&
								!statusText.equals(
										getString(
												R.string
														.no_track))) {
							nowPlayingText = "";
						}
					}
				} else {
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev609878.app582424.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev609878.app582424.broadcast.ERROR".equals(action)) {
				String message =
						intent.getStringExtra(
								"com.mivorio.dev609878.app582424.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Every cache broadcast cancels the sync in progress and starts a new one, so only the latest
	 * sync normally runs to the end.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (cacheTask != null) {
				cacheTask.cancel(true);
			}
			cacheTask = new CacheSyncTask();
			cacheTask.owner = Audio623165.this;
			cacheTask.execute();
		}
	}

	/**
	 * One Toast is kept and its text replaced, so quick repeated messages, such as toggling
	 * shuffle, replace each other rather than queue.
	 */
	private void showToast(String message)
	{
		if (message == null || message.length() == 0) {
			return;
		}
		boolean reusing = true;
		if (toast == null) {
			reusing = false;
			toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			if (reusing) {
				toast.setText(message);
			}
			toast.show();
		}
	}
}
