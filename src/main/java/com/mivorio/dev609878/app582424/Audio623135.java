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

import com.mivorio.dev609878.app582424.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

/**
 * A list of tracks
 */
public class Audio623135 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ContextMenuListener, PlaylistAdapter.PlaylistAdapterCallback {
	/**
	 * Appended to the lowercased activity type in eventName, giving the event name "audio_event".
	 */
	private static final String AS_EVENT_SUFFIX = "_event";

	/**
	 * Context menu group ids. Each menu item is added with the row position as its item id and one
	 * of these as its group id, so onContextItemSelected reads the action from the group and the
	 * row from the item id; the values must therefore stay distinct from each other.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_PLAY_AND_DOWNLOAD = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_PLAY_SELECTED = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESTART = 18;
	private static final int MENU_GROUP_DELETE_DOWNLOAD = 19;

	/**
	 * Request codes for the permission chain. They travel as requestType through
	 * ensureWriteSettings and ensureStoragePermission, are passed as the requestCode to
	 * requestPermissions, and are mapped back to RingtoneManager types in
	 * onRequestPermissionsResult and in the already-granted branch.
	 */
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_ALARM = 3;

	/**
	 * Static, so every instance of this activity shares the same gate; shouldShowAds asks it with
	 * the key "none".
	 */
	private static MivorioActivity.AdGate consentHelper = new MivorioActivity.AdGate();

	// stream URL whose info is not requested again
	volatile String lastBadHtml;

	/**
	 * Text shown in the track info dialog. showTrackInfoDialog or the TrackInfoListener fills
	 * these fields, onPrepareDialog copies them into the views, and all of them are saved and
	 * restored so the dialog can be rebuilt after recreation.
	 */
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	/**
	 * Vertical scroll offset of the dialog's scroll view. It is read back from the live view in
	 * onSaveInstanceState and re-applied in a post after the description text is set.
	 */
	int infoScrollY;

	/**
	 * The item whose info is being fetched while the progress dialog is up. It is parcelled into
	 * the saved state, so preparing the restored progress dialog starts the fetch again. It is
	 * cleared as soon as a result arrives or the fetch is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * The running info fetch. The progress dialog's cancel listener and onDestroy cancel it, and
	 * it is nulled whenever a result arrives.
	 */
	TrackInfoTask pendingTask;

	/**
	 * True from the moment the info dialog is requested until its OK button or a cancel clears it;
	 * onPrepareDialog fills the dialog views only while this is true.
	 */
	boolean showingTrackInfo;

	/**
	 * Passed to MenuActionHandler.getTitle to build fallback share text when the track-based text
	 * is empty.
	 */
	int selectedIndex = -1;

	/**
	 * Both colors are recomputed by applyThemeColors. The accent marks main controls and active
	 * shuffle or repeat indicators, and the secondary color marks inactive ones.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	/**
	 * Holds the last background passed to applyColors, except that the -1 sentinel leaves it
	 * unchanged.
	 */
	private int controlsColor;

	/**
	 * Mirrors the text last passed to setTrackTitle, even when the title view was not found. It is
	 * saved across recreation and compared with the no_track string to decide whether a title may
	 * be replaced or cleared.
	 */
	private String statusText;

	/**
	 * serviceBound is true from onServiceConnected until onStop unbinds or the service
	 * disconnects. bindRequested stops onStart and playTrack from issuing a second bind while the
	 * first one is still pending.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Views looked up lazily by the setters. onStop nulls titleView and seekBar, and playTrack
	 * nulls titleView, so they are looked up again after the layout may have changed.
	 */
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;

	private SeekBar seekBar;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Flipped by each blinker tick. It decides whether that tick shows or hides the current-time
	 * label.
	 */
	private boolean titleVisible = false;

	/**
	 * Created in onCreate. Several methods call recyclerView.getAdapter() directly, so onCreate
	 * must have found R.id.recycler in the layout.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Each flag gates both the adding of its context menu entry and the handling of that entry
	 * when it is selected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
    /**
     * Controls whether the options menu keeps the share item as an always-visible action or
     * removes it.
     */
    private boolean showShareAction = true;

	/**
	 * Request code for the system write-settings screen. onActivityResult uses it to resume the
	 * pending sound request.
	 */
	private static final int SET_RINGTONE_ACTIVITY_RESULT = 50;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Ids of the two managed dialogs used with showDialog and removeDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;

	/**
	 * Created on the thread that constructs the activity, which is the main thread. It is used to
	 * move task callbacks onto the UI thread before they touch dialogs or views.
	 */
	private final Handler handler = new Handler();

	/**
	 * Blinks the current-time label while playback is paused. Because titleVisible starts false,
	 * the first tick hides the label and sets the flag to true, and the next tick shows it again.
	 * stopTimeBlink ends the blinking and forces the label back to visible.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleVisible ? View.VISIBLE :
						View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});
	/**
	 * At most one cache sync task is kept. Each cache broadcast cancels the previous task before
	 * starting a new one, and onStop cancels it.
	 */
	private CacheSyncTask loadTask;

	/**
	 * Registered in onStart and unregistered and nulled in onStop; a null value means the receiver
	 * is not registered.
	 */
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Delivers the service and manager broadcasts within this process only.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Taken from the binder in onServiceConnected. It stays set after onServiceDisconnected and is
	 * cleared only in onDestroy, so callers check it for null rather than relying on serviceBound.
	 */
	private AudioService audioService;
	/**
	 * Taken from the binder when the cache service connects. Context menu actions call it directly
	 * when it is set and otherwise start the cache service with an intent.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private AudioCacheServiceReceiver cacheServiceReceiver;

	/**
	 * The list shown in the adapter. It is replaced wholesale by manager broadcasts, so code that
	 * compares it with the service's playlist must read it before any swap.
	 */
	private Playlist playlist;

	/**
	 * Inflated once in onCreateDialog and filled on every onPrepareDialog.
	 */
	private View trackInfoView;

	/**
	 * Non-null only after onCreateOptionsMenu has kept the refresh item, that is, when needRefresh
	 * is set.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * progressWhenReady records a refresh that started before the menu item existed, and
	 * onCreateOptionsMenu shows it once the item exists. needRefresh decides whether the menu
	 * keeps the refresh item at all.
	 */
	private boolean progressWhenReady;
	private boolean needRefresh;

	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra on a fresh start. It is
	 * consumed once, either on service connection or in refreshList; -1 means none.
	 */
	private int autoPlayTrack = -1;

	/**
	 * The pending sound request, kept across the settings screen and the permission dialog. -1
	 * means none is pending, and every outcome resets both values.
	 */
	private int permRequestType = -1;
	private int permRequestPosition = -1;

    /**
     * When true, playback starts at track 0 on service connection or in refreshList, unless an
     * autoplay index takes priority; both paths clear it.
     */
    private boolean refreshPending;

    /**
     * retainedConfig is true between onRetainCustomNonConfigurationInstance and the next onPause.
     * playlistExpandable marks a playlist that goes through the playlist manager instead of being
     * built in place, and it is saved across recreation.
     */
    private boolean retainedConfig;
    private boolean playlistExpandable;

	/**
	 * One toast is reused, so quick successive messages replace its text instead of queueing up.
	 */
	private Toast toast = null;

	/**
	 * Dropped when the cache service disconnects.
	 */
	private PendingTask infoHelper;

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int displayRotation = -1;

	public Audio623135() {
		super();
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio623135_activity_title);
	}

	/**
	 * Class names come from a string array resource.
	 */
	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Asks the shared static gate whether ads may show.
	 */
	@Override
    protected final boolean shouldShowAds() {
	    return consentHelper.isAllowed(this, "none");
    }

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Runs the base refresh, then loads a banner into this layout's ad container.
	 */
	@Override
	public final void refreshAds() {
		super.refreshAds();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * A backgroundColor of -1 keeps the current controls background. The text color goes to
	 * applyThemeColors, where -1 means the color is derived from the theme.
	 */
	@Override
	protected final void applyColors(int backgroundColor, int color) {
		if (backgroundColor != -1) {
			controlsColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(controlsColor);
			}
		}
		applyThemeColors(color);
	}

	/**
	 * Shows progress by expanding the refresh item's action view. When the menu does not exist
	 * yet, it records progressWhenReady instead, so onCreateOptionsMenu calls this again once the
	 * item is there. A successful expand clears the flag.
	 */
	private void startRefreshing() {
		boolean defer = false;

		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			defer = true;
		}

		progressWhenReady = defer;
	}

	/**
	 * Collapses the progress view if the item exists and always clears the deferred request, so a
	 * menu created later shows no progress.
	 */
	private void stopRefreshing() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Syncs the seek bar, times, title and play/pause buttons with the service. It has two
	 * outcomes: an idle reset when the service is missing or plays another playlist, or a full
	 * read of position and duration from the service.
	 */
	private void updateControls() {
		// Looked up again on every call, because onStop nulls the cached bar.
		seekBar = ((SeekBar) findViewById(R.id.seekbar));

		if (seekBar != null) {
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();

				// Rows are redrawn so they no longer reflect a track of this list playing.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			seekBar.setEnabled(true);

			// Duration and position are read only from a prepared player; before that, progress
			// stays at 0 and the bar's maximum is left as it was.
			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());

				// The title is replaced only when there is no title view yet, no status, or the
				// no_track placeholder, so an error message or newer broadcast text is not
				// overwritten.
				if (titleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				// A position of -1 is treated as unknown and shown as "0:00". For example, 75000
				// milliseconds is formatted by TimeFormatter for both the bar and the label.
				int time = audioService.getCurrentPosition();
				if (time != -1) {
					seekBar.setProgress(time);
					setCurrentTime(TimeFormatter.format(time));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int duration = audioService.getDuration();

				setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

				// Starts the once-a-second progressUpdater chain only while playing; each run
				// reposts itself for as long as playback continues.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}

			// The listener is set again on every call. Only drags by the user seek, and only when
			// the service plays this playlist; the time label follows the drag in either case.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress,
				                              boolean fromUser) {
					if (fromUser) {
						if (audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				}

				public void onStartTrackingTouch(SeekBar seekBar) {}

				public void onStopTrackingTouch(SeekBar seekBar) {}
			});

			// Exactly one of play or pause is shown, based on the live playing state.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The playlist is handed over through the manager's static setter before the SAVE action is
	 * started, because the manager service reads the playlist from there rather than from the
	 * intent.
	 */
	private void savePlaylist() {
		Intent savePlaylist = new Intent("com.mivorio.dev609878.app582424.Audio623135.PlaylistManager.action.SAVE",
				null, this, Audio623135_PlaylistManager.class);
		savePlaylist.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME",
				"Audio623135_playlist.json");
		Audio623135_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylist);
	}

	/**
	 * The blinker may have left the label hidden on an off tick, so it is forced back to visible
	 * after stopping.
	 */
	private void stopTimeBlink() {
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds share text. For example, title "Song", artist "A", no album and year "2000" give
	 * "Song (A, 2000)". A URL item then gets " " plus its uri appended, and an item with no title
	 * falls back to its uri alone. The result is always passed through the listening_to format,
	 * which also receives an empty string for a null item.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowTitle = "";

		if (item != null) {
			String title = item.title;

			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// The parenthesised part joins the present fields in artist, album, year order
				// with ", " and is omitted entirely when all three are empty.
				if (hasArtist || hasAlbum || hasYear) {
					title = title + " (";

					if (hasArtist) {
						title = title + artist;

						if (hasAlbum) {
							title = title + ", " + album;
						}

						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasAlbum) {
						title = title + album;

						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasYear) {
						title = title + year;
					}

					title = title + ")";
				}

				nowTitle = title;

				// The space separates the title from the URL; inside this branch the title is
				// non-empty, so URL items always end with " " plus the uri.
				if (item.isUrl() && nowTitle.length() > 0) {
					nowTitle = nowTitle + " ";
				}
				if (item.isUrl()) {
					nowTitle = nowTitle + item.uri;
				}
			} else {
				String trackId = item.uri;

				if (trackId != null && trackId.length() > 0) {
					nowTitle = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowTitle);
	}

	/**
	 * The age limit goes to the manager as MAX_AGE_MILLISECS. The manager answers with
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second makes the receiver expand the
	 * playlist from resources.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadPlaylist = new Intent("com.mivorio.dev609878.app582424.Audio623135.PlaylistManager.action.LOAD",
			null, this, Audio623135_PlaylistManager.class);
		loadPlaylist.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME",
			"Audio623135_playlist.json");
		loadPlaylist.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadPlaylist);
	}

	/**
	 * Menu entries carry the row position as their item id. The track info entry needs a non-null
	 * item, the ringtone entry also needs a phone radio, and the four download entries appear only
	 * for downloadable items. An invalid position yields an empty menu.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// add playlist item context menu items
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
			if (item != null && item.isDownloadable()) {
				menu.add(MENU_GROUP_PLAY_AND_DOWNLOAD, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
				menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
				menu.add(MENU_GROUP_DELETE_DOWNLOAD, position, 0, R.string.audio_context_menu_delete_download);
			}
		}
	}

	/**
	 * Negative positions, such as a row without an adapter position, are ignored.
	 */
	@Override
	public final void onTrackSelected(int position) {
		if (position < 0) return;

        playTrack(position);

		eventName();
		getString(R.string.Audio623135_activity_title);
	}

	/**
	 * The pause button is shown only when playback is running and the service plays this list. In
	 * every other case play is shown, so exactly one of the two buttons is visible.
	 */
	private void updatePlayPauseButtons(boolean running) {
		boolean usePause = running && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (usePause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (usePause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Binding callbacks for the audio service. On connect they sync the controls, reconcile which
	 * playlist the service holds, and consume any pending autoplay.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			updateControls();

			// Playback that is already paused on connection resumes the blinking the Paused
			// broadcast would have started.
			if (audioService != null && isPlayingThisPlaylist() &&
				audioService.getState() == AudioService.PlaybackState.Paused) {
				if (titleBlinker != null) {
					titleBlinker.start();
				}
			}

			// adopt the service's playlist if it matches ours, otherwise hand it ours
			if (playlist != null && audioService != null) {
				Playlist activePlaylist = audioService.getPlaylist();

				// There are three cases. If the service has no tracks, it receives ours. If it
				// holds the same playlist, the activity adopts the service's instance so both
				// share one current index and state. Otherwise the service keeps playing its other
				// playlist untouched.
				if (activePlaylist == null || activePlaylist.size() == 0) {
					//audioService has no playlist so set ours
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				} else if (playlist.isSamePlaylist(activePlaylist)) {
					playlist = activePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoResume(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(activePlaylist);
					}
				}

				// An autoplay index takes priority over a pending refresh start, and both are
				// consumed here so refreshList does not repeat them.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				}
				else if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}

			// Indicators are refreshed after binding, because the mode getters can fall back to
			// the service's values.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the flag is cleared; audioService keeps its last value.
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * On connect, the cache service first switches to the shared cache file, then merges this
	 * activity's own cache file into it; the merge depends on that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			cacheService.switchCache("audio_cache.dat");

			cacheService.mergeCache("Audio623135_cache.dat");
		}

		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			infoHelper = null;
		}
	};

	/**
	 * Reposts itself every 1000 ms only while the service reports playing. It stops on pause or
	 * once onStop has nulled seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int time = audioService.getCurrentPosition();

					if (time != -1) {
						seekBar.setProgress(time);
						setCurrentTime(TimeFormatter.format(time));
					} else {
						seekBar.setProgress(time);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Clears the pending fetch state at once on the calling thread, then posts the dialog work to
	 * the handler, because callers include task callbacks that may not run on the main thread.
	 */
	void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info) {

		pendingTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					String status;
					String listeners;
					String peakListeners;
					String maxListeners;
					String bitrate;

					removeDialog(DIALOG_PROGRESS);

					// Null info, or the very object returned by ShoutcastInfo.empty() compared by
					// reference, means no stream details: only the item title is shown and the
					// infoShoutcast section stays empty.
					if (info == null || info == ShoutcastInfo.empty()) {
						infoTitle = item.title;
						infoShoutcast = "";
					} else {
						String eol = System.getProperty("line.separator");

						// The stream's current song goes below the item title after a blank line,
						// for example "Radio" + eol + eol + "Song".
						if (info.getSongTitle().length() > 0) {
							infoTitle = item.title + eol + eol + info.getSongTitle();
						} else {
							infoTitle = item.title;
						}

						// A non-zero status reads as online. The other lines are format strings
						// filled with listener counts and bitrate, and they are joined with the
						// platform line separator into one block.
						status = getString(info.status != 0 ? R.string.metadata_status_online :
								R.string.metadata_status_offline);
						listeners = getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners);
						peakListeners = getString(R.string.metadata_peak_listeners,
								info.peakListeners);
						maxListeners = getString(R.string.metadata_max_listeners,
								info.maxListeners);
						bitrate = getString(R.string.metadata_bitrate,
								info.bitrate);

						infoShoutcast = status + eol + listeners + eol + peakListeners + eol + maxListeners
								+ eol + bitrate;
					}
					// Stream details carry no artist, album or year, so those sections are cleared
					// and onPrepareDialog hides them.
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = item.description;
					infoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);

					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Only SHUFFLE uses the accent color, and it keeps the current drawable. SEQUENTIAL and any
	 * other mode set the shuffle icon in the secondary color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon, ALL_TRACKS shows the repeat icon in the accent
	 * color, and OFF or any other mode shows it in the secondary color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatImage != null) {
			switch (mode) {
				case OFF:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * On return from the write-settings screen, a granted permission continues the pending request
	 * with the storage step, and a refusal forgets the request. super always sees the result
	 * afterwards.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		if (requestCode == SET_RINGTONE_ACTIVITY_RESULT) {
			if (canWriteSettings()) {
				if (permRequestType != -1 && permRequestPosition != -1) {
					ensureStoragePermission(permRequestType, permRequestPosition);
				}
			} else {
				permRequestType = -1;
				permRequestPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, resultData);
	}

	/**
	 * Maps a request code back to its sound type and uses the stored row. An empty grant array,
	 * which a cancelled request can return, counts as a denial. The pending request is cleared
	 * after every code, including those passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(permRequestPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSION_REQUEST_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(permRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSION_REQUEST_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(permRequestPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		permRequestType = -1;
		permRequestPosition = -1;
	}

	/**
	 * Handles the playlist manager's replies: a loaded or expanded playlist replaces ours, a
	 * missing one triggers expansion, and an expansion error ends the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev609878.app582424.Audio623135.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the swap, so it compares the service's playlist with the old
				// list the activity was showing. A null service playlist also counts as pointing
				// to us.
				boolean activePointsToUs = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode;
				Playlist.ShuffleMode shuffleMode;
				// The modes are read before the swap, so any fallback to playlist modes uses the
				// old list's values, and they are then copied onto the loaded list.
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio623135_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Aligns the new list's current index with the service's track before the
					// adapter and the service see it.
					relinkPlaylist(playlist);
					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The loaded list is written back after the modes have been applied to it.
					savePlaylist();

					if (activePointsToUs) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateControls();

					if (audioService != null && isPlayingThisPlaylist() &&
						audioService.getState() == AudioService.PlaybackState.Paused) {
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev609878.app582424.Audio623135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing could be loaded, so the playlist is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev609878.app582424.Audio623135.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same sequence as for a loaded playlist, without the save, because the expand
				// request already asks the manager to save afterwards.
				boolean activePointsToUs = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode;
				Playlist.ShuffleMode shuffleMode;
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio623135_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					relinkPlaylist(playlist);
					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (activePointsToUs) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Progress ends even when the manager has no playlist to hand over.
				stopRefreshing();
			} else if ("com.mivorio.dev609878.app582424.Audio623135.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev609878.app582424.Audio623135.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status name is parsed with the enum's valueOf, which throws
				// IllegalArgumentException for a name it does not know. Only ERROR_EXPANDING ends
				// the refresh progress.
				String statusString = intent.getStringExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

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

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev609878.app582424.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev609878.app582424.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Every cache broadcast cancels the running sync task and starts a fresh one. The activity
	 * reference must be set before execute, because doInBackground reads it at once.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			if (loadTask != null) {
				loadTask.cancel(true);
			}
			loadTask = new CacheSyncTask();
			loadTask.activity = Audio623135.this;
			loadTask.execute();
		}
	}

	/**
	 * Translates player broadcasts into UI changes. Broadcasts are ignored entirely while the
	 * service plays another playlist, so its events never touch this list's controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev609878.app582424.broadcast.STATE_CHANGED".equals(action)) {
				AudioService.PlaybackState state;
				String stateName;

				stateName = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.STATE");
				intent.getIntExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
				// valueOf throws when the state extra is missing or unknown.
				state = AudioService.PlaybackState.valueOf(stateName);

				switch (state) {
					// While preparing, the new track's text is shown and the pause button is
					// visible ahead of time, so the control does not flicker once playback starts.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;

					// Pausing starts the blinking time label; Preparing, Playing and Stopped each
					// stop it.
					case Paused:
						updatePlayPauseButtons(false);
						if (titleBlinker != null) {
							titleBlinker.start();
						}
						break;

					// The bar is looked up again if onStop had cleared it. The title is emptied
					// only when it holds real text, so the no_track placeholder stays in place.
					case Stopped:
						if (seekBar == null) {
							seekBar = ((SeekBar) findViewById(R.id.seekbar));
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");

						updatePlayPauseButtons(false);
						stopTimeBlink();

						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;

					default:
						break;
				}

				// Rows redraw after every state change so their state markers follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev609878.app582424.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing extra reads as position 0.
					int position = intent.getIntExtra("com.mivorio.dev609878.app582424.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev609878.app582424.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingTitle = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.NOW_PLAYING_TEXT");
				// Empty text shows the placeholder. While stopped, new text clears a real title
				// instead of replacing it, which matches the Stopped handling.
				if (nowPlayingTitle == null || nowPlayingTitle.length() == 0) {
					nowPlayingTitle = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					nowPlayingTitle = "";
				}
				setTrackTitle(nowPlayingTitle);
			} else if ("com.mivorio.dev609878.app582424.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev609878.app582424.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.ERROR_MESSAGE");

				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Applies the mode to our playlist and to the service's playlist. The service's list is
	 * shuffled only when its order differs from ours; when both are the same object, our shuffle
	 * has already reordered it, so it is not shuffled twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist activePlaylist = audioService != null ? audioService.getPlaylist() : null;

		if (activePlaylist != null) {
			activePlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !activePlaylist.hasSameOrder(playlist)) {
					activePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		// Stored under PLAYLIST_MODE; commit writes synchronously, so the getters read the new
		// value at once.
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// Callers from the options menu pass a null message, so only the indicator button shows a
		// toast.
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Pushes the mode to the service and to our playlist, updates the indicator, and persists it
	 * under REPEAT_MODE, which getRepeatMode reads first.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The info task is cancelled and its references dropped before the base teardown, so a late
	 * callback finds no pending item.
	 */
	@Override
	public void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * For the info dialog, fills five sections (title, artist, album, year, stream info and
	 * description), each made of a heading, a divider line and a text view that are shown or
	 * hidden together. For the progress dialog, starts the info fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView;

					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						String title;

						// The title section is never hidden; an empty title shows the
						// track_has_no_title string instead.
						if (infoTitle == null || infoTitle.length() <= 0) {
							title = getString(R.string.track_has_no_title);
						} else {
							title = infoTitle;
						}

						textView.setText(title);
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (infoArtist != null && infoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(infoArtist);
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
					if (infoAlbum != null && infoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(infoAlbum);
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
					if (infoYear != null && infoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(infoYear);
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
					if (infoShoutcast != null && infoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(infoShoutcast);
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
					if (infoDescription != null && infoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(infoDescription);
							textView.setVisibility(View.VISIBLE);

							// The scroll offset is applied in a post so it runs after layout, once
							// the description's height is known.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null) {
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, infoScrollY);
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

			// Preparing this dialog starts the fetch, so a progress dialog restored after
			// recreation, with pendingItem restored too, fetches again. Live streams query stream
			// info unless their URI equals lastBadHtml; other items read tags from an asset or a
			// stream.
			case DIALOG_PROGRESS:
				if (pendingItem != null) {
					final AudioItem item = pendingItem;

					if (item.type.isLiveStream()) {
						if (hasNewHtml(item.uri)) {
							pendingItem = item;
							ShoutcastInfoTask.LoadListener streamListener = new Audio623135ShoutcastLoadListener(this, item);
							ShoutcastInfoTask task = new ShoutcastInfoTask(streamListener);
							pendingTask = task;

							task.execute(item.uri);
						} else {
							// A live stream whose URI is lastBadHtml skips the query and shows the
							// dialog with no stream details.
							showTrackInfoDialog(item, ShoutcastInfo.empty());
						}
					} else {
						pendingItem = item;

						TrackInfoListener listener = new TrackInfoListener() {
							@Override
							public void onTrackInfo(final TrackInfo info) {
								// Each field is read only if info is non-null, so a null result
								// leaves all four null and the dialog falls back to the item's own
								// title.
								final String title = info != null ? info.title : null, artist = info != null ? info.artist : null,
										album = info != null ? info.album : null, year = info != null ? info.year : null;
								pendingTask = null;
								pendingItem = null;

								// Posted because the listener may be called off the main thread.
								handler.post(new Runnable() {
									public void run() {
										removeDialog(DIALOG_PROGRESS);

										infoTitle = title != null && title.length() > 0 ? title : item.title;
										infoArtist = artist;
										infoAlbum = album;
										infoYear = year;
										infoShoutcast = "";
										infoDescription = item.description;
										infoScrollY = 0;
										showingTrackInfo = true;

										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						};
						boolean isAsset = item.isAsset();
						AssetInfoTask assetTask = null;
						StreamInfoTask streamTask = null;

						if (isAsset) {
							assetTask = new AssetInfoTask(listener);
							pendingTask = assetTask;
						} else {
							streamTask = new StreamInfoTask(listener);
							pendingTask = streamTask;
						}

						if (isAsset) {
							AssetFileDescriptor fd;
							try {
								String trackId = item.uri;
								String assetFolder = playlist != null ? playlist.folder : null;
								String assetName;

								// The asset path is the playlist folder plus "/" plus the item
								// uri, for example "tracks" and "a.mp3" give "tracks/a.mp3"; a
								// null or empty folder gives "a.mp3".
								if (assetFolder != null && !"".equals(assetFolder)) {
									assetName = assetFolder + "/" + trackId;
								} else {
									assetName = trackId;
								}

								fd = getAssets().openFd(assetName);
								assetTask.execute(fd);
							} catch (IOException ex) {
								ex.printStackTrace();
								pendingTask = null;
								pendingItem = null;

								if (handler != null) {
									handler.post(new Runnable() {
										public void run() {
											showTrackInfoDialog(item, null);
										}
									});
								}
							}
						} else {
							streamTask.execute(item.uri);
						}
					}
				} else {
					// With no pending item, for example after a restore without one, the progress
					// dialog is dismissed with the "unable to get track info" toast.
					if (handler != null) {
						handler.post(new Audio623135TrackInfoErrorRunnable(this));
					}
				}

				break;
		}
	}

	/**
	 * The saved preference comes first. Because getSavedRepeatMode substitutes OFF for a missing
	 * key, the playlist, service and OFF fallbacks apply only when getAudioPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		repeatMode = getSavedRepeatMode();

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

	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			// valueOf throws if the stored name matches no RepeatMode constant.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			// Missing key gives SEQUENTIAL; a stored name that matches no constant makes valueOf
			// throw.
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		return shuffleMode;
	}

	/**
	 * Same precedence as getRepeatMode: the saved value first, then the playlist's, then the
	 * service's, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		shuffleMode = getSavedShuffleMode();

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

	private SharedPreferences getAudioPrefs() {
		// One private preferences file holds both modes.
		return getSharedPreferences("com.mivorio.dev609878.app582424.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reconciles cache entries with the playlist off the main thread and returns a Boolean telling
	 * whether any entry changed. The raw AsyncTask types mean the result is cast back in
	 * onPostExecute. The activity field must be assigned before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio623135 activity;

		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			if (playlist != null && activity.cacheService != null) {
				boolean somethingChanged = false;
				boolean usePermCache = CachePolicy.isCacheEnabled();
				boolean usePreCache = CachePolicy.isDownloadAllowed();
				int i;
				int n;

				// With the player bound, the loop also starts queued downloads and syncs play
				// states; without it, only the marked and downloaded reconciliation runs.
				if (activity.audioService != null) {
					boolean playingThisPlaylist;
					AudioItem currentItem;

					playingThisPlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist plays, AudioItem.empty() stands in for the current
					// item; the STOPPED check below also tests playingThisPlaylist directly.
					currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					n = playlist.size();

					for (i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);

						if (item == null) {
							continue;
						}

						String itemId = item.uri;
						boolean isCurrentItem = item.isSameAs(currentItem);

						if (activity.cacheService.containsItem(itemId)) {
							CacheItem cacheItem = activity.cacheService.getItem(itemId);

							// A marked entry stays marked only while permanent caching is on and
							// its file exists; otherwise it is unmarked.
							if (cacheItem.marked) {
								boolean retainCachedFile;

								retainCachedFile = (usePermCache && activity.cacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());

								if (!retainCachedFile) {
									activity.cacheService.setMarked(itemId, false);
									somethingChanged = true;
								}
							} else if (cacheItem.state == CacheState.DOWNLOADED) {
								boolean retainCachedFile;

								retainCachedFile = (usePermCache && activity.cacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());

								if (retainCachedFile) {
									activity.cacheService.setMarked(itemId, true);
								} else {
									activity.cacheService.setStatus(itemId, CacheState.NONE);
								}
								somethingChanged = true;
							}

							CacheState cacheState = cacheItem.state;

							// start downloading queued items when pre-caching is on
							if (usePreCache && cacheState == CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.cacheService.download(item.uri);
								}
								// mark playing or streaming items that we are not playing as stopped
							} else if ((cacheState == CacheState.PLAYING ||
									cacheState == CacheState.STREAMING) &&
									(!playingThisPlaylist || !isCurrentItem)) {
								activity.cacheService.setStatus(itemId, CacheState.STOPPED);
								somethingChanged = true;
							}
						}

						if (playingThisPlaylist && isCurrentItem) {
							// The player state is reduced to PLAYING, PAUSED or STOPPED. Playing
							// sets STREAMING or PLAYING depending on isStreaming, paused sets
							// PAUSED, and stopped leaves the entry as it is.
							switch (activity.audioService.isPlaying() ? CacheState.PLAYING :
									(activity.audioService.isPaused() ? CacheState.PAUSED : CacheState.STOPPED)) {
								case PLAYING:
									activity.cacheService.setStatus(itemId,
											activity.audioService.isStreaming() ? CacheState.STREAMING :
													CacheState.PLAYING);
									somethingChanged = true;
									break;

								case PAUSED:
									activity.cacheService.setStatus(itemId, CacheState.PAUSED);
									somethingChanged = true;
									break;

								default:
									break;
							}
						}
					}
				} else {
					n = playlist.size();

					for (i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);

						if (item == null) {
							continue;
						}

						String itemId = item.uri;

						if (activity.cacheService.containsItem(itemId)) {
							CacheItem cacheItem = activity.cacheService.getItem(itemId);

							if (cacheItem.marked) {
								boolean retainCachedFile;

								retainCachedFile = (usePermCache && activity.cacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());

								if (retainCachedFile) {
									// A marked entry whose file can be kept needs no change, so
									// the loop moves on to the next item.
									continue;
								} else {
									activity.cacheService.setMarked(itemId, false);
									somethingChanged = true;
								}
							} else if (cacheItem.state == CacheState.DOWNLOADED) {
								boolean retainCachedFile;

								retainCachedFile = (usePermCache && activity.cacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());

								if (retainCachedFile) {
									activity.cacheService.setMarked(itemId, true);
								} else {
									activity.cacheService.setStatus(itemId, CacheState.NONE);
								}
								somethingChanged = true;
							}
						}
					}
				}

				return somethingChanged;
			}

			return false;
		}

		protected final void onCancelled() {
		}

		protected final void onPostExecute(Object result) {
			Boolean somethingChanged;

			somethingChanged = (Boolean) result;

			// The adapter redraws only for a run that was not cancelled and changed something; the
			// Boolean is unboxed, so a null result would throw.
			if (!isCancelled() && somethingChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Inflates the controls stub, wires the buttons, sets up the list, restores dialog and title
	 * state, then either asks the manager for the playlist or builds it straight from resource
	 * arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean gettingTrackInfo;

		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(com.mivorio.dev609878.app582424.R.string.Audio623135_activity_title);

		ViewStub controlsHolder;
		controlsHolder = (ViewStub) findViewById(R.id.music_controls);

		if (controlsHolder != null) {
			controlsHolder.setLayoutResource(com.mivorio.dev609878.app582424.R.layout.music_controls);
			// NO_ID leaves the inflated root with the id declared in its own layout.
			controlsHolder.setInflatedId(View.NO_ID);

			View controls;
			controls = controlsHolder.inflate();

			if (controls == null) {
				controlsHolder.setVisibility(View.GONE);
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

		imageButton = ((ImageButton) findViewById(R.id.next));

		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = ((ImageButton) findViewById(R.id.indicator_shuffle));

		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = ((ImageButton) findViewById(R.id.indicator_repeat));

		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (savedInstanceState != null) {
			// gettingTrackInfo becomes true when the info dialog was showing or a fetch was
			// pending, and it later selects a zero age limit for the load.
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}

		Intent intent = getIntent();

		// Intent extras are read only on a fresh start, so recreation does not repeat an autoplay.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		refreshPending = false;

		// When the manager is idle, an expandable playlist is loaded with an age limit of 86400000
		// ms (24 hours), or 0 when track info is being shown or fetched. A fixed playlist is built
		// in place from the files, titles, descriptions and types arrays with the saved modes.
		if (!Audio623135_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio623135_track_types,
					R.array.Audio623135_track_files);

			if (playlistExpandable) {
				needRefresh = true;
				loadPlaylist((!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander helper = new Playlist.PlaylistExpander(this);

				helper.id = "Audio623135/playlist_582424_609878_623135";
				Playlist.PlaylistExpander resources = helper.addTracks(this, R.array.Audio623135_track_files,
						R.array.Audio623135_track_titles, R.array.Audio623135_track_descriptions,
						R.array.Audio623135_track_types);
				resources.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resources.shuffleMode = getShuffleMode();
				resources.repeatMode = getRepeatMode();
				resources.ownerClassName = getClass().getName();
				playlist = resources.build();

				refreshList();
			}
		} else {
			// The manager is already busy and its result will arrive by broadcast; a fresh start
			// only sets the flags, and an expansion in progress shows refresh progress.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio623135_track_types, R.array.Audio623135_track_files);
				needRefresh = playlistExpandable;
			}

			if (Audio623135_PlaylistManager.isExpanding(this)) {
				startRefreshing();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		if (disp != null) {
			displayRotation = disp.getRotation();
		}

		// -1 makes applyThemeColors derive the accent from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			// Play hands our playlist to the service and starts at the list's current index, or 0
			// when there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent startPlayer = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					startPlayer.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					startPlayer.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
					startService(startPlayer);

					eventName();
					getString(R.string.Audio623135_activity_title);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent startPlayer = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(startPlayer);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent startPlayer = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(startPlayer);
				}
			} else if (id == R.id.prev) {
				// isPlayingThisPlaylist implies audioService is non-null. When playback is
				// elsewhere, only the local current index moves and the rows redraw.
				if (isPlayingThisPlaylist()) {
					Intent playPrevious = new Intent(audioService.getPreviousAction(), null,
					                                 this, audioService.getClass());
					startService(playPrevious);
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
				if (isPlayingThisPlaylist()) {
					Intent playNext = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(playNext);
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
				Playlist.ShuffleMode mode;
				String msg;

				mode = getShuffleMode();

				// Shuffle toggles between the two modes and shows a toast naming the new state.
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					mode = Playlist.ShuffleMode.SHUFFLE;
					msg = getString(R.string.audio_shuffle_is_on);
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
					msg = getString(R.string.audio_shuffle_is_off);
				}

				setShuffleMode(mode, msg);
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();

				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
				// each step.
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
	}

	/**
	 * The item id is the row position, and the group picks the action. NO_POSITION, and any group
	 * not listed here, go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		int position;

		position = item.getItemId();

		if (position != RecyclerView.NO_POSITION) {
			handled = true;
            switch (item.getGroupId()) {
                // Sound entries check write-settings access first, which is always granted before
                // Android M; the storage permission step follows either directly or after the
                // settings screen.
                case MENU_GROUP_RINGTONE:
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(PERMISSION_REQUEST_RINGTONE, position);
						} else {
							ensureWriteSettings(PERMISSION_REQUEST_RINGTONE, position);
						}
					}
					break;

                case MENU_GROUP_NOTIFICATION_SOUND:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(PERMISSION_REQUEST_NOTIFICATION, position);
						} else {
							ensureWriteSettings(PERMISSION_REQUEST_NOTIFICATION, position);
						}
					}
					break;

                case MENU_GROUP_ALARM_SOUND:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(PERMISSION_REQUEST_ALARM, position);
						} else {
							ensureWriteSettings(PERMISSION_REQUEST_ALARM, position);
						}
					}
					break;

                // Setting pendingItem before showDialog matters, because preparing the progress
                // dialog reads it to start the fetch.
                case MENU_GROUP_TRACK_INFO:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null) {
							pendingItem = audioItem;

							showDialog(DIALOG_PROGRESS);
						}
					}
					break;

                case MENU_GROUP_PLAY:
                case MENU_GROUP_PLAY_SELECTED:
					playTrack(position);

					eventName();
					getString(R.string.Audio623135_activity_title);
					break;

                case MENU_GROUP_DOWNLOAD:
					if (playlist != null) {
						AudioItem audioItem;

						audioItem = playlist.getItem(position);

						if (audioItem != null && audioItem.isDownloadable() &&
								!audioItem.type.isLiveStream()) {
							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent with AUTOPLAY false starts it.
							if (cacheService != null) {
								cacheService.download(audioItem.uri);
							} else {
								Intent cacheRequest;
								cacheRequest = new Intent("com.mivorio.dev609878.app582424.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								cacheRequest.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI",
										audioItem.uri);
								cacheRequest.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY", false);

								startService(cacheRequest);
							}
						}
					}
					break;

                // Builds a PendingIntent that later starts the player at this row with this
                // playlist's id, manager prefix, title and a nested PendingIntent that reloads the
                // playlist. The cache service fires it once the download completes.
                case MENU_GROUP_PLAY_AND_DOWNLOAD:
					if (playlist != null) {
						AudioItem audioItem;

						audioItem = playlist.getItem(position);

						if (audioItem != null && audioItem.isDownloadable() &&
								!audioItem.type.isLiveStream()) {
							int requestCode;

							// PendingIntents are matched on request code and intent, ignoring
							// extras, so each gets a fresh IdGenerator code to avoid reusing an
							// earlier one with stale extras.
							requestCode = IdGenerator.next();

							Playlist activePlaylist = playlist;
							String itemTitle = audioItem.title;
							Intent startPlayer;
							Intent loadPlaylist;

							startPlayer = new Intent("com.mivorio.dev609878.app582424.audio.action.PLAY",
									null, this, AudioService.class);
							startPlayer.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX",
									position);
							startPlayer.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);

							if (activePlaylist != null) {
								startPlayer.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_ID",
										activePlaylist.id);
							}

							startPlayer.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_MANAGER_PREFIX",
									Audio623135_PlaylistManager.getPreferencesName());

							if (itemTitle != null && !itemTitle.isEmpty()) {
								startPlayer.putExtra("com.mivorio.dev609878.app582424.extra.TITLE", itemTitle);
							}

							loadPlaylist = Audio623135_PlaylistManager.buildLoadIntent(this,
									"Audio623135_playlist.json");
							startPlayer.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(),
											loadPlaylist, 0)
							);

							PendingIntent playerIntent;
							playerIntent = PendingIntent.getService(this, requestCode,
									startPlayer, 0);

							if (playerIntent != null) {
								if (cacheService != null) {
									cacheService.startDownload(audioItem.uri, false, true, playerIntent);
								} else {
									Intent cacheRequest;

									cacheRequest = new Intent("com.mivorio.dev609878.app582424.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									cacheRequest.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI",
											audioItem.uri);
									cacheRequest.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY", true);
									cacheRequest.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY_INTENT",
											playerIntent);

									startService(cacheRequest);
								}

								eventName();
								getString(R.string.Audio623135_activity_title);
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

                case MENU_GROUP_PAUSE:
					// Pause and stop act only on the row that is the current track of the playlist
					// the service is playing.
					if (audioService != null && playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						Intent startPlayer;
						startPlayer = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(startPlayer);
					}
					break;

                case MENU_GROUP_STOP:
					if (audioService != null && playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						Intent stopPlayer = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(stopPlayer);
					}
					break;

                case MENU_GROUP_RESTART:
					if (audioService != null && playlist != null) {
						boolean refreshAdapter = false;

						// For the current track, playback seeks to 0 and the stored progress is
						// reset; for any other row, only the stored progress is reset, and only
						// when the cache service is bound.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);

							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(position), 0);
							}
							refreshAdapter = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
							refreshAdapter = true;
						}

						if (refreshAdapter) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

                case MENU_GROUP_CANCEL_DOWNLOAD:
					if (playlist != null && cacheService != null) {
						AudioItem audioItem;

						audioItem = playlist.getItem(position);

						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;

                case MENU_GROUP_DELETE_DOWNLOAD:
					if (playlist != null) {
						AudioItem audioItem;

						audioItem = playlist.getItem(position);

						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent cacheRequest;

								cacheRequest = new Intent("com.mivorio.dev609878.app582424.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								cacheRequest.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI",
										audioItem.uri);

								startService(cacheRequest);
							}
						}
					}
					break;

                // Shares the row's text through ACTION_SEND; when that text is empty, the title
                // from MenuActionHandler fills it.
                case MENU_GROUP_SHARE:
					if (shareMenuEnabled) {
						String nowPlayingText = "";
						AudioItem audioItem;

						if (playlist != null) {
							audioItem = playlist.getItem(position);

							if (audioItem != null) {
								nowPlayingText = buildNowPlayingText(audioItem);
								if (nowPlayingText.length() == 0) {
									nowPlayingText =
											getString(R.string.listening_to,
													MenuActionHandler.getTitle(this, selectedIndex));
								}

								Intent intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
								startActivity(intent);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
					}
					break;

				default:
					handled = false;
					break;
			}
		}

		if (handled) {
			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Builds the two managed dialogs; onPrepareDialog fills or starts them on each show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field, because onPrepareDialog and onSaveInstanceState look up views
				// inside it.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();

				break;

			case DIALOG_PROGRESS:
				final ProgressDialog pdialog = new ProgressDialog(this);
				pdialog.setMessage(getString(R.string.getting_track_info));
				pdialog.setIndeterminate(true);

				// Cancelling stops the fetch, clears the pending item and removes the dialog, so
				// the next showDialog builds it afresh. Nothing happens when no task is pending.
				pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});

				dialog = pdialog;

				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Keeps or removes the share and refresh items. A refresh that started before the menu existed
	 * shows its progress now that the item is available.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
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

		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressWhenReady) {
				startRefreshing();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	/* Handles item selections */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
        Playlist.RepeatMode repeatMode = null;
        Playlist.ShuffleMode shuffleMode = null;
        String msg = null;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// The current-track item only shows the no_current_track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();

				eventName();
				getString(R.string.Audio623135_activity_title);
				break;

			case R.id.share:
				String nowPlayingText = "";

				// Share text comes from the prepared player, with the URL appended for URL items.
				// Otherwise it comes from the playlist's current item, and the MenuActionHandler
				// title fills it when still empty.
				if (audioService != null && audioService.isPrepared()) {
					final String currentTitle = audioService.getNowPlayingText();

					if (currentTitle != null && currentTitle.length() > 0 &&
							!currentTitle.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, currentTitle);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isUrl()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText = nowPlayingText + " ";
						}
						nowPlayingText = nowPlayingText + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (nowPlayingText.length() == 0) {
					nowPlayingText =
							getString(R.string.listening_to,
								MenuActionHandler.getTitle(this, selectedIndex));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);
				break;

			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			case R.id.shuffle_mode_on:
				if (shuffleMode == null) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				}
				setShuffleMode(shuffleMode, msg);
				retVal = false;
				break;

			case R.id.repeat_mode_off:
				repeatMode = Playlist.RepeatMode.OFF;
			case R.id.repeat_mode_single:
				if (repeatMode == null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
				}
			case R.id.repeat_mode_all:
				if (repeatMode == null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				}

				// Without a playlist, the repeat choice is not applied and super gets the item.
				if (playlist != null) {
                    setRepeatMode(repeatMode, msg);
                } else {
                    retVal = false;
                }
				break;

			case R.id.stop:
                if (audioService != null) {
                    Intent stopPlayer = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
                    startService(stopPlayer);
                }
				break;

			default:
				retVal = false;
				break;
		}

		return retVal || super.onOptionsItemSelected(item);
	}

	private static String eventName() {
		return "Audio".toLowerCase() + AS_EVENT_SUFFIX;
	}

	/**
	 * Seeds the manager's static current playlist with an expander built with this id, mode and
	 * owner but without addTracks, then passes the resource array ids and asks for a save after
	 * expanding. The refresh progress runs until the EXPANDED or ERROR_EXPANDING broadcast.
	 */
	private void expandPlaylist() {
		Intent expandPlaylist = new Intent("com.mivorio.dev609878.app582424.Audio623135.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio623135_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio623135/playlist_582424_609878_623135";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Playlist expanded = expander.build();
		Audio623135_PlaylistManager.setCurrentPlaylist(expanded);
		expandPlaylist.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio623135_track_files);
		expandPlaylist.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio623135_track_titles);
		expandPlaylist.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio623135_track_descriptions);
		expandPlaylist.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio623135_track_types);
		expandPlaylist.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME",
				"Audio623135_playlist.json");
		expandPlaylist.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandPlaylist);

		startRefreshing();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * sync task, unbinds both services, unregisters all receivers and drops cached views, so none
	 * of them outlive the visible period.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio623135_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}

		if (serviceBound) {
			unbindService(audioConnection);

			serviceBound = false;
			bindRequested = false;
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

		titleView = null;

		seekBar = null;

		stopRefreshing();
	}

	/**
	 * The scroll offset is read from the live view just before saving, so a rotated dialog reopens
	 * at the same place.
	 */
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

		if (pendingItem != null) {
			state.putParcelable("GettingTrackInfo", pendingItem);
		}
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				infoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		state.putString("TrackInfoTitle", infoTitle);
		state.putString("TrackInfoAlbum", infoAlbum);
		state.putString("TrackInfoArtist", infoArtist);
		state.putString("TrackInfoYear", infoYear);
		state.putString("TrackInfoShoutcast", infoShoutcast);
		state.putString("TrackInfoDescription", infoDescription);
		state.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		state.putBoolean("NeedRefreshAction", needRefresh);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	/**
	 * Checks the submenu items that match the current modes from the same getters the indicators
	 * use.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenu;
		MenuItem repeatMenu;

		shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu subMenu;

			subMenu = shuffleMenu.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode;
				MenuItem item;

				shuffleMode = getShuffleMode();

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					item = subMenu.findItem(R.id.shuffle_mode_off);
				} else {
					item = subMenu.findItem(R.id.shuffle_mode_on);
				}

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu subMenu;

			subMenu = repeatMenu.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode;
				int itemId;
				MenuItem item;

				repeatMode = getRepeatMode();
				itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;

					case OFF:
					default:
						break;
				}

				item = subMenu.findItem(itemId);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The list position is saved on every pause so refreshList can restore it.
		saveListPosition();
		retainedConfig = false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the activity is being recreated for a configuration change; onPause clears the
	 * mark again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * On return to an expandable playlist, resets the ads and re-syncs with the manager's last
	 * status: EXPANDED expands again, and SAVED reloads with the 24-hour age limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.reset();

			switch (Audio623135_PlaylistManager.readStatus(this)) {
				case EXPANDED:
					expandPlaylist();
					return;

				case SAVED:
					loadPlaylist(86400000L);
					break;

				default:
					break;
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onStart() {
		super.onStart();

		// Binds with the START action intent; the connection callback then reconciles playlists. A
		// pending bind is not repeated.
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			Intent service = new Intent("com.mivorio.dev609878.app582424.audio.action.START",
					null, this, AudioService.class);
			service.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
			bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev609878.app582424.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev609878.app582424.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev609878.app582424.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev609878.app582424.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev609878.app582424.broadcast.ERROR");
			// With the default category in each filter, broadcasts that carry that category still
			// match.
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
			IntentFilter filter;
			filter = new IntentFilter("com.mivorio.dev609878.app582424.Audio623135.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev609878.app582424.Audio623135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev609878.app582424.Audio623135.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev609878.app582424.Audio623135.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev609878.app582424.Audio623135.PlaylistManager.broadcast.ERROR");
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

		// Shows the idle state until the service connects and the connection callback syncs the
		// controls.
		updateControls();
	}

	/**
	 * Before Android M there is no runtime write-settings permission, so access counts as granted.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Records the pending request and offers to open the system write-settings screen for this
	 * package. onActivityResult continues the chain, and any refusal or cancel clears the request.
	 */
	private void ensureWriteSettings(final int requestType, final int position) {
		permRequestType = requestType;
		permRequestPosition = position;

		String rationaleMessage = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev609878.app582424"));
                        startActivityForResult(settingsIntent, SET_RINGTONE_ACTIVITY_RESULT);
                        break;

					default:
                        permRequestType = -1;
						permRequestPosition = -1;
						break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        permRequestType = -1;
						permRequestPosition = -1;
						break;
                }
            }
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				permRequestType = -1;
				permRequestPosition = -1;
			}
		};

		showConfirmDialog(rationaleMessage, confirmListener, cancelListener);
	}

	/**
	 * Anything except PHONE_TYPE_NONE counts as telephony, and so does a missing TelephonyManager.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager;
		boolean retVal = true;
		telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				retVal = false;
			}
		}
		return retVal;
	}

	private static boolean isExternalStorageMounted() {
		final String state = Environment.getExternalStorageState();

		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Records the pending request. Without the storage permission, it shows a rationale dialog
	 * when the system asks for one, then requests with permRequestType as the request code, and
	 * onRequestPermissionsResult finishes the request. With the permission, it applies the sound
	 * at once and clears the request.
	 */
	private void ensureStoragePermission(final int requestType, final int position) {
		permRequestType = requestType;
		permRequestPosition = position;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			boolean useRationale;

			useRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE);

			if (useRationale) {
				String rationaleMessage = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio623135.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permRequestType);
								break;

							default:
                                permRequestType = -1;
                                permRequestPosition = -1;
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                permRequestType = -1;
                                permRequestPosition = -1;
                                break;
                        }
                    }
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						permRequestType = -1;
						permRequestPosition = -1;
					}
				};

				showConfirmDialog(rationaleMessage, confirmListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestType);
			}
		} else {
			// Permission has already been granted
			int mediaType;

			switch (requestType) {
				case PERMISSION_REQUEST_RINGTONE:
					mediaType = RingtoneManager.TYPE_RINGTONE;
					setTrackAsSound(position, mediaType);
					break;

				case PERMISSION_REQUEST_NOTIFICATION:
					mediaType = RingtoneManager.TYPE_NOTIFICATION;
					setTrackAsSound(position, mediaType);
					break;

				case PERMISSION_REQUEST_ALARM:
					mediaType = RingtoneManager.TYPE_ALARM;
					setTrackAsSound(position, mediaType);
					break;

				default:
					break;
			}

			permRequestType = -1;
			permRequestPosition = -1;
		}
	}

	/**
	 * The same click listener serves both buttons and tells them apart by the which argument;
	 * dismissing the dialog runs the cancel listener.
	 */
	private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener onConfirmListener,
                                   final DialogInterface.OnCancelListener onCancelListener) {
		android.support.v7.app.AlertDialog.Builder dialogBuilder;

		dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);

		dialogBuilder
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onConfirmListener)
				.setNegativeButton(android.R.string.cancel, onConfirmListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * Empty or null messages show nothing. The single toast is created once and then only has its
	 * text changed.
	 */
	private void showToast(final String message) {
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

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * statusText is updated even when no title view is found, so saved state and later checks see
	 * the newest text.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * For -1, the accent becomes the contrast color of the toolbar theme color, and it keeps its
	 * previous value when no toolbar theme resolves. The secondary color blends the toolbar color
	 * with the accent, or equals the accent without a theme. Main controls get the accent, and the
	 * shuffle and repeat indicators get the secondary color.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int accentThemeId;

			accentThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (accentThemeId != 0) {
				color = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, accentThemeId));
				accentColor = color;
			}
		} else {
			accentColor = color;
		}

		secondaryColor = accentColor;

		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			int toolbarColor = ThemeUtils.getThemeColor(this, toolbarThemeId);
			secondaryColor = ThemeUtils.blendColors(toolbarColor, accentColor);
		}

		ImageView imageView;
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView;
		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Aligns a newly loaded list with the track the service is on before handing it over. If the
	 * service plays an unrelated playlist, the method returns before setPlaylist, so that playback
	 * is not disturbed.
	 */
	private void relinkPlaylist(Playlist playlist) {
		Playlist activePlaylist;

		if (audioService != null && playlist != null) {
			activePlaylist = audioService.getPlaylist();

			if (activePlaylist != null) {
				Playlist.prepare();

				if (!activePlaylist.isIdenticalTo(this.playlist)) {
					if (!activePlaylist.isSamePlaylist(playlist)) {
						return;
					}

					// move the new playlist to the track the service is on
					int currentIndex;
					AudioItem currentTrack;

					// The service list's index is trusted only when its item matches the service's
					// current item. Otherwise that item is looked up in the new list, first as an
					// item and then by uri; for example, a uri at index 4 of the old list and
					// index 6 of the new one gives index 6.
					currentIndex = activePlaylist.getCurrentIndex();

					if (currentIndex == -1 ||
							!AudioItem.areSame(activePlaylist.getItem(currentIndex),
									audioService.getCurrentItem())) {
						currentTrack = audioService.getCurrentItem();

						if (currentTrack != null) {
							currentIndex = playlist.indexOf(currentTrack);

							if (currentIndex == -1) {
								currentIndex = playlist.indexOfUri(currentTrack.uri);
							}
						} else {
							currentIndex = -1;
						}
					}

					if (playlist.isValidIndex(currentIndex)) {
						playlist.setCurrentIndex(currentIndex);
					}
				}

				playlist.playerState = audioService.getState();
			}

			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Creates the adapter the first time and swaps its playlist afterwards, restores the scroll
	 * position, then consumes a pending autoplay or refresh start.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio623135);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean activePointsToUs = playlist.isSamePlaylist(audioService.getPlaylist());

				// Autoplay starts only when the service is stopped, or paused on another playlist,
				// so it does not interrupt playback that is already running.
				if (audioService.isStopped() || (audioService.isPaused() && !activePointsToUs)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				refreshPending = false;
			}
            else if (refreshPending) {
				boolean activePointsToUs = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !activePointsToUs)) {
					playTrack(0);
				}
				refreshPending = false;
			}
		}
	}

	/**
	 * Saves the first fully visible row (0 when none is fully visible) in this activity's own
	 * preferences, along with the player state and current index.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int index;

			index = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor;

				editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", index);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private void restoreListPosition() {
		SharedPreferences prefs;

		prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null) {
			int index;

			index = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Runs its checks in order: storage mounted, playlist present, valid index, not a live stream,
	 * then a phone radio, which only the ringtone type requires. SetRingtoneService receives the
	 * item, the playlist folder and the type.
	 */
	private void setTrackAsSound(final int itemIndex, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
	}

	/**
	 * Any type other than ringtone, notification or alarm throws IllegalArgumentException.
	 */
	private String soundTypeName(final int ringtoneType) {
		int typeResourceId;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeResourceId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeResourceId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				typeResourceId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(typeResourceId);
	}

	/**
	 * False for a null URI or one equal to lastBadHtml; a null lastBadHtml never matches a
	 * non-null URI.
	 */
	private boolean hasNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Moves the playlist's current index even when the service is absent. The adapter then
	 * supplies the item, and without one nothing starts.
	 */
	private void playTrack(int index) {
        if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioItem selectedItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			selectedItem = adapter.getItem(index);
		}

		if (selectedItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent startPlayer;
			startPlayer = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			startPlayer.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX", index);
			startService(startPlayer);

			// Cleared so the next title update looks the view up again.
			titleView = null;

			// When unbound, binding uses the same play intent, and the connection callback updates
			// the controls instead of this method.
			if (!serviceBound) {
				bindRequested = true;

				bindService(startPlayer, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updateControls();
        }
    }

}
