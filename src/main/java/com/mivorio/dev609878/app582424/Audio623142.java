/*
 * Drives an audio playlist screen. It shows the track list, the playback controls and a track-info
 * dialog, and it lets the user set a track as a ringtone, notification or alarm sound, share it,
 * or download it. Playback runs in a bound AudioService and downloads in a bound
 * AudioCacheService. Playlist loading, expanding and saving run in Audio623142_PlaylistManager,
 * which gets its playlist through a static handoff and answers with local broadcasts. onStart
 * binds the services and registers the receivers, and onStop undoes both. Receivers and service
 * callbacks then refresh the list, the seek bar, the buttons and the shuffle and repeat icons from
 * the shared playlist and service fields.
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
 * The activity is also the adapter's click and context-menu listener, so list rows route track
 * selection and menu building back here.
 */
public class Audio623142 extends MivorioActivity
	implements View.OnClickListener,
				PlaylistAdapter.ContextMenuListener,
				PlaylistAdapter.PlaylistAdapterCallback {

	/**
	 * Returns the string array resource that lists the activity classes for this screen.
	 */
	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio623142_activity_title);
	}

	/**
	 * Ads are shown only when the shared static gate allows them for the key "none".
	 */
	@Override
	protected final boolean shouldShowAds() {
		return ratingPrompt.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Static, so the value is shared by every instance of this screen in the process.
	 */
	private static boolean sAllowVolumeControl = true;
	/**
	 * Static gate object queried by shouldShowAds; one instance is shared across recreations of
	 * the activity.
	 */
	private static MivorioActivity.AdGate ratingPrompt = new MivorioActivity.AdGate();

	/**
	 * Last text passed to setTrackTitle. It is saved in the instance state, and updateControls
	 * compares it with the "no track" string to decide whether to reload the title from the
	 * service.
	 */
	private String statusText;
	/**
	 * Service reference taken from the binder in onServiceConnected and cleared in onDestroy. Most
	 * playback paths check it for null before use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Cache service reference set in cacheServiceConnection. When it is null, the download and
	 * delete actions fall back to starting the service with an intent.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	// Background task to sync cached items with the current playlist
	private CacheSyncTask cacheSyncTask;

	/**
	 * Last toolbar background colour accepted by applyColors; -1 from the caller leaves it
	 * unchanged.
	 */
	private int toolbarBackgroundColor;
	/**
	 * View inflated for dialog 2. onPrepareDialog fills it and onSaveInstanceState reads its
	 * scroll offset.
	 */
	private View trackInfoView;

	/* ================ */
	/* track info stuff */
	// state for when entering and leaving track info
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * True while the track-info dialog is open. The dialog's OK and cancel handlers clear it, and
	 * onCreate reads it back from the saved state.
	 */
	boolean showingTrackInfo;
	/**
	 * True when the track resource arrays describe a playlist that must be expanded. In that case
	 * the playlist is loaded, saved and refreshed through the playlist manager instead of being
	 * built in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, refreshPlaylistView and onServiceConnected start track 0 once. onCreate clears it,
	 * so in the code shown it is never true.
	 */
	private boolean needsScrollToTrack;
	/**
	 * Set by onRetainCustomNonConfigurationInstance during a configuration change and reset in
	 * onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The refresh menu item, held only while needRefreshAction keeps it in the menu, so the
	 * progress helpers can expand or collapse its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh-progress request made before the menu existed. onCreateOptionsMenu
	 * replays it, and onSaveInstanceState keeps it across recreation.
	 */
	private boolean refreshProgressActive;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * The activity's playlist. It may be replaced by the manager's loaded list or by the service's
	 * list when both describe the same playlist.
	 */
	private Playlist playlist;

	private PendingTask pendingTask;
	/**
	 * Passed to MenuActionHandler.getTitle when the share text would otherwise be empty.
	 */
	int currentTrackIndex = -1;
	/**
	 * Pending group and item ids (-1 means none) carry a sound-setting request across the
	 * permission dialog, the system settings screen and the permission callback. The group id also
	 * serves as the permission request code.
	 */
	private int pendingGroupId = -1;
	private int pendingItemId = -1;

	/**
	 * Set from PodcastPreferences in onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast reused by showToast, so a new message replaces the text on screen instead of
	 * queueing another toast.
	 */
	private Toast toast = null;

	/**
	 * Starting colours. applyThemeColors, called at the end of onCreate, replaces both before the
	 * indicators are drawn.
	 */
	private int accentColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * Binding flags set in the connection callbacks and cleared in onStop. They stop onStart and
	 * playTrack from binding the same service twice.
	 */
	private boolean serviceBound = false;
	private boolean cacheServiceBound;
	private AudioCacheServiceReceiver cacheServiceReceiver;

	/**
	 * Switches that control which context-menu entries are added and acted on. Each one is checked
	 * both when the menu is built and when an entry is selected.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareItemEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Visibility to apply on the blinker's next tick; each tick flips it.
	 */
	private boolean blinkVisible = false;

	/**
	 * Main-thread handler used to post dialog changes out of the current dialog callback.
	 */
	private final Handler handler = new Handler();

	/**
	 * Rotation of the default display, recorded in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Track index requested through the "AutoPlayTrack" intent extra (-1 means none). It is
	 * consumed once by refreshPlaylistView or onServiceConnected, whichever gets both a playlist
	 * and the service first.
	 */
	private int autoPlayTrack = -1;

	// Controls
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Tick action for the paused-state blinker. Each tick shows or hides the current-time label
	 * and flips blinkVisible, so the label alternates while paused. resetStatusBlink stops it and
	 * leaves the label visible.
	 */
	private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});


	/**
	 * Internal helper to set the refresh menu item to "in progress"
	 */
	private void collapseRefreshAction() {
		boolean startProgress = true;
		if (refreshMenuItem != null) {
			startProgress = false;
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
		refreshProgressActive = startProgress;
	}

	/**
	 * Ends refresh progress by collapsing the action view. It clears the pending flag whether or
	 * not the item exists.
	 */
	private void expandRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshProgressActive = false;
	}

	/**
	 * Helper to update the state of the playback controls
	 */
	private void updateControls() {
		// Looked up again on each call because onStop nulls the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		} else if (audioService == null || !isPlaylistPlaying()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			resetStatusBlink();

			// The list is refreshed so rows drop any playing highlight when this playlist is not
			// the one in the service.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}

		seekBar.setEnabled(true);

		// Until the service reports itself prepared, the duration is not used and the bar is left
		// at zero.
		if (audioService.isPrepared()) {
			seekBar.setMax(audioService.getDuration());
			// The title is reloaded from the service only when no title is showing or it is still
			// the default. playTrack nulls trackTitleView to force this reload for a new track.
			if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
				// Init the track title
				setTrackTitle(audioService.getNowPlayingText());
			}
			int position = audioService.getCurrentPosition();
			// A position of -1 from the service is shown as 0:00. For example, a position of 65000
			// is shown through TimeFormatter instead.
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
			} else {
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}

			int trackLength = audioService.getDuration();
			setTotalTimeText(trackLength != -1 ? TimeFormatter.format(trackLength) : "0:00");
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressRunnable, 1000);
			}
		} else {
			seekBar.setProgress(0);
		}

		// A new listener is attached on each call. Only user drags seek, and only when the service
		// is playing this playlist; otherwise the drag just moves the time label.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public final void onProgressChanged(SeekBar seeker, int progress, boolean fromUser) {
				if (fromUser && audioService != null) {
					if (isPlaylistPlaying()) {
						audioService.seekTo(progress);
					}
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			}

			@Override
			public final void onStartTrackingTouch(SeekBar seeker) {
			}

			@Override
			public final void onStopTrackingTouch(SeekBar seeker) {
			}
		});

		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Passes the current playlist to the manager through its static slot, then starts the SAVE
	 * action. The manager must read that slot, so the slot is set before the service is started.
	 */
	private void savePlaylistToFile() {
		final Intent managerIntent = new Intent("com.mivorio.dev609878.app582424.Audio623142.PlaylistManager.action.SAVE", null, this, Audio623142_PlaylistManager.class);
		managerIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", "Audio623142_playlist.json");
		Audio623142_PlaylistManager.setLoadedPlaylist(playlist);
		startService(managerIntent);
	}

	/**
	 * Helper to reset the play status indicator
	 */
	private void resetStatusBlink() {
		if (statusBlinker != null && currentTimeView != null) {
			statusBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Helper to build the "Now playing" text
	 */
	private String buildNowPlayingText(final AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			final String title = item.title;
			if (title != null && title.length() > 0) {
				nowPlayingText = title;

				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;

				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					nowPlayingText += " (";
					if (hasArtist) {
						nowPlayingText += artist;
						if (hasAlbum) {
							nowPlayingText += ", " + album;
						}
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else if (hasAlbum) {
						nowPlayingText += album;
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else if (hasYear) {
						nowPlayingText += year;
					}
					nowPlayingText += ")";
				}

				if (item.isUrl()) {
					if (nowPlayingText.length() > 0) {
						// Add a space if the string isn't empty
						nowPlayingText += " ";
					}
					nowPlayingText += item.uri;
				}
			} else {
				final String url = item.uri;
				if (url != null && url.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}

		// The text is always passed through the listening_to format, even when it is empty.
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Helper to load the playlist from saved version
	 */
	private void requestPlaylistLoad(long maxAge) {
		final Intent managerIntent = new Intent("com.mivorio.dev609878.app582424.Audio623142.PlaylistManager.action.LOAD", null, this, Audio623142_PlaylistManager.class);
		managerIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", "Audio623142_playlist.json");
		managerIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(managerIntent);
	}

	/**
	 * Internal helper to extract the track info from an item. Fields may be empty
	 */
	private void fillTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		String shoutcastInfo;
		// The comparison is by reference against the shared empty instance returned by
		// ShoutcastInfo.empty().
		if (info == null || info == ShoutcastInfo.empty()) {
			// No stream info
			trackInfoTitle = item.title;
			shoutcastInfo = "";

		} else {
			// Have stream info
			final String nl = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + nl + nl + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			final StringBuilder sb = new StringBuilder();
			// A non-zero status is reported as online and zero as offline.
			sb.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
			sb.append(nl);
			sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
			sb.append(nl);
			sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
			sb.append(nl);
			sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
			sb.append(nl);
			sb.append(getString(R.string.metadata_bitrate, info.bitrate));

			shoutcastInfo = sb.toString();
		}
		trackInfoShoutcast = shoutcastInfo;

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";

		trackInfoDescription = item.description;
	}

	/**
	 * Internal helper to show the track info dialog
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		selectedItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Internal helper to set the shuffle indicator icon
	 */
	private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			switch (shuffleMode) {
				default:
				case SEQUENTIAL:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Set sequential or shuffle play order
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String userMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			// Switching to SHUFFLE reshuffles right away, and each switch back to SHUFFLE produces
			// a new order.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// The service list is not shuffled again when hasSameOrder reports that it already
			// matches the activity list's new order, so the two lists keep one common order.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean shouldShuffle = true;
				if (playlist != null && servicePlaylist.hasSameOrder(playlist)) {
					shouldShuffle = false;
				}
				if (shouldShuffle) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		// Save setting for next time
		final SharedPreferences prefs = getSettingsPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so a following getShuffleMode call already sees the
				// new value.
				ed.commit();
			}
		}

		if (userMessage != null && userMessage.length() > 0) {
			showToast(userMessage);
		}
	}

	/**
	 * Internal helper to set the repeat indicator icon
	 */
	private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				default:
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int cv = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					repeatIndicator.setColorFilter(cv);
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Set the repeat mode for the playlist
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String userMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		// Save setting for next time
		final SharedPreferences prefs = getSettingsPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", repeatMode.name());
				ed.commit();
			}
		}

		if (userMessage != null && userMessage.length() > 0) {
			showToast(userMessage);
		}
	}

	/**
	 * Helper to show a confirmation dialog
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Helper to update the play/pause/stop buttons
	 */
	private void updatePlayPauseButtons(final boolean isPlaying) {
		final boolean canPlay = isPlaying && isPlaylistPlaying();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(canPlay ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (canPlay) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Uri of the last live stream treated as bad. Track-info requests for this uri skip the
	 * network fetch. It is volatile because it may be read off the main thread, and it is kept in
	 * the instance state under LastBad7Html.
	 */
	volatile String lastBadHtml;

	/**
	 * Helper to compare the given url to the last bad one
	 */
	private boolean isDifferentFromLastHtml(final String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Internal helper when storage permission is needed before setting as sound
	 */
	private void ensureStoragePermission(final int groupId, final int itemId) {
		pendingGroupId = groupId;
		pendingItemId = itemId;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The user has denied this before, explain why it's needed
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio623142.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingGroupId);
								break;

							default:
								pendingGroupId = -1;
								pendingItemId = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingGroupId = -1;
						pendingItemId = -1;
					}
				});
			} else {
				// Ask for permission
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, groupId);
			}
			// The write waits for onRequestPermissionsResult; the pending ids stay set until then.
			return;
		}

		// Have permission, okay to write now
		switch (groupId) {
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

		// Pending ids are cleared after a direct write, so a later permission callback cannot
		// repeat the request.
		pendingGroupId = -1;
		pendingItemId = -1;
	}

	/**
	 * Internal helper to synchronize the caching status for items in the current playlist
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Set by the receiver before execute. Fields are read through this reference on the worker
		 * thread.
		 */
		Audio623142 activity;

		@Override
		protected final Boolean doInBackground(Void... params) {
			Playlist playlist = activity.playlist;
			if (playlist == null || activity.audioCacheService == null) {
				return false;
			}

			boolean didUpdate = false;

			boolean prefetchEnabled = CachePolicy.isCacheEnabled();
			boolean queueEnabled = CachePolicy.isDownloadAllowed();

			if (activity.audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());
				// When the service plays another playlist, the empty item is used, so no item here
				// counts as current.
				AudioItem servicePlaylistItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

				int itemCount = playlist.size();
				// The loop checks isCancelled on each item, so a newer broadcast or onStop can end
				// the pass early.
				for (int index = 0; index < itemCount && !isCancelled(); ++index) {
					AudioItem item = playlist.getItem(index);
					if (item == null) {
						continue;
					}

					String itemUrl = item.uri;
					boolean isCurrentItem = item.isSameAs(servicePlaylistItem);

					// Update status for items in the cache that have changed
					if (activity.audioCacheService.containsItem(itemUrl)) {
						CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
						if (cacheItem.marked) {
							// Cached item gone?
							if (!prefetchEnabled || !isFileCached(activity, cacheItem.fileName)) {
								activity.audioCacheService.setMarked(itemUrl, false);
								didUpdate = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							// Downloaded new item?
							if (prefetchEnabled && isFileCached(activity, cacheItem.fileName)) {
								activity.audioCacheService.setMarked(itemUrl, true);
							} else {
								activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
							}
							didUpdate = true;
						}

						CacheItem.CacheState cacheState = cacheItem.state;
						// Queued items start downloading only when downloads are allowed and the
						// item is a downloadable file and not a live stream.
						if (queueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
							if (item.isDownloadable() && !item.type.isLiveStream()) {
								activity.audioCacheService.download(item.uri);
							}
						} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
							// No longer the playing item
							if (!samePlaylist || !isCurrentItem) {
								activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
								didUpdate = true;
							}
						}
					}

					// Runs whether or not the item was already cached, so the current track always
					// receives its live state.
					if (samePlaylist && isCurrentItem) {
						if (activity.audioService.isPlaying()) {
							activity.audioCacheService.setStatus(
									itemUrl, (activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING)
							);
							didUpdate = true;
						} else if (activity.audioService.isPaused()) {
							activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.PAUSED);
							didUpdate = true;
						}
					}
				}
			} else {
				// Without a bound service, only the mark and download reconciliation runs. Play
				// states are left as they are.
				int itemCount = playlist.size();
				for (int index = 0; index < itemCount && !isCancelled(); ++index) {
					final AudioItem item = playlist.getItem(index);
					if (item == null) {
						continue;
					}

					String itemUrl = item.uri;

					// Update status for items in the cache that have changed
					if (activity.audioCacheService.containsItem(itemUrl)) {
						CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
						if (cacheItem.marked) {
							// Cached item gone?
							if (!prefetchEnabled || !isFileCached(activity, cacheItem.fileName)) {
								activity.audioCacheService.setMarked(itemUrl, false);
								didUpdate = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							// Downloaded new item?
							if (prefetchEnabled && isFileCached(activity, cacheItem.fileName)) {
								activity.audioCacheService.setMarked(itemUrl, true);
							} else {
								activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
							}
							didUpdate = true;
						}
					}
				}
			}

			return didUpdate;
		}

		@Override
		protected final void onPostExecute(Boolean updated) {
			// A cancelled task never touches the adapter.
			if (!isCancelled()) {
				if (updated && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and the file at the cache
	 * service's resolved path exists.
	 */
	private static boolean isFileCached(final Audio623142 activity, final String filePath) {
		return activity.audioCacheService != null && filePath != null && filePath.length() > 0
				&& new File(activity.audioCacheService.getFilePath(filePath)).exists();
	}

	/**
	 * Resync with the current playlist if needed
	 */
	private void syncPlaylistWith(final Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Runs before any of the playlist comparisons below.
				Playlist.prepare();
				if (!servicePlaylist.isIdenticalTo(playlist)) {
					// A service playing some other playlist is left untouched, and the method
					// returns without handing it the new list.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int newIndex = servicePlaylist.getCurrentIndex();
					if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
						AudioItem playlistItem = audioService.getCurrentItem();
						if (playlistItem != null) {
							newIndex = newPlaylist.indexOf(playlistItem);
							if (newIndex == -1) {
								newIndex = newPlaylist.indexOfUri(playlistItem.uri);
							}
						} else {
							newIndex = -1;
						}
					}

					// An index not found in the new list (-1) leaves its current index as it was.
					if (newPlaylist.isValidIndex(newIndex)) {
						newPlaylist.setCurrentIndex(newIndex);
					}
				}
				// Copies the service's playback state so the list shows the same state as the
				// player.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Helper to configure and show the toast prompt
	 */
	private void showToast(final String promptMessage) {
		if (promptMessage != null && promptMessage.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(promptMessage);
				toast.show();
			}
		}
	}

	/**
	 * Get permission to write to system settings
	 */
	private void requestWriteSettingsPermission(final int groupId, final int itemId) {
		pendingGroupId = groupId;
		pendingItemId = itemId;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// User agreed, show system settings
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev609878.app582424"));
						startActivityForResult(intent, 50);
						break;

					default:
						pendingGroupId = -1;
						pendingItemId = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingGroupId = -1;
				pendingItemId = -1;
			}
		});
	}

	/**
	 * Helper to set the total time text label
	 */
	private void setTotalTimeText(final String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Helper to set the colors for the controls
	 */
	private void applyThemeColors(final int color) {
		if (color == -1) {
			int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeAttr != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
			}
		} else {
			accentColor = color;
		}

		// Both colours must be set before updateShuffleIcon and updateRepeatIcon run, because
		// those methods read them.
		inactiveColor = accentColor;
		int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeAttr != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeAttr), accentColor);
		}

		ImageView button = (ImageView) findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView) findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView labelView = (TextView) findViewById(R.id.track_title);
		if (labelView != null) {
			labelView.setTextColor(accentColor);
		}

		labelView = (TextView) findViewById(R.id.time_current);
		if (labelView != null) {
			labelView.setTextColor(accentColor);
		}

		button = (ImageView) findViewById(R.id.prev);
		if (button != null) {
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView) findViewById(R.id.next);
		if (button != null) {
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		labelView = (TextView) findViewById(R.id.time_total);
		if (labelView != null) {
			labelView.setTextColor(accentColor);
		}
	}

	/**
	 * Helper to set a sound type
	 */
	private void setAsSound(final int itemIndex, final int soundType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		} else if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		final AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		} else if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		} else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		final Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
		ringtoneIntent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.AUDIO_ITEM", item);
		ringtoneIntent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		ringtoneIntent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.RINGTONE_TYPE", soundType);
		startService(ringtoneIntent);
	}

	/**
	 * Helper to set the current time text label
	 */
	private void setCurrentTimeText(final String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Start playback on a track
	 */
	private void playTrack(final int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if (item == null || audioService == null) {
			return;
		}

		audioService.setPlaylist(playlist);
		audioService.startPosition = 0;
		audioService.setAutoResume(false);
		final Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio623142.this, audioService.getClass());
		playIntent.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX", trackIndex);
		startService(playIntent);
		// updateControls reloads the title from the service only when this view reference is null,
		// so clearing it makes the new track's title appear.
		trackTitleView = null; // Force reset the status

		// Bind to the service if necessary
		if (!serviceBound) {
			// Marks the bind as requested so onStart does not bind a second time before
			// onServiceConnected sets serviceBound.
			bindRequested = true;
			bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateControls();
		}
	}

	/**
	 * Helper to set the title text label
	 */
	private void setTrackTitle(final String titleText) {
		statusText = titleText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(titleText);
		}
	}

	/**
	 * Helper to get the sound type name for messages
	 */
	private String getSoundTypeName(final int soundType) {
		int resId;
		switch (soundType) {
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
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(resId);
	}

	/**
	 * Produces "audio_event".
	 */
	private static String buildEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Internal helper to expand the playlist
	 */
	private void expandPlaylist() {
		final Intent managerIntent = new Intent("com.mivorio.dev609878.app582424.Audio623142.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio623142_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Audio623142/playlist_582424_609878_623142";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio623142_PlaylistManager.setLoadedPlaylist(builder.build());
		managerIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILES_RES_ID", R.array.Audio623142_track_files);
		managerIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio623142_track_titles);
		managerIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio623142_track_descriptions);
		managerIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio623142_track_types);
		managerIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", "Audio623142_playlist.json");
		managerIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(managerIntent);
		collapseRefreshAction();
	}

	/**
	 * Refresh the playlist display
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			// Not inflated yet
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio623142));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Reads as stopped, or paused on another playlist: a track paused on this same
				// playlist is left for the user to resume.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!needsScrollToTrack) {
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}

			needsScrollToTrack = false;
		}
	}

	/**
	 * Internal helper to get the application's settings
	 */
	private SharedPreferences getSettingsPrefs() {
		return getSharedPreferences("com.mivorio.dev609878.app582424.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Get the current repeat mode
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatMode();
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

	/**
	 * Get the current shuffle mode
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Helper to read the saved repeat mode
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		final Playlist.RepeatMode repeatMode;

		final SharedPreferences prefs = getSettingsPrefs();
		if (prefs != null) {
			// A stored string that names no RepeatMode constant makes valueOf throw
			// IllegalArgumentException.
			final String repeatString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatString);
		} else {
			repeatMode = null;
		}

		return repeatMode;
	}

	/**
	 * Helper to read the saved shuffle mode
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		final Playlist.ShuffleMode shuffleMode;

		final SharedPreferences prefs = getSettingsPrefs();
		if (prefs != null) {
			// Same rule as the repeat mode: the stored name must match a ShuffleMode constant, or
			// valueOf throws.
			final String shuffleString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleString);
		} else {
			shuffleMode = null;
		}

		return shuffleMode;
	}

	/**
	 * Restore the list position
	 */
	private void restoreListPosition() {
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Save the list position
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION) {
				// Default to top
				firstVisible = 0;
			}

			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", firstVisible);

					if (playlist != null) {
						ed.putString("playerState", playlist.playerState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * Means the bound service holds this same playlist, not that audio is sounding. Most control
	 * and receiver paths check this before acting on service state.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Helper to check if the app may change system settings
	 */
	private boolean canWriteSettings() {
		boolean can = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			can = Settings.System.canWrite(this);
		}
		return can;
	}

	/**
	 * Helper to check if device can treat itself as a phone
	 */
	private boolean hasTelephony() {
		boolean hasPhone = true;
		final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			hasPhone = false;
		}
		return hasPhone;
	}

	/**
	 * Helper to check if external storage is mounted
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}


//====================================================


	/**
	 * Applies the toolbar colors to the playback controls
	 */
	@Override
	protected final void applyColors(final int toolbarBackgroundColor, final int toolbarForegroundColor) {
		if (toolbarBackgroundColor != -1) {
			this.toolbarBackgroundColor = toolbarBackgroundColor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarBackgroundColor);
			}
		}

		applyThemeColors(toolbarForegroundColor);
	}

	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int itemIndex) {
		if (playlist == null || !playlist.isValidIndex(itemIndex)) {
			return;
		}

		final AudioItem item = playlist.getItem(itemIndex);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneEnabled && hasTelephony()) {
			menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled) {
			menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled) {
			menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareItemEnabled) {
			menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
		}

		if (item != null && item.isDownloadable()) {
			menu.add(11, itemIndex, 0, R.string.audio_context_menu_download_and_play);
			menu.add(12, itemIndex, 0, R.string.audio_context_menu_download);
			menu.add(13, itemIndex, 0, R.string.audio_context_menu_cancel_download);
			menu.add(19, itemIndex, 0, R.string.audio_context_menu_delete_download);
		}
	}

	@Override
	public final void onTrackSelected(final int index) {
		// Negative indexes, such as a row with no position, are ignored.
		if (index < 0) {
			return;
		}

		// Set the player state
		playTrack(index);

		buildEventName();
		getString(R.string.Audio623142_activity_title);
	}

	/**
	 * Item whose track info is being fetched. It is saved under GettingTrackInfo so a recreated
	 * activity can show the progress dialog again.
	 */
	AudioItem selectedItem;
	/**
	 * Running info fetch. It is cancelled by the progress dialog's cancel and by onDestroy, and
	 * cleared by showTrackInfo.
	 */
	TrackInfoTask trackInfoTask;

	@Override
	public final void refreshAds() {
		super.refreshAds();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the return from the write-settings screen opened by
		// requestWriteSettingsPermission. With access granted and a request pending, it moves on
		// to the storage step. Otherwise the request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingGroupId != -1 && pendingItemId != -1) {
					ensureStoragePermission(pendingGroupId, pendingItemId);
				}
			} else {
				pendingGroupId = -1;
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
	public void onClick(final View view) {
		if (view == null) {
			return;
		}

		final int viewId = view.getId();
		// Buttons act through service intents. Play starts the current index (0 without a
		// playlist). Prev and next go to the service only when it plays this playlist, and
		// otherwise just move the local cursor. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
		// ALL_TRACKS.
		switch (viewId) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					final Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio623142.this, audioService.getClass());
					playIntent.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					buildEventName();
					getString(R.string.Audio623142_activity_title);
					return;
				}
				break;

			case R.id.pause:
				if (audioService != null) {
					final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio623142.this, audioService.getClass());
					startService(pauseIntent);
					return;
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio623142.this, audioService.getClass());
					startService(stopIntent);
					return;
				}
				break;

			case R.id.prev:
				if (isPlaylistPlaying()) {
					final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Audio623142.this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return;

			case R.id.next:
				if (isPlaylistPlaying()) {
					final Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio623142.this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return;

			case R.id.indicator_shuffle:
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				return;

			case R.id.indicator_repeat:
				switch (getRepeatMode()) {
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
				return;

			default:
				break;
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int itemIndex = item.getItemId();
		if (itemIndex != -1) {
			final int contextMenuGroup = item.getGroupId();
			switch (contextMenuGroup) {
				case 1:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(contextMenuGroup, itemIndex);
						} else {
							requestWriteSettingsPermission(contextMenuGroup, itemIndex);
						}
					}
					break;

				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(contextMenuGroup, itemIndex);
						} else {
							requestWriteSettingsPermission(contextMenuGroup, itemIndex);
						}
					}
					break;

				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(contextMenuGroup, itemIndex);
						} else {
							requestWriteSettingsPermission(contextMenuGroup, itemIndex);
						}
					}
					break;

				case 4:
					if (shareItemEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(itemIndex);
							if (audioItem != null) {
								String nowPlayingText = buildNowPlayingText(audioItem);
								if (nowPlayingText.length() == 0) {
									// Fallback share text built from the title that
									// MenuActionHandler gives for currentTrackIndex.
									String appName = MenuActionHandler.getTitle(this, currentTrackIndex);
									nowPlayingText = getString(R.string.listening_to, appName);
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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

				case 6:
					// Track info
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							selectedItem = audioItem;
							// Dialog 3 starts the fetch in onPrepareDialog using selectedItem, so
							// the item must be set before showDialog runs.
							showDialog(3);
						}
					}
					break;

				case 11:
					// Download, then play
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Each PendingIntent gets its own IdGenerator request code. Intents
							// that differ only in extras would otherwise match an existing
							// PendingIntent and reuse its extras.
							final int pendingId = IdGenerator.next();
							final Playlist currentPlaylist = playlist;
							final String itemTitle = audioItem.title;

							Intent playIntent = new Intent("com.mivorio.dev609878.app582424.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX", itemIndex);
							playIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_MANAGER_PREFIX", Audio623142_PlaylistManager.getActionPrefix());
							if (itemTitle != null && !itemTitle.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev609878.app582424.extra.TITLE", itemTitle);
							}

							final Intent managerIntent = Audio623142_PlaylistManager.createLoadIntent(this, "Audio623142_playlist.json");
							// The play intent carries a pending LOAD intent for the playlist file,
							// so the service can reload the playlist when the download finishes.
							playIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), managerIntent, 0));
							PendingIntent playPendingIntent = PendingIntent.getService(this, pendingId, playIntent, 0);

							if (playPendingIntent != null) {
								// If the cache service is bound, it is called directly. Otherwise
								// a DOWNLOAD intent with autoplay and the play PendingIntent
								// starts it.
								if (audioCacheService != null) {
									audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
								} else {
									// Enqueue the download
									final Intent downloadIntent = new Intent("com.mivorio.dev609878.app582424.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY_INTENT", playPendingIntent);
									startService(downloadIntent);
								}
								buildEventName();
								getString(R.string.Audio623142_activity_title);
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				case 12:
					// Download for offline use
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService == null) {
								final Intent downloadIntent = new Intent("com.mivorio.dev609878.app582424.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY", false);
								startService(downloadIntent);
							} else {
								audioCacheService.download(audioItem.uri);
							}
						}
					}
					break;

				case 13:
					// Cancel the download
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;

				case 14:
				case 15:
					playTrack(itemIndex);
					buildEventName();
					getString(R.string.Audio623142_activity_title);
					break;

				case 16:
					// Pause the current track
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;

				case 17:
					// Stop the current track
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;

				case 18:
					// Reset the playback position
					if (audioService != null && playlist != null) {
						boolean updated = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
							}
							updated = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
							updated = true;
						}

						if (updated) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case 19:
					// Delete the offline copy
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							if (audioCacheService == null) {
								final Intent deleteIntent = new Intent("com.mivorio.dev609878.app582424.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							} else {
								audioCacheService.deleteCachedFile(audioItem.uri);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio623142_activity_title);

		// Without a new inflated id, the inflated controls take the stub's layout ids, and
		// findViewById calls that use them still work after inflation.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			final View stubInflated = stub.inflate();
			if (stubInflated == null) {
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

		// Initialize the list view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Becomes true when the track-info dialog was open or a fetch was pending. In that case
		// the playlist is loaded with a max age of 0 instead of one day.
		boolean hasShowingTrackInfo = false;
		if (savedInstanceState != null) {
			hasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = hasShowingTrackInfo;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			selectedItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (selectedItem != null) {
				hasShowingTrackInfo = true;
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

			refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent activityIntent = getIntent();
		// autoPlayTrack is read only on a fresh start, so recreation does not replay the track.
		if (activityIntent != null && savedInstanceState == null) {
			autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
			activityIntent.getBooleanExtra("fromNotification", false);
		}

		needsScrollToTrack = false;
		// If the manager is already loading or expanding, a new request is not sent. On a fresh
		// start it only recomputes the refresh flags, and it shows progress again when an
		// expansion is running.
		if (!Audio623142_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio623142_track_types, R.array.Audio623142_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// Max age is 0 when track info was open or pending, and otherwise 86400000 ms (one
				// day).
				requestPlaylistLoad(!showingTrackInfo && !hasShowingTrackInfo ? 86400000L : 0L);
			} else {
				// Non-expandable playlists are built in place from the four resource arrays and
				// shown right away, with no manager round trip.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Audio623142/playlist_582424_609878_623142";
				Playlist.PlaylistExpander expander = builder.addTracks(this, R.array.Audio623142_track_files, R.array.Audio623142_track_titles,
						R.array.Audio623142_track_descriptions, R.array.Audio623142_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio623142_track_types, R.array.Audio623142_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio623142_PlaylistManager.isExpanding(this)) {
				collapseRefreshAction();
			}
		}


		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Set the initial rotation
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(final DialogInterface dialog, final int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(final DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();

			case 3:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							selectedItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;

			default:
				break;
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Hide/show the share item
		if (shareMenuEnabled) {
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

		// Hide/show the refresh item
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressActive) {
				collapseRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		selectedItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean consumedMenuEvent = false;

		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumedMenuEvent = true;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumedMenuEvent = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumedMenuEvent = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumedMenuEvent = true;
				}
				break;

			case R.id.refresh:
				saveListPosition();
				expandPlaylist();

				buildEventName();
				getString(R.string.Audio623142_activity_title);

				consumedMenuEvent = true;
				break;

			case R.id.share:
				String nowPlayingText = "";
				if (audioService != null && audioService.isPrepared()) {
					final String title = audioService.getNowPlayingText();
					// The service's default "no track" text is not shared.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, title);
					}

					final AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isUrl()) {
						if (nowPlayingText.length() > 0) {
							// Add a space if the string isn't empty
							nowPlayingText += " ";
						}
						nowPlayingText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (nowPlayingText.length() == 0) {
					String appName = MenuActionHandler.getTitle(this, currentTrackIndex);
					nowPlayingText = getString(R.string.listening_to, appName);
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);

				consumedMenuEvent = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio623142.this, audioService.getClass());
					startService(stopIntent);
				}
				consumedMenuEvent = true;
				break;

			default:
				break;
		}

		return consumedMenuEvent || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		saveListPosition();

		retainingInstance = false;
	}

	/**
	 * Set when a bind to the audio service has been started and not yet connected. onStop clears
	 * it together with serviceBound.
	 */
	private boolean bindRequested = false;

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2:
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistDivider = trackInfoView.findViewById(R.id.artist_line);
					TextView artistLabel = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistDivider != null) {
							artistDivider.setVisibility(View.VISIBLE);
						}
						if (artistLabel != null) {
							artistLabel.setText(trackInfoArtist);
							artistLabel.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistDivider != null) {
							artistDivider.setVisibility(View.GONE);
						}
						if (artistLabel != null) {
							artistLabel.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumDivider = trackInfoView.findViewById(R.id.album_line);
					TextView albumLabel = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumDivider != null) {
							albumDivider.setVisibility(View.VISIBLE);
						}
						if (albumLabel != null) {
							albumLabel.setText(trackInfoAlbum);
							albumLabel.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumDivider != null) {
							albumDivider.setVisibility(View.GONE);
						}
						if (albumLabel != null) {
							albumLabel.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearDivider = trackInfoView.findViewById(R.id.year_line);
					TextView yearLabel = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearDivider != null) {
							yearDivider.setVisibility(View.VISIBLE);
						}
						if (yearLabel != null) {
							yearLabel.setText(trackInfoYear);
							yearLabel.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearDivider != null) {
							yearDivider.setVisibility(View.GONE);
						}
						if (yearLabel != null) {
							yearLabel.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastLabel = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastDivider != null) {
							shoutcastDivider.setVisibility(View.VISIBLE);
						}
						if (shoutcastLabel != null) {
							shoutcastLabel.setText(trackInfoShoutcast);
							shoutcastLabel.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastDivider != null) {
							shoutcastDivider.setVisibility(View.GONE);
						}
						if (shoutcastLabel != null) {
							shoutcastLabel.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionLabel = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionDivider != null) {
							descriptionDivider.setVisibility(View.VISIBLE);
						}
						if (descriptionLabel != null) {
							descriptionLabel.setText(trackInfoDescription);
							descriptionLabel.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll position is restored after layout, since scrolling
								// before the content is measured would have no effect.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionDivider != null) {
							descriptionDivider.setVisibility(View.GONE);
						}
						if (descriptionLabel != null) {
							descriptionLabel.setVisibility(View.GONE);
						}
					}
				}
				break;

			case 3: {
				// Live streams whose uri matches lastBadHtml skip the network fetch and show only
				// the item's own fields.
				final AudioItem item = selectedItem;	// Keep as a local reference
				if (item != null) {
					if (item.type.isLiveStream()) {
						// Use the stream info
						if (isDifferentFromLastHtml(item.uri)) {
							selectedItem = item;
							ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new AudioItemTrackCallbacks(this, item));
							trackInfoTask = shoutcastTask;
							shoutcastTask.execute(item.uri);
						} else {
							showTrackInfo(item, ShoutcastInfo.empty());
						}
						break;
					}

					selectedItem = item;
					TrackInfoListener listener = new AudioItemTrackInfoCallback(this, item);

					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							String assetName = item.uri;
							// Asset names are resolved inside the playlist folder when one is set.
							// For example, folder "music" and uri "a.mp3" give "music/a.mp3".
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								assetName = folder + "/" + assetName;
							}

							final AssetFileDescriptor afd = getAssets().openFd(assetName);
							assetTask.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							selectedItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										showTrackInfo(item, ShoutcastInfo.empty());
									}
								});
							}
						}
					} else {
						StreamInfoTask streamTask = new StreamInfoTask(listener);
						trackInfoTask = streamTask;
						streamTask.execute(item.uri);
					}
				} else {
					// With nothing selected, for example after a restore without a pending item,
					// the progress dialog is removed on a later pass of the main loop and the
					// "unable to get track info" toast is shown.
					if (handler != null) {
						handler.post(new Audio623142TrackInfoErrorRunnable(this));
					}
				}
				break;
			}

			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Set the current shuffle play mode
		MenuItem playMode = menu.findItem(R.id.shuffle_mode);
		if (playMode != null) {
			SubMenu subMenu = playMode.getSubMenu();
			if (subMenu != null) {
				MenuItem choice = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (choice != null) {
					choice.setChecked(true);
				}
			}
		}

		playMode = menu.findItem(R.id.repeat_mode);
		if (playMode != null) {
			SubMenu subMenu = playMode.getSubMenu();
			if (subMenu != null) {
				int menuItemId;
				switch (getRepeatMode()) {
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;

					default:
					case OFF:
						menuItemId = R.id.repeat_mode_off;
						break;
				}

				MenuItem choice = subMenu.findItem(menuItemId);
				if (choice != null) {
					choice.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
		// A group id matches a request code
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
				break;
		}

		// Forget the pending item
		pendingGroupId = -1;
		pendingItemId = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.onRestart();
			PlaylistStatus status = Audio623142_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(86400000L);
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (selectedItem != null) {
			outState.putParcelable("GettingTrackInfo", selectedItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

		outState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Connect to the local audio service
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			final Intent startIntent = new Intent("com.mivorio.dev609878.app582424.audio.action.START", null, Audio623142.this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
			bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound)
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		// Register for broadcast state changes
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

		// Register for ringtone results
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
			IntentFilter filter = new IntentFilter("com.mivorio.dev609878.app582424.Audio623142.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev609878.app582424.Audio623142.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev609878.app582424.Audio623142.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev609878.app582424.Audio623142.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev609878.app582424.Audio623142.PlaylistManager.broadcast.ERROR");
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

		// Runs before the service connects as well, so the controls first show their reset state.
		updateControls();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Force save the state in case it was modified
		if (playlistExpandable && !Audio623142_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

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

		// Reset controls
		trackTitleView = null;
		seekBar = null;
		expandRefreshAction();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Reacts to playback broadcasts only while the service holds this playlist. State changes
	 * drive the buttons, the blinker and the title, and then refresh the list highlight. Position
	 * broadcasts move the bar. Text broadcasts set the title. Errors put the message in the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!isPlaylistPlaying()) {
				return;
			}

			if ("com.mivorio.dev609878.app582424.broadcast.STATE_CHANGED".equals(action)) {
				final String playStatus = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.STATE");
				intent.getIntExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);

				// valueOf needs the state extra to name a PlaybackState constant.
				switch (AudioService.PlaybackState.valueOf(playStatus)) {
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);

						resetStatusBlink();

						// Keep current status if it has a title different from default
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (statusBlinker != null) {
							statusBlinker.start();
						}
						break;

					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						resetStatusBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						resetStatusBlink();
						break;

					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev609878.app582424.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int newPosition = intent.getIntExtra("com.mivorio.dev609878.app582424.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPosition);
					setCurrentTimeText(TimeFormatter.format(newPosition));
				}
			} else if ("com.mivorio.dev609878.app582424.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String newPlayingText = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.NOW_PLAYING_TEXT");
				if (newPlayingText == null || newPlayingText.length() == 0) {
					newPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					newPlayingText = "";
				}
				setTrackTitle(newPlayingText);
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
	 * Any cache broadcast, whether a status change, download, delete or error, cancels the running
	 * sync and starts a new one bound to this activity.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio623142.this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * Registered for ringtone-set and error results; both actions are received without further
	 * handling.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev609878.app582424.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev609878.app582424.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies the manager's results. For LOADED and EXPANDED, the playlist comes from the
	 * manager's static slot and takes the stored repeat and shuffle modes. It is then synced with
	 * the service and shown. If the service had no playlist or the same one before the swap, it is
	 * handed the new list. NOT_LOADED starts an expansion, and an expansion error ends the refresh
	 * progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev609878.app582424.Audio623142.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares the service with
				// the previous list.
				boolean servicePlaylistUpdated = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio623142_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWith(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A loaded playlist is written back at once, which keeps the file in step with
					// the modes applied above.
					savePlaylistToFile();

					if (servicePlaylistUpdated) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateControls();
					if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (statusBlinker != null) {
							statusBlinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev609878.app582424.Audio623142.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Build the list automatically
				expandPlaylist();
			} else if ("com.mivorio.dev609878.app582424.Audio623142.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean servicePlaylistUpdated = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio623142_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWith(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (servicePlaylistUpdated) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				expandRefreshAction();
			} else if ("com.mivorio.dev609878.app582424.Audio623142.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev609878.app582424.Audio623142.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusString = intent.getStringExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							expandRefreshAction();
							break;

						default:
							break;
					}
				}
			}
		}
	}


	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// The binder holds a reference to the service, and get() may return null; later steps
			// check for it.
			audioService = (AudioService) (binder.serviceRef.get());
			serviceBound = true;

			updateControls();

			if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (statusBlinker != null) {
					statusBlinker.start();
				}
			}

			// Check if the playlist needs an update
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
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

				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					needsScrollToTrack = false;
				} else if (needsScrollToTrack) {
					playTrack(0);
					needsScrollToTrack = false;
				}
			}

			// Refresh player toolbar
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	// Defines callbacks for cache service binding
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) (binder.serviceRef.get());
			cacheServiceBound = true;

			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeCache("Audio623142_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Drops any pending task when the cache service goes away.
			cacheServiceBound = false;
			pendingTask = null;
		}
	};

	/**
	 * Progress tick. It copies the service position to the bar and the label, and it reposts
	 * itself every 1000 ms while the service is playing. The loop stops when the service is
	 * cleared, the bar is null (as after onStop), or playback ends. A position of -1 shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int newPosition = audioService.getCurrentPosition();
				if (newPosition != -1) {
					seekBar.setProgress(newPosition);
					setCurrentTimeText(TimeFormatter.format(newPosition));
				} else {
					seekBar.setProgress(newPosition);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};
}
