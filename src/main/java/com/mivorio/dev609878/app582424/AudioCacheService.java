/*
 * Keeps one current map of audio cache entries for a chosen cache file, and starts downloads,
 * loads, saves and merges of that map through separate services. It relays their local broadcasts
 * as broadcasts of its own. Requests come in as onStartCommand actions, or as direct calls from
 * clients that bind. Results come back to four receivers that onCreate registers and onDestroy
 * removes. A static registry maps cache filenames to map objects, so the saver, the loader and
 * switchCache share the same instances. The activeDownloads and pendingDownloads fields track
 * outstanding downloads; when the count drops back to zero, the service saves any changed entries
 * and leaves the foreground.
 */
package com.mivorio.dev609878.app582424;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs as a started and bound service at the same time: intents drive downloads, loads and saves,
 * while bound clients call the public methods on the same instance and the same current map.
 */
public class AudioCacheService extends Service implements PendingTask
{
	/**
	 * Created lazily by registerCache and shared by every instance, so its entries outlive
	 * onDestroy. ConcurrentHashMap rejects null values, so a null cache is handled as a removal.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry;

	/**
	 * Assigned in onCreate; every broadcast and receiver registration goes through it, so none of
	 * them may run before onCreate.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * An empty string means no cache file has been chosen yet; switchCache then merges entries
	 * instead of saving them. The value is also stamped into downloader intents, so receivers can
	 * tell whether a result belongs to this file.
	 */
	private String currentFilename = "";
	/**
	 * Names a file whose load waits for the running save; the saver receiver starts that load once
	 * the save ends, and loadCache clears the name when it starts the same file.
	 */
	private String pendingFilename = "";
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Raised by one for each foreground notification shown by startDownload; the finishing
	 * broadcasts lower it, and the code clamps it at zero before saving and calling
	 * stopForeground.
	 */
	private int activeDownloads;

	/**
	 * Capacity passed to every AudioCacheMap that this class creates.
	 */
	static int getDefaultCapacity()
	{
		return 1024;
	}

	/**
	 * Uses the same notification id as the progress updates, so each progress notify replaces this
	 * notification rather than adding another.
	 */
	private void showForegroundNotification(Notification notification)
	{
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Ignores empty names and the file already being loaded, so repeated requests start only one
	 * loader until the loader receiver clears loadingFilename. The loaded map comes back through
	 * AudioCacheLoaderReceiver, not through a return value.
	 */
	final void loadCache(String filename)
	{
		if(filename != null && filename.length() > 0 && !filename.equals(loadingFilename))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.mivorio.dev609878.app582424.extra.FILENAME", filename);
			loadingFilename = filename;
			startService(intent);
			if(filename.equals(pendingFilename)) pendingFilename = "";
		}
	}

	/**
	 * Binds or unbinds a map under a filename: a null cache removes the entry, and an empty
	 * filename changes nothing.
	 */
	public static void registerCache(String filename, AudioCacheMap cache)
	{
		if(filename != null && filename.length() > 0)
		{
			if(cacheRegistry == null) { cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>(); }
			if(cacheRegistry != null)
			{
				if(cache != null)
				{
					cacheRegistry.put(filename, cache);
				}
				else
				{
					cacheRegistry.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns null for an empty name, before any registration has created the registry, or when
	 * nothing is registered under the name.
	 */
	public static AudioCacheMap findCache(String filename)
	{
		AudioCacheMap cache = null;
		if(filename != null && filename.length() > 0 && cacheRegistry != null)
		{
			cache = cacheRegistry.get(filename);
		}
		return cache;
	}

	/**
	 * Stores the flag as notfound_ plus the filename in private preferences named after this
	 * class. The write goes through apply(), which is asynchronous. No code in this class removes
	 * the flag, so once it is set, mergeCache skips that file.
	 */
	private static void markNotFound(Context ctx, String filename)
	{
		if(filename != null && filename.length() > 0)
		{
			String prefsName = AudioCacheService.class.getSimpleName();
			SharedPreferences prefs = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Reads the same key that markNotFound writes and defaults to false, so unknown or empty names
	 * count as not flagged.
	 */
	private static boolean isMarkedNotFound(Context ctx, String filename)
	{
		boolean markedNotFound = false;
		if(filename != null && filename.length() > 0)
		{
			String prefsName = AudioCacheService.class.getSimpleName();
			SharedPreferences prefs = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
			if(prefs != null)
			{
				markedNotFound = prefs.getBoolean("notfound_" + filename, false);
			}
		}
		return markedNotFound;
	}

	/**
	 * Asks the loader to read filename with MERGE_AND_DELETE set. AudioCacheLoaderReceiver then
	 * merges the current entries into the loaded map, makes that map current under
	 * currentFilename, deletes the file and flags it as not found. The method skips the current
	 * file and flagged files. A null filename is not guarded against.
	 */
	public void mergeCache(String filename)
	{
		if(filename.length() > 0 && !isMarkedNotFound(this, filename) && !filename.equals(currentFilename))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.mivorio.dev609878.app582424.extra.FILENAME", filename);
			intent.putExtra("com.mivorio.dev609878.app582424.extra.MERGE_AND_DELETE", true);
			startService(intent);
		}
	}

	/**
	 * Example: with currentFilename "" and a switch to "a", the entries held so far are merged
	 * into a's map. With currentFilename "a" and a switch to "b", a's map is saved first and b's
	 * map is then adopted without a merge.
	 */
	public void switchCache(String filename)
	{
		if(filename.length() > 0)
		{
			if(cache != null)
			{
				if(filename.equals(currentFilename))
				{
					return; // Nothing to do
				}
				// Without a current file, the entries held so far are merged into the new cache
				if(currentFilename == null || currentFilename.length() <= 0)
				{
					setCurrentCache(filename, true);
					return;
				}
				else
				{
					// The saver intent carries only a filename, so the current map is registered
					// under that name before the saver is started.
					saveCurrentCache();
				}
			}

			setCurrentCache(filename, false);
		}
	}

	/**
	 * Adopts the registered map for filename and moves both listeners onto it, so its events reach
	 * this service. With no registered map, a fresh map, holding the current entries when merge is
	 * set, is registered and a load is started.
	 * The LOADED broadcast for the current file then calls back here with merge set.
	 */
	private void setCurrentCache(String filename, boolean merge)
	{
		AudioCacheMap newCache = findCache(filename);
		if(newCache == null)
		{
			AudioCacheMap oldCache = cache;
			// The old map is kept in oldCache before the replacement, so its entries can still be
			// merged into the fresh map.
			cache = new AudioCacheMap(getDefaultCapacity(), mapListener);
			cache.itemListener = itemListener;
			if(merge && oldCache != null) cache.mergeFrom(oldCache);
			registerCache(filename, cache);
			// The loader reports back by broadcast after this method has returned, so by the time
			// LOADED arrives, currentFilename already holds the new name and the receiver's
			// equality check matches.
			loadCache(filename);
		}
		else
		{
			newCache.mapListener = mapListener;
			newCache.itemListener = itemListener;
			// Merging a map into itself is skipped when the registered map is already the current
			// one.
			if(merge && cache != null && newCache != cache)
			{
				newCache.mergeFrom(cache);
			}
			cache = newCache;
		}
		// Set only after the map is in place, so the early-return check in switchCache compares
		// against the file whose map is actually current.
		currentFilename = filename;
	}

	/**
	 * Starts a save of the current file only when an item changed after the start of the last
	 * confirmed save.
	 */
	private void saveIfChanged()
	{
		if(hasUnsavedChanges())
		{
			long stamp = System.currentTimeMillis();
			startSaver(currentFilename, cache);
		}
	}
	
	/**
	 * Example: a save starts at 900 and is confirmed, so lastSaveTime is 900; a status change at
	 * 1000 then sets lastChangeTime to 1000, and 1000 > 900 reports unsaved changes. Both fields
	 * start at 0, so a new instance reports no changes until the first stamp.
	 */
	private boolean hasUnsavedChanges()
	{
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Copied from saveStartTime when the saver confirms the file in savingFilename.
	 */
	private long lastSaveTime;
	/**
	 * Stamped by itemListener and after each successful load or merge.
	 */
	private long lastChangeTime;
	/**
	 * Stamped by startSaver just before the saver service starts.
	 */
	private long saveStartTime;

	private void saveCurrentCache()
	{
		registerCache(currentFilename, cache);
		saveCache(currentFilename);
	}

	/**
	 * Keys of downloads started by startDownload or reported as downloading; the field is set back
	 * to null when the set empties, so every reader checks for null first.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Creates the set on first use; adding a key that is already present leaves it unchanged.
	 */
	private void markPending(String key)
	{
		if(pendingDownloads == null) pendingDownloads = new ArraySet<String>();
		pendingDownloads.add(key);
	}

	/**
	 * Optional extra receiver of item status changes, called after the STATUS_CHANGE broadcast
	 * whenever it is non-null.
	 */
	private PendingTask.StatusListener listener;

	/**
	 * Attached to each map that becomes current. Stamping lastChangeTime here is what makes
	 * hasUnsavedChanges see item edits.
	 */
	private PendingTask.StatusListener itemListener = new PendingTask.StatusListener()
	{
		@Override
		public void onStatusChanged(String filename, CacheItem.CacheState status)
		{
			lastChangeTime = System.currentTimeMillis();
			broadcast_status_change(filename, status);
			if(listener != null) { listener.onStatusChanged(filename, status); }
		}
	};

	/**
	 * Pairs the given filename with the current map, whatever file that map was loaded from.
	 */
	private void saveCache(String filename)
	{
		startSaver(filename, cache);
	}

	/**
	 * Turns the map's file-deletion results into DELETED broadcasts, or into ERROR broadcasts
	 * carrying a localized message.
	 */
	private AudioCacheMap.FileDeleteListener mapListener = new AudioCacheMap.FileDeleteListener()
	{
		@Override
		public void onFileDeleted(String key, String filename, boolean success)
		{
			if(success)
			{
				broadcast_deleted(key, filename);
			}
			else
			{
				broadcast_error(key, getString(R.string.unable_to_delete_file, filename));
			}
		}
	};

	/**
	 * Field initializers run in textual order, and mapListener is declared above, so the map
	 * receives a non-null listener; moving this line above mapListener would pass null.
	 */
	private AudioCacheMap cache = new AudioCacheMap(getDefaultCapacity(), mapListener);

	/**
	 * The status travels as its enum name, which SET_ITEM turns back with
	 * CacheItem.CacheState.valueOf.
	 */
	private void broadcast_status_change(String file, CacheItem.CacheState status)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev609878.app582424.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev609878.app582424.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev609878.app582424.extra.FILE", file);
		broadcastManager.sendBroadcast(intent); 
	}

	/**
	 * DOWNLOADED, ALREADY_IN_CACHE and DELETED share one layout: FROM_URI holds the entry key and
	 * TO_PATH holds the local file path.
	 */
	final void broadcast_downloaded(String key, String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev609878.app582424.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", key);
		intent.putExtra("com.mivorio.dev609878.app582424.extra.TO_PATH", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcast_already_in_cache(String key, String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev609878.app582424.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", key);
		intent.putExtra("com.mivorio.dev609878.app582424.extra.TO_PATH", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcast_deleted(String key, String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev609878.app582424.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", key);
		intent.putExtra("com.mivorio.dev609878.app582424.extra.TO_PATH", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Used for both saver and loader cancellations; only the filename tells them apart.
	 */
	final void broadcast_cancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev609878.app582424.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev609878.app582424.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcast_loaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev609878.app582424.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev609878.app582424.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends ERROR with an empty FILE and no message, for failures that have no key or text.
	 */
	final void broadcast_error()
	{
		broadcast_error("");
	}

	/**
	 * Null-safe: returns false when no download is tracked or when key is null.
	 */
	final boolean isPending(String key)
	{
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}
	
	private void broadcast_error(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev609878.app582424.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev609878.app582424.extra.FILE", filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Unlike the one-argument overload, this one adds a message and puts the entry key, not a
	 * cache filename, into FILE.
	 */
	final void broadcast_error(String key, String message)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev609878.app582424.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev609878.app582424.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.mivorio.dev609878.app582424.extra.FILE", key);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Built once and reused, so each progress update rewrites the content text and progress on the
	 * shared builder. The channel id matches the channel created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if(notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Each receiver is non-null only while registered; onCreate skips registering a receiver that
	 * already exists.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * File of the save in progress, or "" when none; saver results for other names are ignored.
	 */
	private String savingFilename;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * File of the load in progress, or "" when none; loadCache uses it to drop duplicate requests.
	 */
	private String loadingFilename;
	private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Bound clients get this instance through ServiceBinder and call the public methods directly.
     */
    @Override
    public IBinder onBind(Intent intent)
	{
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate()
	{
        super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		
		// Notification channels exist only from Android O onward, and the builder's "audio_cache"
		// id refers to this channel there.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), importance);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);
		}

		// A missing map or the shared EMPTY_CACHE is replaced with a fresh map, so the listener
		// assignment below never modifies the shared empty instance.
		if(cache == null || cache == AudioCacheMap.EMPTY_CACHE)
		{
			cache = new AudioCacheMap(getDefaultCapacity(), mapListener);
		}
		cache.itemListener = itemListener;

		// Hook up the listner for file downloads
		if(downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev609878.app582424.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev609878.app582424.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev609878.app582424.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev609878.app582424.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev609878.app582424.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null)
			{
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		
		// Hook up the listener for cache saving
		if(saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev609878.app582424.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev609878.app582424.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev609878.app582424.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, filter);
				// The save and load markers are reset along with registration, so results left
				// over from an earlier instance are not mistaken for current ones.
				savingFilename = "";
			}
		}

		// Hook up the listner for cache loading
		if(loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev609878.app582424.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev609878.app582424.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev609878.app582424.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev609878.app582424.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}
		
		// Hook up the listner for cache updates
		if(updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev609878.app582424.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev609878.app582424.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev609878.app582424.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(updaterReceiver != null)
			{
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
    }

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Returning true makes the system call onRebind when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}
	
	@Override
    public void onDestroy()
	{
		// Receivers are removed before the final save, so results of that save are not delivered
		// to this instance.
		if(downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if(saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}

		if(loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}

		if(updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		
		saveIfChanged();
		// The map may stay in the static registry, so its listeners are cleared to stop it calling
		// back into a destroyed service.
		if(cache != null) { cache.itemListener = null; cache.mapListener = null; }
		cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
	{
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. A null intent or null action is not guarded against, and
     * START_NOT_STICKY keeps the system from restarting the service with a null intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if(action.equals("com.mivorio.dev609878.app582424.AudioCache.action.START"))
		{
			// Nothing to do, starting the service is enough
		}
		else if(action.equals("com.mivorio.dev609878.app582424.AudioCache.action.SAVE_CACHE"))
		{
			// Falls back to the current file; when both are empty, startSaver ignores the request.
			String filename = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.FILENAME");
			if(filename == null || filename.length() == 0)
			{
				if(currentFilename != null && currentFilename.length() > 0)
				{
					filename = currentFilename;
				}
			}
			// With ONLY_IF_CHANGED set, the save happens only when hasUnsavedChanges reports a
			// newer change.
			if(!intent.getBooleanExtra("com.mivorio.dev609878.app582424.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
			{
				saveCache(filename);
			}
		}
		else if(action.equals("com.mivorio.dev609878.app582424.AudioCache.action.LOAD_CACHE"))
		{
			// Same fallback as SAVE_CACHE; loadCache ignores an empty name.
			String filename = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.FILENAME");
			if(filename == null || filename.length() == 0)
			{
				if(currentFilename != null && currentFilename.length() > 0)
				{
					filename = currentFilename;
				}
			}
			loadCache(filename);
		}
		else if(action.equals("com.mivorio.dev609878.app582424.AudioCache.action.SET_ITEM"))
		{
			// Sets the state of the entry FROM_URI to STATUS, a CacheItem.CacheState name
			String key = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.FROM_URI");
			String status = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.STATUS");
			// valueOf throws IllegalArgumentException when STATUS is not a constant name.
			if(key != null && key.length() > 0 && status != null) setStatus(key, CacheItem.CacheState.valueOf(status));
		}
		else if(action.equals("com.mivorio.dev609878.app582424.AudioCache.action.DOWNLOAD"))
		{
			// OVERWRITE bypasses the already-cached check, and AUTOPLAY_INTENT is passed through
			// to the downloader so it can return with the result.
			String key = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev609878.app582424.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY", false);
			PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY_INTENT");
			startDownload(key, overwrite, autoplay, playIntent);
		}
		else if(action.equals("com.mivorio.dev609878.app582424.AudioCache.action.DELETE"))
		{
			String key = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.FROM_URI");
			deleteCachedFile(key);
		}

		return Service.START_NOT_STICKY;
	}
	
	/**
	 * Filters downloader broadcasts down to the current map and keeps the download count, the
	 * pending set and the notification in step with them.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			String intent_filename = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.AUDIO_CACHE_FILENAME");
			// A broadcast belongs to the current cache when the cache filename stamped at download
			// start equals currentFilename; otherwise most branches act only when the current map
			// holds the key.
			boolean is_current_cache = intent_filename != null ? intent_filename.equals(currentFilename) : false;

			if("com.mivorio.dev609878.app582424.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.FROM_URI");
				if(key != null && key.length() > 0)
				{
					boolean process = is_current_cache || cache.containsItem(key);
					if(process)
					{
						String filename = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.TO_PATH");
						cache.setStatus(key, CacheItem.CacheState.DOWNLOADING);
						// Marking the key pending here lets later finish broadcasts count it as
						// active even if it was stamped with another cache file.
						markPending(key);
						Intent downloading_intent = new Intent();
						downloading_intent.setAction("com.mivorio.dev609878.app582424.AudioCache.broadcast.DOWNLOADING");
						downloading_intent.addCategory(Intent.CATEGORY_DEFAULT);
						downloading_intent.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", key);
						downloading_intent.putExtra("com.mivorio.dev609878.app582424.extra.TO_PATH", filename);
						broadcastManager.sendBroadcast(downloading_intent);
					}
				}
			}
			if("com.mivorio.dev609878.app582424.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.FROM_URI");
				if(key != null && key.length() > 0)
				{
					boolean process = is_current_cache;
					if(process || cache.containsItem(key))
					{
						String filename = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.TO_PATH");
						
						// The entry is marked and moved to DOWNLOADED in the current map before
						// any forwarding, so bound clients see the new state at once.
						cache.setMarked(key, true);
						cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
						// When the result is handed to AudioCacheUpdater, its SAVED broadcast sends the play intent and DOWNLOADED.
						boolean forwarded = !is_current_cache && intent_filename != null && !intent_filename.isEmpty() && filename != null && !filename.isEmpty();
						// Autoplay fires here only when the result is not forwarded; otherwise the
						// updater's SAVED broadcast fires it, so it runs once either way.
						if(!forwarded && intent.getBooleanExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY", false))
						{
							PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY_INTENT");
							if(playIntent != null)
							{
								try
								{
									playIntent.send();
								}
								catch(PendingIntent.CanceledException e) {}
							}
						}

						// A download counts as active when it belongs to the current cache or was
						// marked pending, and only active downloads lower activeDownloads.
						boolean active = process;
						if(!active && isPending(key)) active = true;

						if(pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						if(!forwarded) broadcast_downloaded(key, filename);

						if(active)
						{
							activeDownloads--;
							// The last finished download saves changed entries and drops the
							// foreground notification; the clamp keeps stray broadcasts from
							// driving the count below zero.
							if(activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}

					}

					// The download belongs to another cache file, so record it there
					if(!is_current_cache)
					{
						String filename = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.TO_PATH");

						if(intent_filename != null && !intent_filename.isEmpty()
							&& key != null && !key.isEmpty()
							&& filename != null && !filename.isEmpty())
						{
							// Example: a download starts while "a" is current and ends after a
							// switch to "b". intent_filename "a" differs from "b", so all
							// downloader extras, plus KEY and PATH, go to AudioCacheUpdater, which
							// records the download in a's file.
							Intent save_intent = new Intent("com.mivorio.dev609878.app582424.AudioCacheUpdater.action.SET_DOWNLOADED"
								, null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);

							if(intent != null) save_intent.putExtras(intent.getExtras());
							save_intent.putExtra("com.mivorio.dev609878.app582424.extra.AUDIO_CACHE_FILENAME", intent_filename);
							
							save_intent.putExtra("com.mivorio.dev609878.app582424.extra.KEY", key);
							save_intent.putExtra("com.mivorio.dev609878.app582424.extra.PATH", filename);
							ContextCompat.startForegroundService(AudioCacheService.this, save_intent);
						}
					}
				}
			}
			else if("com.mivorio.dev609878.app582424.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.FROM_URI");
				if(key != null && key.length() > 0)
				{
					boolean process = is_current_cache || cache.containsItem(key);
					if(process)
					{
						long progress = intent.getLongExtra("com.mivorio.dev609878.app582424.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.mivorio.dev609878.app582424.extra.TOTAL_BYTES", 0);

						String filename = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.TO_PATH");
						// Only the last path segment is shown; for example "/data/music/song.mp3"
						// becomes "song.mp3", and backslashes are used only when no slash is
						// present.
						if(filename == null) filename = "";
						else
						{
							int pos = filename.lastIndexOf('/');
							if(pos < 0) pos = filename.lastIndexOf('\\');
							if(pos >= 0) filename = filename.substring(pos + 1);
						}

						// Rebuilding with the same id updates the foreground notification in
						// place.
						android.app.Notification notification = getNotificationBuilder().setContentText(filename).setProgress((int)total, (int)progress, false).build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else if("com.mivorio.dev609878.app582424.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.FROM_URI");
				if(key != null && key.length() > 0)
				{
					boolean process = is_current_cache || cache.containsItem(key);
					if(process)
					{
						// Unlike DOWNLOADED, the pending entry is removed only when the download
						// counts as active.
						cache.setStatus(key, CacheItem.CacheState.CANCELLED);
						boolean active = is_current_cache;
						if(!active && isPending(key)) active = true;
						if(active)
						{
							if(pendingDownloads != null)
							{
								pendingDownloads.remove(key);
								if(pendingDownloads.isEmpty()) pendingDownloads = null;
							}
							activeDownloads--;
							if(activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			else if("com.mivorio.dev609878.app582424.FileDownloader.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.FROM_URI");
				if(key != null && key.length() > 0)
				{
					boolean process = is_current_cache || cache.containsItem(key);
					if(process)
					{
						cache.setStatus(key, CacheItem.CacheState.ERROR);
						String message = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.ERROR_MESSAGE");
						// An empty message falls back to the generic error broadcast without a
						// key.
						if(message != null && message.length() > 0)
						{
							broadcast_error(key, message);
						}
						else
						{
							broadcast_error();
						}
						boolean active = is_current_cache;
						if(!active && isPending(key)) active = true;
						if(active)
						{
							if(pendingDownloads != null)
							{
								pendingDownloads.remove(key);
								if(pendingDownloads.isEmpty()) pendingDownloads = null;
							}
							activeDownloads--;
							if(activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Acts only on results for savingFilename, so stale or foreign saver broadcasts are ignored.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if("com.mivorio.dev609878.app582424.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.FILENAME");
				if(filename != null && filename.equals(savingFilename))
				{
					// The save time is taken when the save started, not when the saver confirms,
					// so changes stamped while the save ran are still treated as unsaved.
					lastSaveTime = saveStartTime;
					Intent saved_intent = new Intent();
					saved_intent.setAction("com.mivorio.dev609878.app582424.AudioCache.broadcast.SAVED");
					saved_intent.addCategory(Intent.CATEGORY_DEFAULT);
					saved_intent.putExtra("com.mivorio.dev609878.app582424.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(saved_intent);
					savingFilename = "";
					// A load that waited for this save is started now.
					if(pendingFilename != null && pendingFilename.length() > 0)
					{
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else if("com.mivorio.dev609878.app582424.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.FILENAME");
				if(filename != null && filename.equals(savingFilename))
				{
					// A cancelled save still frees savingFilename and starts a waiting load, so a
					// failed save does not block the load.
					broadcast_cancelled(filename);
					savingFilename = "";
					if(pendingFilename != null && pendingFilename.length() > 0)
					{
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else if("com.mivorio.dev609878.app582424.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.FILENAME");
				if(filename != null && filename.equals(savingFilename))
				{
					// Errors carry no message, so the generic ERROR broadcast is sent.
					broadcast_error();
					savingFilename = "";
					if(pendingFilename != null && pendingFilename.length() > 0)
					{
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}
	
	/**
	 * Drops a request for the file already being saved instead of queuing it. The map is
	 * registered under filename, because the saver intent carries only the name. The start time is
	 * stamped first, so changes made while the save runs still count as unsaved.
	 */
	private void startSaver(String filename, AudioCacheMap source)
	{
		if(filename != null && filename.length() > 0 && source != null && !filename.equals(savingFilename))
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);
			registerCache(filename, source);
			intent.putExtra("com.mivorio.dev609878.app582424.extra.FILENAME", filename);
			savingFilename = filename;
			saveStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, intent);
		}
	}
	
	/**
	 * Handles plain loads of the current file as well as merge loads requested by mergeCache.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if("com.mivorio.dev609878.app582424.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.FILENAME");
				if(filename != null && filename.length() > 0)
				{
					boolean success = false;
					// Merge mode: the loaded file's map absorbs the current entries and becomes
					// the current map, still registered under currentFilename, and the file itself
					// is then deleted and flagged.
					if(intent.getBooleanExtra("com.mivorio.dev609878.app582424.extra.MERGE_AND_DELETE", false))
					{
						if(filename != null && filename.length() > 0 && !filename.equals(currentFilename))
						{
							AudioCacheMap newCache = findCache(filename);
							if(newCache != null)
							{
								newCache.mapListener = mapListener;
								newCache.itemListener = itemListener;
								if(newCache != cache && cache != null)
								{
									newCache.mergeFrom(cache);
								}
								cache = newCache;
								// currentFilename is unchanged, so the merged map now stands for
								// the current file.
								registerCache(currentFilename, cache);
								
// getFileStreamPath resolves the name inside the app's private files directory; the deletion runs
// asynchronously and its result is ignored.
File f = getFileStreamPath(filename);
String path = f.getAbsolutePath();
if(f.exists())
{
	new FileDeleteTask(new FileDeleteTask.DeleteCallback()
		{
			@Override
			public void onDeleteResult(boolean in_success)
			{
			}
		}).execute(new String[] { path });
}
																
								markNotFound(AudioCacheService.this, filename);
								// The merged file's registry entry is dropped, so later lookups
								// under that name find nothing.
								if(cacheRegistry != null && filename.length() > 0)
								{
									cacheRegistry.remove(filename);
								}
								success = true;
							}
						}

						if(success)
						{
							// The change stamp makes the next saveIfChanged write the merged map.
							lastChangeTime = System.currentTimeMillis();
							broadcast_loaded(filename);
						}
					}
					else if(filename.equals(currentFilename))
					{
						// With merge set, setCurrentCache adopts the registered loaded map and
						// folds the entries held in memory into it.
						setCurrentCache(filename, true);
						if(filename.equals(pendingFilename)) pendingFilename = "";
						lastChangeTime = System.currentTimeMillis();
						broadcast_loaded(filename);
						loadingFilename = "";
					}
				}
			}
			else if("com.mivorio.dev609878.app582424.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.FILENAME");
				if(filename != null && filename.equals(loadingFilename))
				{
					broadcast_cancelled(filename);
					loadingFilename = "";
				}
			}
			else if("com.mivorio.dev609878.app582424.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.FILENAME");
				// In merge mode a missing file is flagged, so mergeCache does not request it
				// again.
				if(intent.getBooleanExtra("com.mivorio.dev609878.app582424.extra.MERGE_AND_DELETE", false))
				{
					markNotFound(AudioCacheService.this, filename);
				}
				else
				{
					if(filename != null && filename.equals(loadingFilename))
					{
						broadcast_error();
						loadingFilename = "";
					}
				}
			}
			else if("com.mivorio.dev609878.app582424.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.FILENAME");
				// Merge-mode errors are ignored, so no broadcast is sent and nothing is flagged.
				if(intent.getBooleanExtra("com.mivorio.dev609878.app582424.extra.MERGE_AND_DELETE", false))
				{
				}
				else
				{
					if(filename != null && filename.equals(loadingFilename))
					{
						broadcast_error();
						loadingFilename = "";
					}
				}
			}
		}
	}
	
	/**
	 * Completes downloads that were forwarded to AudioCacheUpdater for another cache file.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.mivorio.dev609878.app582424.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.KEY");
				if(key != null && key.length() > 0)
				{
					String path = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.PATH");
					// The updater's broadcast carries the forwarded downloader extras, so AUTOPLAY
					// and AUTOPLAY_INTENT are the values from the original download.
					if(intent.getBooleanExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY", false))
					{
						PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY_INTENT");
						if(playIntent != null)
						{
							try
							{
								playIntent.send();
							}
							catch(PendingIntent.CanceledException e) {}
						}
					}

					// Only pending keys lower the active count; DOWNLOADED is broadcast in both
					// cases.
					if(isPending(key))
					{
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						broadcast_downloaded(key, path);
						activeDownloads--;
						if(activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
					{
						broadcast_downloaded(key, path);
					}
				}
			}
			else if("com.mivorio.dev609878.app582424.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.KEY");
				// Cancellations and errors for keys not tracked as pending change nothing.
				if(key != null && key.length() > 0 && isPending(key))
				{
					if(pendingDownloads != null)
					{
						pendingDownloads.remove(key);
						if(pendingDownloads.isEmpty()) pendingDownloads = null;
					}
					activeDownloads--;
					if(activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			else if("com.mivorio.dev609878.app582424.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.KEY");
				if(key != null && key.length() > 0 && isPending(key))
				{
					if(pendingDownloads != null)
					{
						pendingDownloads.remove(key);
						if(pendingDownloads.isEmpty()) pendingDownloads = null;
					}
					activeDownloads--;
					if(activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	public boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		// A key already being downloaded reports success without starting another download.
		if(isPending(key)) return true;
		
		boolean result = false;
		if(cache != null && key != null && key.length() > 0)
		{
			boolean download = true;
			// Example: a cached entry whose file still exists becomes READY and returns true with
			// no download; if the file is missing, the code falls through and downloads it again.
			if(!overwrite && cache.isCached(key))
			{
				String filename = cache.getFilePath(key);
				if(new File(filename).exists())
				{
					cache.setStatus(key, CacheItem.CacheState.READY);
					broadcast_already_in_cache(key, filename);
					download = false;
					result = true;
				}
			}
			
			// When the policy forbids downloads, the result stays false unless the entry was found
			// already cached.
			if(download && CachePolicy.isDownloadAllowed())
			{
				cache.setStatus(key, CacheItem.CacheState.QUEUED);
				new File(cache.getCacheDirectory()).mkdirs();
				// The allocated path is stored in the entry first, and TO_PATH reads it back
				// through getFilePath.
				String path = cache.allocatePath(key);
				cache.setPath(key, path);
				Intent intent = new Intent(this, com.mivorio.dev609878.app582424.FileDownloader.class);
				intent.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", key);
				intent.putExtra("com.mivorio.dev609878.app582424.extra.TO_PATH", cache.getFilePath(key));
				intent.putExtra("com.mivorio.dev609878.app582424.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY", autoplay);
				// The cache filename stamped here is what the receivers compare with
				// currentFilename to decide whether a result is forwarded.
				intent.putExtra("com.mivorio.dev609878.app582424.extra.AUDIO_CACHE_FILENAME", currentFilename);

				long stamp = System.currentTimeMillis();
				intent.putExtra("com.mivorio.dev609878.app582424.extra.TIMESTAMP", stamp);
				if(autoplayIntent != null) intent.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY_INTENT", autoplayIntent);

				// The overwrite argument only controls the cached check above; the downloader is
				// sent false.
				intent.putExtra("com.mivorio.dev609878.app582424.extra.OVERWRITE", false);
				ArrayList<String> excluded = new ArrayList<String>();
				excluded.add("text/html");
				intent.putStringArrayListExtra("com.mivorio.dev609878.app582424.extra.UNACCEPTABLE_MIME_TYPES", excluded);
				startService(intent);
				markPending(key);
				// Each started download shows the foreground notification once, and that call
				// raises activeDownloads.
				showForegroundNotification(getNotificationBuilder().setContentText("").build());
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Shorthand for startDownload with no overwrite and no autoplay.
	 */
	public boolean download(String key)
	{
		return startDownload(key, false, false, null);
	}
	
	/**
	 * Sends a cancel only for QUEUED or DOWNLOADING entries; the outcome comes back as a CANCELLED
	 * broadcast to FileDownloaderReceiver.
	 */
	public void cancelDownload(String key)
	{
		if(cache != null && key != null && key.length() > 0)
		{
			CacheItem.CacheState status = cache.getStatus(key);
			if(status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING)
			{
				Intent intent = new Intent("com.mivorio.dev609878.app582424.FileDownloader.action.CANCEL", null, getApplicationContext(), com.mivorio.dev609878.app582424.FileDownloader.class);
				intent.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", key);
				intent.putExtra("com.mivorio.dev609878.app582424.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.mivorio.dev609878.app582424.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(intent);
			}
		}
	}
	
	/**
	 * Returns true whenever the entry is cached and downloads are allowed, even though the
	 * deletion itself finishes later in FileDeleteTask. A missing file resets the entry at once
	 * without a DELETED broadcast.
	 */
	public boolean deleteCachedFile(final String key)
	{
		boolean result = false;
		if(cache != null && key != null && key.length() > 0 && CachePolicy.isDownloadAllowed())
		{
			if(cache.isCached(key))
			{
				final String filename = cache.getFilePath(key);
				if(filename != null && filename.length() > 0)
				{
					File f = new File(filename);
					if(f.exists())
					{
						new FileDeleteTask(new FileDeleteTask.DeleteCallback()
							{
								@Override
								public void onDeleteResult(boolean success)
								{
									if(success)
									{
										cache.setMarked(key, false);
										cache.setStatus(key, CacheItem.CacheState.READY);
										broadcast_deleted(key, filename);
									}
									else
									{
										broadcast_error(key, getString(R.string.unable_to_delete_file, filename));
									}
								}
							}).execute(new String[] { filename });
					}
					else
					{
						cache.setMarked(key, false);
						cache.setStatus(key, CacheItem.CacheState.READY);
					}
				}
				
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Returns "" when there is no current map, for example after onDestroy.
	 */
	public String getCacheDirectory()
	{
		if(cache != null)
		{
			return cache.getCacheDirectory();
		}
		return "";
	}

	/*
	 * Delegates to the current cache
	 */

	public CacheItem getItem(String key) { return cache != null ? cache.getItem(key) : CacheItem.empty(); }
	
	/**
	 * Like the other delegates, this returns a neutral value or does nothing once onDestroy has
	 * cleared the map.
	 */
	public boolean containsItem(String key) { return cache != null ? cache.containsItem(key) : false; }
	
	public boolean isCached(String key) { return cache != null ? cache.isCached(key) : false; }
	
	public String getFilePath(String key) { return cache != null ? cache.getFilePath(key) : ""; }
	
	public String getFileName(String key) { return cache != null ? cache.getFileName(key) : ""; }
	
	public void setProgress(String key, int progress) { if(cache != null) cache.setProgress(key, progress); }
	
	public void setProgressAndStatus(String key, int progress, CacheItem.CacheState status)
	{
		if(cache != null)
		{
			cache.setProgressAndStatus(key, progress, status);
		}
	}

	/**
	 * SET_ITEM reaches the map through this method; status changes then go through itemListener,
	 * which stamps lastChangeTime.
	 */
	public void setStatus(String key, CacheItem.CacheState status)
	{
		if(cache != null)
		{
			cache.setStatus(key, status);
		}
	}

	public void setMarked(String key, boolean marked)
	{
		if(cache != null)
		{
			cache.setMarked(key, marked);
		}
	}
}
