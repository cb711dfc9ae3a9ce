/*
 * Shows a fixed set of tracks as a playlist screen and mirrors the state of a bound playback
 * service and a bound download-cache service in its controls and list rows. When the track
 * resources are not expandable, onCreate builds the playlist directly from resource arrays.
 * Otherwise a playlist-manager service is asked to load, expand or save a JSON playlist file, and
 * its broadcasts, handled by PlaylistManagerReceiver, swap in the new list and hand it to
 * AudioService. onStart binds both services and registers four local broadcast receivers, and
 * onStop saves the list, unbinds and unregisters them again. Row context-menu actions are routed
 * by menu group id; the sound-setting actions pass through write-settings and storage permission
 * steps, with pendingRequestCode and pendingRingtoneType carrying the request across callbacks.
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

public class Audio623156 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.PlaylistAdapterCallback {

	/**
	 * Reconciles the cache service's entries for every track of the activity's playlist with the
	 * files on disk and with the playback service's live state, off the main thread. The caller
	 * must set activity before execute(). The result is true when any entry was changed, and
	 * onPostExecute uses it to decide whether the rows are redrawn.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio623156 activity;

		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean changed = false;

			Playlist playlist = activity.playlist;
			if (playlist != null && activity.audioCacheService != null) {
				// keepDownloads decides whether a downloaded file may stay cached at all. enqueue
				// decides whether QUEUED entries may start downloading now.
				final boolean keepDownloads = CachePolicy.isCacheEnabled();
				final boolean enqueue = CachePolicy.isDownloadAllowed();

				if (activity.audioService != null) {
					// When the service is playing a different list, a placeholder item stands in
					// for the current one. Every later use of isCurrentItem is also gated on
					// playingPlaylist, so the placeholder comparison never decides an outcome.
					final boolean playingPlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());
					final AudioItem currentItem;
					if (playingPlaylist) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}

					final int trackCount = playlist.size();
					for (int i = 0; i < trackCount; i++) {
						// A newer cache broadcast cancels this task before starting another, so
						// checking on every track lets a stale walk stop early.
						if (isCancelled()) { break; }
						final AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							final String audioUri = audioItem.uri;
							final boolean isCurrentItem = audioItem.isSameAs(currentItem);

							// DOWNLOADED -> marked cache items or none
							if (activity.audioCacheService.containsItem(audioUri)) {
								final CacheItem cacheItem = activity.audioCacheService.getItem(audioUri);

								// A marked entry stays marked only while caching is enabled and
								// its file still exists. For example, with caching disabled
								// keepDownloads is false, so keep stays false and the marker is
								// cleared.
								if (cacheItem.marked) {
									boolean keep = false;
									// see if the item should still be in the cache
									if (keepDownloads) {
										keep = activity.cachedFileExists(cacheItem.fileName);
									}

									if (!keep) {
										activity.audioCacheService.setMarked(audioUri, false);
										changed = true;
									}

								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean keep = false;
									if (keepDownloads) {
										keep = activity.cachedFileExists(cacheItem.fileName);
									}

									if (keep) {
										activity.audioCacheService.setMarked(audioUri, true);
									} else {
										activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								// QUEUED -> if queueing is allowed, download the track
								final CacheItem.CacheState cacheState = cacheItem.state;
								// Only URL tracks that are not live streams are handed to the
								// downloader, and only while downloads are allowed.
								if (enqueue && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isUrl()) {
										if (!audioItem.type.isLiveStream()) {
											activity.audioCacheService.download(audioItem.uri);
										}
									}
								} else {
									// PLAYING or STREAMING -> STOPPED unless it is the current track
									if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
										// A PLAYING or STREAMING status left on a track that is no
										// longer the service's current one is downgraded to
										// STOPPED.
										if (!playingPlaylist || !isCurrentItem) {
											activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.STOPPED);
											changed = true;
										}
									}
								}
							}

							// This sits outside the containsItem check, so the current track's
							// status is written from the live service state even when it has no
							// cache entry yet. When the service is neither playing nor paused,
							// nothing is written here.
							if (playingPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Same marker reconciliation as above. With no playback service there is no
					// current track, and queued downloads are not started.
					final int trackCount = playlist.size();
					for (int i = 0; i < trackCount; i++) {
						if (isCancelled()) { break; }
						final AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							final String audioUri = audioItem.uri;
							if (activity.audioCacheService.containsItem(audioUri)) {
								final CacheItem cacheItem = activity.audioCacheService.getItem(audioUri);
								if (cacheItem.marked) {
									boolean keep = false;
									if (keepDownloads) {
										keep = activity.cachedFileExists(cacheItem.fileName);
									}

									if (!keep) {
										activity.audioCacheService.setMarked(audioUri, false);
										changed = true;
									}

								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean keep = false;
									if (keepDownloads) {
										keep = activity.cachedFileExists(cacheItem.fileName);
									}

									if (keep) {
										activity.audioCacheService.setMarked(audioUri, true);
									} else {
										activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				final AudioCacheService audioCacheService  = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			if (!isCancelled()) {
				if (result && activity.recyclerView != null) {
					final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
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

	private AudioService audioService;
	private AudioCacheService audioCacheService;

	private Audio623156.AudioServiceReceiver audioServiceReceiver;
	private Audio623156.SetRingtoneReceiver setRingtoneReceiver;
	private Audio623156.PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Row source index passed to MenuActionHandler.getTitle to build the fallback share text.
	 */
	int sourceIndex = -1;
	/**
	 * Holds the menu group (1 ringtone, 2 notification, 3 alarm) while its permissions are being
	 * obtained, and -1 when nothing is pending. The same number is reused as the runtime
	 * permission request code, so onRequestPermissionsResult can map it back to a sound type.
	 */
	private int pendingRequestCode = -1;	// only for storage and writing settings
	private int pendingRingtoneType = -1;	// list index of the track to set as sound
	private Playlist playlist;
	/**
	 * At most one sync task is kept. AudioCacheServiceReceiver cancels the previous one before
	 * starting a new one, and onStop cancels it.
	 */
	private Audio623156.CacheSyncTask cacheTask;

	/**
	 * Static, so one ad gate is shared by every instance of this activity.
	 */
	private static MivorioActivity.AdGate adChecker = new MivorioActivity.AdGate();

	/**
	 * Refreshed from preferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;

	/**
	 * The starting tints stay in place until applyThemeColors replaces both colors from the
	 * toolbar theme or the applied foreground color.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private LocalBroadcastManager localBroadcastManager;
	/**
	 * serviceBound becomes true only in onServiceConnected. bindRequested covers the gap between
	 * bindService and that callback, so onStart does not bind twice.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	private boolean bindRequested = false;
	/**
	 * These flags decide which context-menu entries are added and whether their actions run.
	 * Nothing in this class changes them.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareInActionBar = true;
	private MenuItem refreshMenuItem;

	/**
	 * Current blink phase of the time text. Each blinker tick flips it.
	 */
	private boolean musicVisible = false;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Created with the activity on the main thread, so runnables posted to it run on the main
	 * thread after the current callback returns.
	 */
	private final Handler handler = new Handler();

	// toggles the current time text while paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() { if (currentTimeView != null) {
			currentTimeView.setVisibility(musicVisible ? View.VISIBLE : View.INVISIBLE);
			musicVisible = !musicVisible;
		}}
	});
	/**
	 * True when the track resources need the playlist-manager service to build the list. It is
	 * restored from the saved state on recreation.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	/**
	 * Row index taken from the launching intent's AutoPlayTrack extra, or -1. It is consumed once,
	 * either in refreshList or in onServiceConnected, and reset to -1 there.
	 */
	private int autoPlayTrack = -1;
	private int accentColor;

	private int displayRotation = -1;
	private View trackInfoView;
	/**
	 * Track whose information is being fetched while the progress dialog is shown. It is saved as
	 * GettingTrackInfo, and onCreate treats its presence as a lookup that was in flight.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh action. It is set when the playlist
	 * comes from the manager service.
	 */
	private boolean needRefreshAction;
	TrackInfoTask infoTask;
	/**
	 * URI of the last live stream whose lookup failed. It is volatile because lookup callbacks may
	 * write it off the main thread, while isNewHtml reads it on the main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Set when the spinner was requested before the refresh menu item existed. onCreateOptionsMenu
	 * then starts it.
	 */
	private boolean startProgressWhenReady;

	/**
	 * True while the track-info dialog is open. Together with the trackInfo fields below it is
	 * saved and restored, so the dialog content survives recreation.
	 */
	boolean showingTrackInfo;
	private String statusText;

	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Shows progress on the refresh action by expanding its action view. Before the options menu
	 * is created refreshMenuItem is null, so the request is only remembered.
	 */
	private void startRefreshSpinner() {
		boolean start = true;
		if (refreshMenuItem != null) {
			start = false;
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
		// start later when the menu item is created
		startProgressWhenReady = start;
	}

	/**
	 * Collapses the refresh action and also clears the deferred flag, so a menu created later does
	 * not start the spinner again.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private boolean retainingInstance;

	/**
	 * Lower-cases "Audio" and appends "_event", giving "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Called from CacheSyncTask's background thread. It is false with no bound cache service or an
	 * empty name. Otherwise the cache service turns the stored file name into a full path, which
	 * is checked on disk.
	 */
	private boolean cachedFileExists(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * False for a null URI and for the URI recorded in lastBadHtml, so a stream whose lookup
	 * already failed is not looked up again. While lastBadHtml is null, every non-null URI counts
	 * as new.
	 */
	private boolean isNewHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	@Override
	protected final void applyColors(int backgroundColor, int foregroundColor) {
		if (backgroundColor != -1) {
			accentColor = backgroundColor;
			final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(accentColor);
			}
		}
		applyThemeColors(foregroundColor);
	}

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
		return getString(R.string.Audio623156_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		return adChecker.isAllowed(this, "none");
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

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					requestStoragePermission(pendingRequestCode, pendingRingtoneType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return ;
		}
		final int id = view.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				// Play hands this activity's playlist to the service and starts at the list's
				// current index, or 0 when there is no list.
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				final int playlistIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX", playlistIndex);
				intent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getString(R.string.Audio623156_activity_title);
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else {
			// When the service is not playing this list, prev and next only move the local list's
			// cursor and redraw the rows, without starting playback.
			if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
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
				if (isPlayingPlaylist()) {
					final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Two-state toggle: SEQUENTIAL switches to SHUFFLE, and any other mode switches
				// back to SEQUENTIAL.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				// Each click cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// for the new mode.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean done = false;
		final int index = item.getItemId();
		if (index != -1) {
			final int groupId = item.getGroupId();
			Intent intent = null;
			switch (groupId) {
				// For the track the service is playing from this list, playback also seeks to 0
				// with auto-resume off. For any other track only the cached progress is zeroed,
				// and that needs the cache service.
				case 18: // reset track progress
					if (audioService != null && playlist != null) {
						boolean doUpdate = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							doUpdate = true;

							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(index), 0);
							}
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
							doUpdate = true;
						}
						if (doUpdate) {
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					done = true;
					break;

				// Both groups start playback of the chosen row through playTrack.
				case 15:
				case 14:
					playTrack(index);
					getEventName();
					getString(R.string.Audio623156_activity_title);
					done = true;
					break;

				// Acts only when the chosen row is the service's current track of this same list.
				// Otherwise the menu choice does nothing.
				case 16: // pause
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						}
					}
					done = true;
					break;

				case 17: // stop
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						}
					}
					done = true;
					break;

				// Unlike download and delete, there is no fallback intent here, so nothing happens
				// while the cache service is unbound.
				case 13: // cancel download
					if (playlist != null && audioCacheService != null) {
						final AudioItem track = playlist.getItem(index);
						if (track != null) {
							audioCacheService.cancelDownload(track.uri);
						}
					}
					done = true;
					break;

				// Non-URL tracks and live streams are ignored. While the cache service is unbound,
				// the service is started with a DOWNLOAD intent and AUTOPLAY false, and a bound
				// service is called directly.
				case 12: // download
					if (playlist != null) {
						final AudioItem track = playlist.getItem(index);
						if (track != null && track.isUrl()) {
							if (!track.type.isLiveStream()) {
								if (audioCacheService == null) {
									intent = new Intent("com.mivorio.dev609878.app582424.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", track.uri);
									intent.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY", false);
								} else {
									audioCacheService.download(track.uri);
								}
							} // else not downloadable
						}
					}
					done = true;
					break;

				// Builds a PendingIntent that starts AudioService's PLAY action for this row,
				// carrying the playlist id, the manager's action prefix, the title when present
				// and a nested PendingIntent that reloads the playlist file. The cache service
				// receives it to fire after the download.
				case 11: // download and play
					if (playlist != null) {
						final AudioItem track = playlist.getItem(index);
						if (track !=  null && track.isUrl()) {
							if (!track.type.isLiveStream()) {
								// Each PendingIntent here gets a fresh request code from
								// IdGenerator. PendingIntents created with the same request code
								// and an equal intent match each other, so fresh codes keep one
								// request from standing in for another.
								final int requestCode = IdGenerator.next();

								final Playlist savePlaylist = playlist;
								final String title = track.title;

								final Intent serviceIntent = new Intent("com.mivorio.dev609878.app582424.audio.action.PLAY", null, this, AudioService.class);
								serviceIntent.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX", index);
								serviceIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
								if (savePlaylist != null) {
									serviceIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_ID", savePlaylist.id);
								}

								serviceIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_MANAGER_PREFIX", Audio623156_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									serviceIntent.putExtra("com.mivorio.dev609878.app582424.extra.TITLE", title);
								}

								final Intent loadIntent = Audio623156_PlaylistManager.createLoadIntent(this, "Audio623156_playlist.json");
								serviceIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

								final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
								// With the service bound the download starts directly. Otherwise
								// the same PendingIntent travels as the AUTOPLAY_INTENT extra of a
								// DOWNLOAD start intent.
								if (playPendingIntent != null) {
									// start download
									if (audioCacheService != null) {
										audioCacheService.startDownload(track.uri, false, true, playPendingIntent);
									} else {
										// service not running; start it
										intent = new Intent("com.mivorio.dev609878.app582424.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", track.uri);
										intent.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY", true);
										intent.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY_INTENT", playPendingIntent);
									}
									getEventName();
									getString(R.string.Audio623156_activity_title);
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							} // else not downloadable
						}
					}
					done = true;
					break;

				// Removes the track's cached file, directly or through a DELETE start intent when
				// the cache service is unbound.
				case 19: // delete
					if (playlist != null) {
						final AudioItem track = playlist.getItem(index);
						if (track != null) {
							if (audioCacheService == null) {
								intent = new Intent("com.mivorio.dev609878.app582424.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", track.uri);
							} else {
								audioCacheService.deleteCachedFile(track.uri);
							}
						}
					}
					done = true;
					break;

				// The sound actions share one flow. On Android M and later the app must first be
				// allowed to write system settings, then storage permission is checked, and only
				// then does setAsRingtone run. The group number travels as the request code
				// through each step.
				case 2: // notification sound
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(2, index);
						} else {
							requestWriteSettingsPermission(2, index);
						}
					}
					done = true;
					break;

				case 3: // alarm sound
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(3, index);
						} else {
							requestWriteSettingsPermission(3, index);
						}
					}
					done = true;
					break;

				// The share text is built from the row's tags and URL by buildShareText and sent
				// through the system ACTION_SEND chooser as plain text.
				case 4: // share
					if (shareAllowed) {
						Intent shareIntent = null;
						if (playlist != null) {
							final AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								String listeningTo = buildShareText(audioItem);
								if (listeningTo.length() == 0) {
									listeningTo = getString(R.string.listening_to, MenuActionHandler.getTitle(this, sourceIndex));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					done = true;
					break;

				case 1: // ringtone
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(1, index);
						} else {
							requestWriteSettingsPermission(1, index);
						}
					}
					done = true;
					break;

				// Only stores the track and opens the progress dialog. onPrepareDialog for dialog
				// 3 starts the actual lookup.
				case 6: // track information
					if (playlist != null) {
						final AudioItem track = playlist.getItem(index);
						if (track != null) {
							pendingTrackItem = track;
							showDialog(3);
						}
					}
					done = true;
					break;

				default:
					return super.onContextItemSelected(item);
			} // end switch
			
			if (intent != null) {
				startService(intent);
			}

		} else {
			done = super.onContextItemSelected(item);
		}
		return done;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean hadInfoTask = false;
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setActivityTitle(R.string.Audio623156_activity_title);
		
		final ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout, which
			// applyColors later looks up as R.id.music_controls.
			musicControls.setInflatedId(View.NO_ID);
			if (musicControls.inflate() == null) {
				musicControls.setVisibility(View.GONE);
			}
		}
			
		// The play and pause buttons are kept in fields because updatePlayPauseButtons swaps their
		// visibility on every state change.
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

		final ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}

		final ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
			
		final ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
			
		final ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}

		// The layout must contain this RecyclerView. Many methods below call
		// recyclerView.getAdapter() without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Keys mirror onSaveInstanceState. A saved pendingTrackItem means a lookup was running
		// when the activity was destroyed.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			hadInfoTask = pendingTrackItem != null;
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
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();
		// The autoplay extra is read only on first creation, so a recreated activity does not
		// restart the track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// When the manager service is idle, an expandable list is loaded from the saved file,
		// accepting a copy up to 86400000 ms (24 hours) old, or with max age 0 while track info is
		// shown or was being fetched. A non-expandable list is built here from the four resource
		// arrays and shown at once.
		if (!Audio623156_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio623156_track_types,
					R.array.Audio623156_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				final long maxAge = showingTrackInfo || hadInfoTask ? 0L : 86400000L;
				loadPlaylistFile(maxAge);
			} else {
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio623156/playlist_582424_609878_623156";
				final Playlist.PlaylistExpander playlistExpander = expander.addTracks(this,
							R.array.Audio623156_track_files,
							R.array.Audio623156_track_titles,
							R.array.Audio623156_track_descriptions,
							R.array.Audio623156_track_types);
				playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = getRepeatMode();
				playlistExpander.id = getClass().getName();
				playlist = playlistExpander.build();
				
				refreshList();
			}

		} else {
			// While the manager is still loading or expanding, no new request is sent. Its result
			// arrives through PlaylistManagerReceiver, and only the spinner is restarted for an
			// ongoing expansion.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio623156_track_types,
						R.array.Audio623156_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			if (Audio623156_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		final WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final Display display = window.getDefaultDisplay();
		if (display != null) {
			// Records the display's rotation at creation time.
			displayRotation = display.getRotation();
		}
		
		// -1 makes applyThemeColors take the control colors from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * The keys are RingtoneManager types, not the menu group ids; alarm is group 3, and passing 3
	 * here throws.
	 */
	private String getRingtoneTypeName(int type) {
		final int resId;
		switch (type) {
			case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
			case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
			case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;

			default: throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	@Override
	protected Dialog onCreateDialog(final int dialog) {
		switch (dialog) {
			case 3: // getting track info
				final ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				return pd;

			case 2: // track info
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialogInterface, int which) {
							// Clearing the flag keeps the dialog from being reopened after a
							// recreation once the user has closed it.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					})
					.create();
		}

		return super.onCreateDialog(dialog);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareInActionBar) {
			final MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			final AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneAllowed && hasPhoneService()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
			if (item != null && item.isDownloadable()) {
				menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, index, 0, R.string.audio_context_menu_download);
				menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
				menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
			}
		}
	}

	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrackItem = null;
		
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean selected = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				selected = true;
				break;

			case R.id.refresh:
			{
				saveListPosition();
				expandPlaylist();

				getEventName();
				getString(R.string.Audio623156_activity_title);
				selected = true;
			}
				break;

			case R.id.share:
			{
				final String listeningTo;
				final String songName;
				String chapterTitle = "";

				// With a prepared service, the text is "listening to" plus the now-playing text,
				// skipped when that equals the no-track string, followed by the current item's URI
				// for URL items. For example, now playing "A" on a URL item gives the formatted
				// "A" plus a space plus the URI.
				if (audioService != null && audioService.isPrepared()) {
					songName = audioService.getNowPlayingText();
					if (songName != null && songName.length() > 0) {
						if (songName.length() > 0 && !songName.equals(getString(R.string.no_track))) {
							chapterTitle = getString(R.string.listening_to, songName);
						}
					}

					final AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isUrl()) {
						if (chapterTitle.length() > 0) {
							chapterTitle += " ";
						}
						chapterTitle += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					final AudioItem audioItem = playlist.getCurrentItem();

					chapterTitle = buildShareText(audioItem);
				}

				// When neither source gave any text, the row source's title from MenuActionHandler
				// is used instead.
				if (chapterTitle.length() == 0) {
					listeningTo = getString(R.string.listening_to, MenuActionHandler.getTitle(this, sourceIndex));
				} else {
					listeningTo = chapterTitle;
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
				startActivity(intent);
				selected = true;
			}
			break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					selected = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					selected = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					selected = true;
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				selected = true;
				break;
		}

		if (!selected) {
			selected = super.onOptionsItemSelected(item);
		}
		return selected;
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2: // track info
				if (!showingTrackInfo || trackInfoView == null) break;

				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					// An empty or null title falls back to the "track has no title" string.
					final CharSequence title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
					titleView.setText(title);
				}

				final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}

					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				final View albumLineView = trackInfoView.findViewById(R.id.album_line);
				final TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}

					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}

				final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				final View yearLineView = trackInfoView.findViewById(R.id.year_line);
				final TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}

					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}

				final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}

					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}

				final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the dialog has laid out its new
							// text. Scrolling before layout would have no content height to scroll
							// in.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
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
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
				break;

			case 3: // getting track info
				// With no item to fetch, the progress dialog is removed on a later pass of the
				// message loop instead of inside this callback, and the "unable to get track
				// info" toast is shown.
				if (pendingTrackItem == null) {
					if (handler != null) {
						handler.post(new Audio623156TrackInfoErrorRunnable(this));
					}
					break;
				}

				// A live stream is queried for stream metadata unless its URL failed before. In
				// that case the dialog is shown at once with empty stream info.
				if (pendingTrackItem.type.isLiveStream()) {
					final AudioItem item = pendingTrackItem;
					if (isNewHtml(item.uri)) {
						pendingTrackItem = item;
						// A failed lookup keeps the stream's URL in lastBadHtml; onLoaded then follows.
						final ShoutcastInfoTask.LoadListener callback = new Audio623156ShoutcastLoadListener(this, item);

						final ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
						infoTask = task;
						task.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					final AudioItem item = pendingTrackItem;
					pendingTrackItem = item;
					// The tags arrive in onTrackInfo, which shows them in the track info dialog.
					final TrackInfoListener callback = new Audio623156TrackInfoListener(this, item);

					// Bundled tracks are read from the app's assets, resolved inside the
					// playlist's folder. For example, folder "music" and URI "a.mp3" open
					// "music/a.mp3".
					if (item.isAsset()) {
						final AssetInfoTask task = new AssetInfoTask(callback);
						infoTask = task;
						try {
							String trackUri = item.uri;
							final String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								trackUri = folder + "/" + trackUri;
							}

							// openFd throws IOException when the asset cannot be opened as a file
							// descriptor.
							final AssetFileDescriptor fd = getAssets().openFd(trackUri);
							task.execute(new AssetFileDescriptor[]{fd});
						} catch (IOException e) {
							// On failure the lookup state is cleared, but the info dialog still
							// opens with the playlist's own title and description.
							e.printStackTrace();
							infoTask = null;
							pendingTrackItem = null;

							if (handler != null) { // posted so the dialog is not changed while it is being prepared
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										showTrackInfo(item, ShoutcastInfo.empty());
									}
								});
							}
						}
					} else {
						// Any other track is passed by URI to the stream tag reader.
						final StreamInfoTask task = new StreamInfoTask(callback);
						infoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
				break;

			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			final SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				final MenuItem shuffleCheckItem = shuffleMenu.findItem(id);
				if (shuffleCheckItem != null) {
					shuffleCheckItem.setChecked(true);
				}
			}
		}

		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			final SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ALL_TRACKS: id = R.id.repeat_mode_all; break;
					case OFF: id = R.id.repeat_mode_off; break;
					case ONE_TRACK: id = R.id.repeat_mode_single; break;
				}
				final MenuItem repeatCheckItem = repeatMenu.findItem(id);
				if (repeatCheckItem != null) {
					repeatCheckItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
		switch (requestCode) {
			case 3: // alarm sound
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;

			case 2: // notification sound
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 1: // ringtone
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, results);
				break;
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus status = Audio623156_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();

			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(86400000L);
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
		// Marks that the activity is being kept across a configuration change. onPause clears it
		// again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			final Intent intent = new Intent("com.mivorio.dev609878.app582424.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		
		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev609878.app582424.broadcast.STATE_CHANGED");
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
			final IntentFilter filter = new IntentFilter("com.mivorio.dev609878.app582424.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev609878.app582424.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev609878.app582424.Audio623156.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev609878.app582424.Audio623156.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev609878.app582424.Audio623156.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev609878.app582424.Audio623156.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev609878.app582424.Audio623156.PlaylistManager.broadcast.ERROR");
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
		
		updateControls();
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio623156_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}
		
		if (cacheTask != null) { cacheTask.cancel(true); cacheTask = null; }
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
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
			
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Builds the tag part of the share text. For example, title "T", artist "A" and album "B" give
	 * "T (A, B)", and a URL item adds a space and its URI. An untitled item falls back to its URI
	 * alone. The result is always wrapped in the listening_to format string.
	 */
	private String buildShareText(AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				final String artist = audioItem.artist;
				final String album = audioItem.album;
				final String year = audioItem.year;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details += artist;
						if (hasAlbum) {
							details += ", " + album;
						}
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasAlbum) {
						details += album;
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasYear) {
						details += year;
					}
					title = details + ")";
				}

				if (audioItem.isUrl()) {
					text = (title.length() > 0 ? title + " " : title) + audioItem.uri;
				} else {
					text = title;
				}
			} else {
				final String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					text = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Fills the dialog fields from the item and, when real stream info is present, from that info.
	 * The title gains a blank line plus the current song title when one is reported, and the
	 * status text lists online state, listener counts, peak, maximum and bitrate on separate
	 * lines. Artist, album and year are cleared in both cases.
	 */
	private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
		final String shoutcastText;
		if (info != null && info != ShoutcastInfo.empty()) {
			final String separator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0
					? item.title + separator + separator + info.getSongTitle() : item.title;
			shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline) + separator
					+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator
					+ getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
					+ getString(R.string.metadata_max_listeners, info.maxListeners) + separator
					+ getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called from the lookup listeners and from onPrepareDialog. The lookup state is cleared at
	 * once, while the dialog swap is posted to the main thread so it runs outside the caller's
	 * callback. The swap removes the progress dialog, fills the fields, resets the scroll and
	 * opens dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		infoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument it
		// receives.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Applies the mode to the service and to the local list, updates the icon and persists it as
	 * REPEAT_MODE, which getRepeatMode reads first. A toast is shown only for a non-empty message,
	 * so the options-menu paths pass null.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		
		updateRepeatIcon(repeatMode);
		
		final SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The local list is reshuffled when shuffle is turned on. The service's list is shuffled too,
	 * unless it already matches the freshly shuffled local order. The mode is persisted as
	 * PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}

		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (!(playlist != null && serviceList.hasSameOrder(playlist))) {
					serviceList.shuffle();
				}
			}
		}
		
		updateShuffleIcon(shuffleMode);
		
		final SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One Toast object is reused, so quick toggles replace the shown text instead of queueing new
	 * toasts.
	 */
	private void showToast(String message) {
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

	/**
	 * Without a service playing this list, the strip shows the idle state: seek disabled, both
	 * times "0:00", the no-track title and a steady time text. Otherwise the seek range, title,
	 * position and duration come from the service, with -1 treated as unknown and shown as "0:00",
	 * and one-second polling starts while playing.
	 */
	private void updateControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

				showCurrentTime();

				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when none has been shown yet or the no-track text
					// is showing, so a title set by a broadcast is kept.
					if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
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

					int total = audioService.getDuration();
					if (total != -1) {
						setTotalTimeText(TimeFormatter.format(total));
					} else {
						setTotalTimeText("0:00");
					}
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}

				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only while the service plays this list.
						// Programmatic progress updates also call this listener with fromUser
						// false.
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Exactly one of the two buttons is visible. Pause shows only when playing is true and the
	 * service's list is this activity's list.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Hands a freshly built playlist to the manager through its static setter, then starts an
	 * EXPAND request with the four resource ids and the file name, asking it to save afterwards.
	 * The spinner runs until an EXPANDED or ERROR_EXPANDING broadcast stops it.
	 */
	private void expandPlaylist() {
		// start service to expand (and save) tracks
		final Intent intent = new Intent("com.mivorio.dev609878.app582424.Audio623156.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio623156_PlaylistManager.class);

		final Playlist.PlaylistExpander list = new Playlist.PlaylistExpander(this);
		list.id = "Audio623156/playlist_582424_609878_623156";
		list.expandMode = Playlist.ExpandMode.AUTOMATIC;
		list.shuffleMode = getShuffleMode();
		list.repeatMode = getRepeatMode();
		list.id = getClass().getName();

		Audio623156_PlaylistManager.setCurrentPlaylist(list.build());

		intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILES_RES_ID", R.array.Audio623156_track_files);
		intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio623156_track_titles);
		intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio623156_track_descriptions);
		intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio623156_track_types);
		intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", "Audio623156_playlist.json");
		intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	private void savePlaylistToFile() {
		// start service to save the list
		final Intent intent = new Intent("com.mivorio.dev609878.app582424.Audio623156.PlaylistManager.action.SAVE", null, this, Audio623156_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", "Audio623156_playlist.json");
		Audio623156_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * A saved file older than maxAge is not used. The outcome arrives as PLAYLIST_LOADED, or as
	 * PLAYLIST_NOT_LOADED, which makes the receiver expand the list instead.
	 */
	private void loadPlaylistFile(long maxAge) {
		// start service to load the list
		final Intent intent = new Intent("com.mivorio.dev609878.app582424.Audio623156.PlaylistManager.action.LOAD", null, this, Audio623156_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", "Audio623156_playlist.json");
		intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * On first use the adapter is created with this activity as context, menu listener and
	 * selection callback; later calls only swap its playlist. A pending autoplay then runs if the
	 * service is stopped, or paused on another list. An explicit track wins over the first row,
	 * and the request is consumed even when it does not play.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio623156));
		} else {
			final PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (audioAdapter != null) {
				audioAdapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		// While the service is not yet bound, the autoplay request is left for onServiceConnected
		// to handle.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayFirst = false;

			} else if (autoPlayFirst) {
				boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
					playTrack(0);
				}
				autoPlayFirst = false;
			}
		}
	}

	/**
	 * Keeps the playing track current after the list is replaced. A service list for a different
	 * playlist is left alone. Otherwise the playing item is found by its old index if that still
	 * holds it, else by item, else by URI. For example, a playing item moved from row 4 to row 2
	 * makes row 2 current. The list then takes over the service's state and is handed to the
	 * service.
	 */
	private void syncPlaylistWithService(Playlist playlist) {
		if (audioService == null || playlist == null) { return; }
		final Playlist serviceList = audioService.getPlaylist();
		if (serviceList != null) {
			Playlist.prepare();

			if (!serviceList.isIdenticalTo(this.playlist)) {
				if (!serviceList.isSamePlaylist(playlist)) { return; }

				int currentIndex = serviceList.getCurrentIndex();
				// restore current track pos in case it's in a new pos
				if (currentIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
					final AudioItem audioItem = audioService.getCurrentItem();
					currentIndex = -1;
					if (audioItem != null) {
						currentIndex = playlist.indexOf(audioItem);
						if (currentIndex == -1) {
							currentIndex = playlist.indexOfUri(audioItem.uri);
						}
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

	/**
	 * Moves the list cursor and reads the row through the adapter, so nothing plays before an
	 * adapter exists. The PLAY action carries the row index. The same intent is used to bind when
	 * the service is not bound, and otherwise the controls refresh at once.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		final AudioItem audioItem;
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			audioItem = adapter.getItem(index);
		} else {
			audioItem = null;
		}

		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX", index);
			startService(intent);

			// Dropped so the next setTrackTitle looks the view up again.
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, the index is valid, the track is not a
	 * live stream and, for ringtones, that a phone radio exists. Only then is SetRingtoneService
	 * started with the item, the playlist folder and the RingtoneManager type.
	 */
	private void setAsRingtone(int index, int soundType) {
		if (!isStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(soundType)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			final AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(soundType)),
							Toast.LENGTH_LONG).show();
				} else {
					if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();

					} else {
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public final void onTrackSelected(final int index) {
		// Negative indexes from the adapter are ignored.
		if (index >= 0) {
			playTrack(index);

			getEventName();
			getString(R.string.Audio623156_activity_title);
		}
	}

	private void restoreListPosition() {
		// Reads listIndex from the activity-private preferences, defaulting to 0, the top row.
		final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		// Use getPreferences because the list index is part of the activity
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, with -1 (no row fully visible) turned into 0. It also
	 * stores the list's player state and current index, and commit() writes synchronously.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItem == -1) {
				firstItem = 0;
			}

			final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstItem);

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
	 * Shared file for the repeat and shuffle modes, separate from the activity-private file used
	 * for the scroll position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev609878.app582424.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The saved mode is used first. getSavedRepeatMode returns a non-null mode, OFF by default,
	 * whenever the preferences exist, so the list and service fallbacks apply only when getPrefs
	 * returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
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

	/**
	 * Enum.valueOf throws IllegalArgumentException when the stored name matches no constant.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		final SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			//Get the shuffle mode in a string. Return SEQUENTIAL as the default.
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.
					getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		final SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			//Get the repeat mode in a string. Return OFF as the default.
			repeatMode = Playlist.RepeatMode.valueOf(preferences.
					getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	/**
	 * OFF is drawn with the repeat icon in the secondary color. ALL_TRACKS uses the same icon in
	 * the primary color, and the SRC_IN filter set at the end replaces the theme filter set in
	 * that case. ONE_TRACK switches to the repeat-one icon in the primary color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatState) {
		final ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			int color = secondaryColor;
			switch (repeatState) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;

				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;

				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;

				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * SHUFFLE keeps whatever drawable is showing and only tints it in the primary color.
	 * SEQUENTIAL resets the drawable and uses the secondary color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleState) {
		final ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			int color = secondaryColor;
			switch (shuffleState) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;

				case SHUFFLE:
					color = primaryColor;
					break;

				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private boolean isPlayingPlaylist() {
		// return true if the PlaylistManager list is the AudioService list
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Below Android M no special permission is needed, so the sound flow goes straight to the
	 * storage step.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE, for example on a
	 * Wi-Fi-only tablet, returns false.
	 */
	private boolean hasPhoneService() {
		final TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isStorageMounted() {
		final String mountState = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(mountState);
	}

	/**
	 * Records the pending group and row, then asks for confirmation. OK opens the system screen
	 * for this package with request code 50, handled in onActivityResult. Cancel or back clears
	 * the pending pair.
	 */
	private void requestWriteSettingsPermission(final int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = index;

		final int resId = R.string.write_settings_permission_request;
		showConfirmDialog(getString(resId),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.mivorio.dev609878.app582424"));
								startActivityForResult(intent, 50);
								break;
							default:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
	}

	/**
	 * Without the permission, either a rationale dialog or a direct request uses the group as
	 * request code, and the answer goes to onRequestPermissionsResult. With the permission already
	 * granted, the sound is set at once and the pending pair is cleared.
	 */
	private void requestStoragePermission(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = index;

		final int storagePermission =
			android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");

		if (storagePermission != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {

				final int resId = R.string.file_save_permission_request;
				showConfirmDialog(getString(resId),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio623156.this,
												new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
												pendingRequestCode);
										break;
									default:
										pendingRequestCode = -1;
										pendingRingtoneType = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
							}
						});

			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			}

		} else {
			switch (requestCode) {
				case 1: // ringtone
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2: // notification sound
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3: // alarm sound
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * The view is looked up lazily and kept in the field once found.
	 */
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
	 * Stops the paused-state blinking and leaves the time visible. It does nothing until the time
	 * view has been looked up.
	 */
	private void showCurrentTime() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The text is stored in statusText even when the view is missing, so it is saved and can be
	 * compared later.
	 */
	private void setTrackTitle(String text) {
		this.statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Reschedules itself every second while the service reports playing. It stops once playback
	 * stops, or once onStop nulls seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null || seekBar == null) {
				return;
			}

			int position = audioService.getCurrentPosition();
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
	};

	/**
	 * A value of -1 takes the primary color from the toolbar theme's text color, and when that
	 * theme is missing the primary color is left as it was. The secondary color is derived from
	 * the primary. Playback buttons, title and times get the primary color, and the shuffle and
	 * repeat indicators the secondary, until the icon updaters re-tint them.
	 */
	private void applyThemeColors(int toolbarColor) {
		ImageView imageView;

		if (toolbarColor == -1) {
			final int titleTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (titleTheme != 0) {
				toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, titleTheme));
				primaryColor = toolbarColor;
			}
		} else {
			primaryColor = toolbarColor;
		}

		secondaryColor = primaryColor;
		final int titleTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (titleTheme != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, titleTheme), primaryColor);
		}

		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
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
			textView.setTextColor(primaryColor);
		}
	}
	
	/**
	 * Every cache broadcast restarts the sync, and the previous task is cancelled first so only
	 * the latest walk updates the rows.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (cacheTask != null) {
				cacheTask.cancel(true);
			}
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio623156.this;
			cacheTask.execute();
		}
	}

	/**
	 * All events are ignored while the service plays another list. State changes update the strip
	 * and redraw the rows, and the other actions update position, title or error text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.mivorio.dev609878.app582424.broadcast.STATE_CHANGED".equals(action)) {
				final String extra = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.STATE");
				intent.getIntExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);

				// Enum.valueOf throws on a missing or unknown state name.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extra);

				switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						showCurrentTime();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;
						
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						showCurrentTime();
						
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
						
					// Paused state blinks the time text until showCurrentTime stops it.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;

					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						showCurrentTime();
						break;

					default:
						break;
				}

				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.mivorio.dev609878.app582424.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					final int seekPosition = intent.getIntExtra("com.mivorio.dev609878.app582424.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev609878.app582424.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no-track string. While stopped, a new text blanks the
				// title when a real title was already showing.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}

				setTrackTitle(text);

			} else if ("com.mivorio.dev609878.app582424.broadcast.ERROR".equals(action)) {
				final String extra = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.ERROR_MESSAGE");
				if (extra != null) {
					setTrackTitle(extra);
				}
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!"com.mivorio.dev609878.app582424.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev609878.app582424.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	/**
	 * Receives the manager service's results. LOADED and EXPANDED swap in the manager's list,
	 * apply the saved modes, sync it with the service and redraw. NOT_LOADED falls back to
	 * expanding, and an ERROR_EXPANDING status stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev609878.app582424.Audio623156.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the swap, against the old list: the service is updated when it
				// has no list, or its list is the same playlist as the current one. && binds
				// tighter than ||, so a service with a null list counts as updatable.
				boolean updateService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist loadedList = Audio623156_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylistToFile(); // update loaded time
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateControls();
					if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}

			} else if ("com.mivorio.dev609878.app582424.Audio623156.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();

			} else if ("com.mivorio.dev609878.app582424.Audio623156.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}

				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist expandedPlaylist = Audio623156_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistWithService(playlist);
					refreshList();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshSpinner();

			} else if ("com.mivorio.dev609878.app582424.Audio623156.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String extra = intent.getStringExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS");
				if (extra != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(extra);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	/**
	 * On connect, a service with no list, or an empty one, receives this activity's list. When the
	 * service already has the same playlist, the activity adopts the service's list object and the
	 * adapter shows it. A pending autoplay then runs regardless of the player state, unlike in
	 * refreshList.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			
			updateControls();
			if (audioService != null && isPlayingPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}
			
			if (playlist != null && audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				} else {
					boolean sameList = playlist.isSamePlaylist(servicePlaylist);
					if (sameList) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;

				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// switchCache runs before mergeCache, so this activity's cache file is merged into the
			// cache selected by switchCache.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeCache("Audio623156_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;

			pendingLoad = null;
		}
	};

	private PendingTask pendingLoad;
}
