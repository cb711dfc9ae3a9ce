/*
 * Records a downloaded audio file in a cache map saved under a given filename, working on the
 * IntentService worker thread and reporting the outcome by local broadcast. A SET_DOWNLOADED
 * request needs three non-empty extras (filename, key, path): it loads the map, sets the key's
 * path, marked flag and DOWNLOADED state, saves the map, then broadcasts SAVED, CANCELLED or ERROR
 * with the request's extras copied in. onStartCommand runs on the main thread before each intent
 * is queued. On Android O and later it shows a foreground notification, and for CANCEL it trips
 * the shared cancelSignal field, which the worker points at the current load or save.
 */
package com.mivorio.dev609878.app582424;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class AudioCacheUpdater extends IntentService {
	/**
	 * Used both to create the channel in onCreate and to build the notification in onStartCommand,
	 * so the two must match.
	 */
	private final static String channelId = "audio_cache";
	/**
	 * Every startForeground call uses this one id, so repeated requests replace a single
	 * notification rather than adding more.
	 */
	private final static int notificationId = R.id.audio_cache_save_notification;

	/**
	 * Signal for the load or save now running; written by the worker thread and read by
	 * onStartCommand and onDestroy on the main thread; null when nothing is running.
	 */
	private CancelSignal cancelSignal;
	private LocalBroadcastManager broadcastManager;
	/**
	 * True only between startForeground and stopForeground, so later code stops foreground state
	 * only after it was started.
	 */
	private boolean foreground;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	/**
	 * The broadcast copies the request's extras so a receiver can tell which filename and key were
	 * cancelled.
	 */
	private void sendCancelledBroadcast(Intent intent) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev609878.app582424.AudioCacheUpdater.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			Bundle extras = intent.getExtras();
			broadcastIntent.putExtras(extras);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Same shape as the cancelled broadcast, but with the ERROR action, so receivers match on the
	 * action alone.
	 */
	private void sendErrorBroadcast(Intent intent) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev609878.app582424.AudioCacheUpdater.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			Bundle extras = intent.getExtras();
			broadcastIntent.putExtras(extras);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, because every result broadcast goes through
		// it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O, the same version guard onStartCommand
		// uses before startForeground.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
			NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel),
			                                                      NotificationManager.IMPORTANCE_LOW);
			// Hidden on the lock screen, with no badge, lights or vibration, so the saving notice
			// stays quiet.
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy() {
		// Cancels a load or save still in progress when the service is destroyed, for example
		// after CANCEL calls stopSelf.
		if (cancelSignal != null) {
			cancelSignal.cancel();
			cancelSignal = null;
		}
		if (foreground) {
			stopForeground(true);
			foreground = false;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The label lets each outcome leave the nested checks after sending one broadcast, while
		// still reaching the stopForeground step at the end.
		handle:
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev609878.app582424.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.AUDIO_CACHE_FILENAME");
				// Filename, key and path are each checked for null or empty; the first one missing
				// sends ERROR and the map is never loaded.
				if ((filename == null) || (filename.length() <= 0)) {
					sendErrorBroadcast(intent);
				} else {
					final String key = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.KEY");
					if ((key == null) || (key.length() <= 0)) {
						sendErrorBroadcast(intent);
					} else {
						final String path = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.PATH");
						if ((path == null) || (path.length() <= 0)) {
							sendErrorBroadcast(intent);
						} else {
							AudioCacheMap map = new AudioCacheMap();
							// A fresh signal for each stage is published in cancelSignal, so a
							// CANCEL handled in onStartCommand reaches whichever stage is running.
							final CancelSignal loadSignal = new CancelFlag();
							cancelSignal = loadSignal;
							try {
								map.load(this, filename, loadSignal);
								// A cancelled load ends the request before the map is changed or
								// saved.
								if (loadSignal.isCancelled()) {
									sendCancelledBroadcast(intent);
									cancelSignal = null;
									break handle;
								}
								cancelSignal = null;
							} catch (FileNotFoundException ignore) {
							} catch (IOException e) {
								// FileNotFoundException is caught above and ignored, so a missing
								// cache file lets the request go on with the newly constructed
								// map; any other IOException ends it with ERROR.
								e.printStackTrace();
								sendErrorBroadcast(intent);
								cancelSignal = null;
								break handle;
							}
							// These three calls change only the in-memory map; nothing is stored
							// until the save below.
							map.setPath(key, path);
							map.setMarked(key, true);
							map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
							if ((filename != null) && (filename.length() > 0)) {
								final CancelSignal saveSignal = new CancelFlag();
								cancelSignal = saveSignal;
								try {
									map.save(this, filename, saveSignal);
									if (saveSignal.isCancelled()) {
										sendCancelledBroadcast(intent);
										break handle;
									}
									cancelSignal = null;
									// Success sends SAVED with the request's extras; the break
									// that follows skips the ERROR broadcast.
									final Intent broadcastIntent = new Intent();
									broadcastIntent.setAction("com.mivorio.dev609878.app582424.AudioCacheUpdater.broadcast.SAVED");
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									if (intent != null) {
										Bundle extras = intent.getExtras();
										broadcastIntent.putExtras(extras);
									}
									broadcastManager.sendBroadcast(broadcastIntent);
									break handle;
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							// Reached after save throws an IOException, so a failed save is
							// reported as ERROR.
							sendErrorBroadcast(intent);
						}
					}
				}
			} else if ("com.mivorio.dev609878.app582424.AudioCacheUpdater.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
		// Runs after every intent, including CANCEL and unknown actions, because onStartCommand
		// starts foreground for each non-null intent on Android O and later.
		if (foreground) {
			stopForeground(true);
			foreground = false;
		}
	}

	/**
	 * Runs on the main thread while the worker may still be busy, so a CANCEL acts here at once;
	 * the CANCEL intent is still queued and does nothing in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				final Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId).setContentTitle(
						getString(R.string.audio_notification_saving)).setContentText("").setCategory(Notification.CATEGORY_SERVICE)
				                                                                                                  .setSmallIcon(
						                                                                                                  R.drawable.ic_save_white_24dp)
				                                                                                                  .setShowWhen(false)
				                                                                                                  .build();
				foreground = true;
				startForeground(notificationId, notification);
			}

			String action = intent.getAction();
			if ((action != null) && action.equals("com.mivorio.dev609878.app582424.AudioCacheUpdater.action.CANCEL")) {
				if (cancelSignal != null) {
					cancelSignal.cancel();
				}

				stopForeground(true);
				foreground = false;

				// stopSelf leads to onDestroy, which cancels and clears any signal still set.
				stopSelf();
			}
		}
		// The superclass queues the intent for onHandleIntent and supplies the returned start
		// mode.
		return super.onStartCommand(intent, flags, startId);
	}
}
