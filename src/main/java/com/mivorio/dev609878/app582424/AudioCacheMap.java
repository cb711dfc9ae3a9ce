/*
 * Keeps per-track entries in an insertion-ordered LinkedHashMap guarded by the map's own monitor.
 * Every setter changes an entry under the lock and, only when a value really changed, calls
 * changed after the lock is released. getItem and snapshot hand out copies, so callers cannot
 * alter entries behind the map's back. Reading, writing and deleting files in load, save and
 * mergeFrom happen outside the lock.
 */
package com.mivorio.dev609878.app582424;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The download cache: a CacheItem for each track, by the track's URI. Every change of an item is
 * reported to itemListener; files the map itself deletes are reported to mapListener. load and
 * save read and write the map as a JSON file in the app's private files directory. All methods
 * may be called from any thread.
 */
public class AudioCacheMap
{
	/** Stands for "no cache yet"; a service replaces it with a map of its own. */
	public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

	public interface FileDeleteListener
	{
		void onFileDeleted(String key, String filename, boolean success);
	}

	public PendingTask.StatusListener itemListener;
	public FileDeleteListener mapListener;

	/**
	 * Insertion order is kept, so save writes entries in the order they were first added and load
	 * restores that order.
	 */
	private final Map<String, CacheItem> items;
	/**
	 * Fixed at construction, so resolve can read it without taking the lock.
	 */
	private final String cacheDirectory;

	public AudioCacheMap()
	{
		this(16, null);
	}

	public AudioCacheMap(int capacity, FileDeleteListener listener)
	{
		// Math.max keeps the initial capacity at least 1, so the 0 that EMPTY_CACHE passes, or a
		// negative value, never reaches LinkedHashMap, which throws on a negative capacity.
		items = new LinkedHashMap<String, CacheItem>(Math.max(capacity, 1));
		mapListener = listener;
		cacheDirectory = defaultCacheDirectory();
	}

	/** The app's music directory on external storage, where downloaded tracks are kept. */
	static String defaultCacheDirectory()
	{
		// For this package the result is <external
		// storage>/Android/data/com.mivorio.dev609878.app582424/files/Music, built from the
		// class's package name rather than from a Context.
		File base = new File(Environment.getExternalStorageDirectory(), "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files");
		return new File(base, Environment.DIRECTORY_MUSIC).getAbsolutePath();
	}

	public String getCacheDirectory()
	{
		return cacheDirectory;
	}

	public synchronized boolean containsItem(String key)
	{
		// Null is never stored as a key, since the setters reject it and load requires a key
		// string, so null is answered false.
		return key != null && items.containsKey(key);
	}

	/** A copy of the item under key, or an empty item when there is none. */
	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = key != null ? items.get(key) : null;
		// Because a copy is returned, changes a caller makes to the item never reach the map or
		// its listener.
		return item != null ? item.copy() : CacheItem.empty();
	}

	public synchronized CacheItem.CacheState getStatus(String key)
	{
		CacheItem item = key != null ? items.get(key) : null;
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	/** True when the item's file is marked as held in the cache. */
	public synchronized boolean isCached(String key)
	{
		CacheItem item = key != null ? items.get(key) : null;
		// The state is not consulted: an item counts as cached once it is marked and has a file
		// name, whatever its state or progress.
		return item != null && item.marked && item.fileName.length() > 0;
	}

	/**
	 * The full path of the file of the item under key. A name that is no key (a file name or path
	 * as a CacheItem holds it) is taken as a file inside the cache directory, or as itself when
	 * absolute. A URI that is no key gives "".
	 */
	public String getFilePath(String key)
	{
		if(key == null || key.length() == 0) return "";
		String name;
		// Only the lookup holds the lock; resolve then works on the fetched string alone.
		synchronized(this)
		{
			CacheItem item = items.get(key);
			name = item != null ? item.fileName : (key.indexOf(':') < 0 ? key : "");
		}
		return resolve(name);
	}

	private String resolve(String name)
	{
		if(name.length() == 0) return "";
		File f = new File(name);
		// Example: "a.mp3" becomes <cacheDirectory>/a.mp3, while "/mnt/x/a.mp3" is returned
		// unchanged.
		return f.isAbsolute() ? f.getPath() : new File(cacheDirectory, name).getPath();
	}

	/** The last segment of the item's file path, or "". */
	public String getFileName(String key)
	{
		String path = getFilePath(key);
		// Example: <cacheDirectory>/a.mp3 gives "a.mp3".
		return path.length() > 0 ? new File(path).getName() : "";
	}

	/**
	 * A path in the cache directory for the download of key: the item's own path when it already
	 * has one there, else the URI's last segment made unique against the other items and the files
	 * on disk ("track.mp3", "track-1.mp3", ...).
	 */
	public synchronized String allocatePath(String key)
	{
		CacheItem own = key != null ? items.get(key) : null;
		if(own != null && own.fileName.length() > 0)
		{
			String path = getFilePath(key);
			// The item's own path is reused only when its parent is exactly the cache directory;
			// an item whose file lies elsewhere gets a new name.
			if(cacheDirectory.equals(new File(path).getParent())) return path;
		}
		String name = key != null ? Uri.parse(key).getLastPathSegment() : null;
		// Example: a last segment "My Song.mp3" becomes "My_Song.mp3", because every character
		// other than a letter, digit, '.', '_' or '-' turns into '_'.
		if(name != null) name = name.replaceAll("[^A-Za-z0-9._-]", "_");
		// A missing, empty or dot-leading name gets the prefix "audio": null and "" give "audio",
		// and ".mp3" gives "audio.mp3".
		if(name == null || name.length() == 0 || name.startsWith(".")) name = "audio" + (name != null ? name : "");
		// With no dot, dot > 0 fails and the whole name becomes the stem with an empty extension;
		// the prefix above rules out a dot at index 0.
		int dot = name.lastIndexOf('.');
		String stem = dot > 0 ? name.substring(0, dot) : name;
		String ext = dot > 0 ? name.substring(dot) : "";
		// Candidates run name, stem-1.ext, stem-2.ext and so on until one is neither an existing
		// file nor another item's path. The path is not recorded here, so until setPath stores it,
		// another call can return the same candidate.
		for(int n = 0; ; n++)
		{
			String candidate = new File(cacheDirectory, n == 0 ? name : stem + "-" + n + ext).getPath();
			if(!new File(candidate).exists() && !isPathTaken(candidate)) return candidate;
		}
	}

	private boolean isPathTaken(String path)
	{
		// Must run with the map's lock held; allocatePath is its only caller.
		for(Map.Entry<String, CacheItem> e : items.entrySet())
		{
			if(path.equals(getFilePath(e.getKey()))) return true;
		}
		return false;
	}

	public void setPath(String key, String path)
	{
		if(key == null) return;
		CacheItem.CacheState state;
		synchronized(this)
		{
			CacheItem item = obtain(key);
			// A null path is stored as "", which isCached and getFilePath treat as no file.
			String value = path != null ? path : "";
			if(value.equals(item.fileName)) return;
			item.fileName = value;
			state = item.state;
		}
		// Called after the synchronized block, so the listener never runs while the lock is held;
		// it gets the state that was read under the lock.
		changed(key, state);
	}

	public void setMarked(String key, boolean marked)
	{
		if(key == null) return;
		CacheItem.CacheState state;
		synchronized(this)
		{
			CacheItem item = obtain(key);
			// Setting the value an item already has returns early, so no event fires; the other
			// setters follow the same rule.
			if(item.marked == marked) return;
			item.marked = marked;
			state = item.state;
		}
		changed(key, state);
	}

	public void setStatus(String key, CacheItem.CacheState status)
	{
		if(key == null || status == null) return;
		synchronized(this)
		{
			CacheItem item = obtain(key);
			if(item.state == status) return;
			item.state = status;
		}
		changed(key, status);
	}

	public void setProgress(String key, int progress)
	{
		if(key == null) return;
		CacheItem.CacheState state;
		synchronized(this)
		{
			CacheItem item = obtain(key);
			if(item.progress == progress) return;
			item.progress = progress;
			state = item.state;
		}
		changed(key, state);
	}

	public void setProgressAndStatus(String key, int progress, CacheItem.CacheState status)
	{
		if(key == null || status == null) return;
		synchronized(this)
		{
			CacheItem item = obtain(key);
			// Returns early only when both values are unchanged; otherwise a single event covers
			// both.
			if(item.progress == progress && item.state == status) return;
			item.progress = progress;
			item.state = status;
		}
		changed(key, status);
	}

	/**
	 * Takes in the items of source. An item this map lacks is copied. An item whose file this map
	 * does not hold takes source's file and state. When both hold a file for the same track under
	 * different paths, this map's file stays and source's file is deleted.
	 */
	public void mergeFrom(AudioCacheMap source)
	{
		if(source == null || source == this) return;
		// The source's snapshot is taken under the source's lock before this map's lock is taken,
		// so the two monitors are never held together and two maps merging into each other cannot
		// deadlock.
		Map<String, CacheItem> incoming = source.snapshot();
		List<String> changedKeys = new ArrayList<String>();
		Map<String, String> redundant = new LinkedHashMap<String, String>();
		synchronized(this)
		{
			for(Map.Entry<String, CacheItem> e : incoming.entrySet())
			{
				String key = e.getKey();
				CacheItem theirs = e.getValue();
				CacheItem mine = items.get(key);
				if(mine == null)
				{
					// theirs is already a copy from the snapshot, so it is stored as it is.
					items.put(key, theirs);
					changedKeys.add(key);
				}
				else if(theirs.marked && !mine.marked)
				{
					mine.fileName = theirs.fileName;
					mine.marked = true;
					mine.state = theirs.state;
					// Progress comes from the source only when this map's progress is 0.
					if(mine.progress == 0) mine.progress = theirs.progress;
					changedKeys.add(key);
				}
				else if(theirs.marked && !resolve(theirs.fileName).equals(resolve(mine.fileName)))
				{
					// Example: this map holds k marked with "a.mp3" and the source holds k marked
					// with "b.mp3", so k keeps a.mp3 and <cacheDirectory>/b.mp3 is queued for
					// deletion. Both names are resolved against this map's directory.
					redundant.put(key, resolve(theirs.fileName));
				}
			}
		}
		// Events are sent after the lock is released and carry the status read at that moment,
		// which may already be newer than the merged one.
		for(String key : changedKeys) changed(key, getStatus(key));
		for(Map.Entry<String, String> e : redundant.entrySet())
		{
			String key = e.getKey();
			String path = e.getValue();
			File f = new File(path);
			// A file that is already gone counts as a successful deletion.
			boolean success = !f.exists() || f.delete();
			FileDeleteListener listener = mapListener;
			if(listener != null) listener.onFileDeleted(key, path, success);
		}
	}

	/**
	 * Reads filename from the app's private files directory into this map. A missing file throws
	 * FileNotFoundException; a file that is no cache file throws IOException. On cancel the items
	 * read so far stay in the map.
	 */
	public void load(Context context, String filename, CancelSignal signal) throws IOException
	{
		// openFileInput throws FileNotFoundException for a missing file, which AudioCacheLoader
		// turns into its FILE_NOT_FOUND answer.
		InputStream in = context.openFileInput(filename);
		String text;
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// The whole file is read into memory before parsing begins; read returns -1 at the end
			// of the stream.
			int n;
			while((n = in.read(buffer)) > 0) bytes.write(buffer, 0, n);
			text = bytes.toString("UTF-8");
		}
		finally
		{
			in.close();
		}
		try
		{
			// Expected shape: {"items":[{"key":…, "fileName":…, "state":…, "marked":…,
			// "progress":…}]}. Only "key" is required; the other fields fall back to "", NONE,
			// false and 0.
			JSONArray array = new JSONObject(text).getJSONArray("items");
			for(int i = 0; i < array.length(); i++)
			{
				if(signal != null && signal.isCancelled()) return;
				JSONObject o = array.getJSONObject(i);
				CacheItem item = new CacheItem();
				item.fileName = o.optString("fileName", "");
				// valueOf throws IllegalArgumentException for a state name the enum lacks, and the
				// catch below turns it into IOException.
				item.state = CacheItem.CacheState.valueOf(o.optString("state", CacheItem.CacheState.NONE.name()));
				item.marked = o.optBoolean("marked", false);
				item.progress = o.optInt("progress", 0);
				// Each entry is added under its own short lock and replaces any entry with the
				// same key. Entries that are not in the file stay, and so do entries added before
				// a parse error.
				synchronized(this) { items.put(o.getString("key"), item); }
			}
		}
		catch(JSONException | IllegalArgumentException e)
		{
			throw new IOException(filename + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Writes this map as filename in the app's private files directory. The file is first written
	 * beside it and then renamed, so a failed or cancelled save leaves the old file whole.
	 */
	public void save(Context context, String filename, CancelSignal signal) throws IOException
	{
		// Working on a snapshot keeps the lock free while the JSON is built and written.
		Map<String, CacheItem> copy = snapshot();
		JSONArray array = new JSONArray();
		try
		{
			for(Map.Entry<String, CacheItem> e : copy.entrySet())
			{
				// A cancel before the file is opened returns without touching disk.
				if(signal != null && signal.isCancelled()) return;
				CacheItem item = e.getValue();
				JSONObject o = new JSONObject();
				o.put("key", e.getKey());
				o.put("fileName", item.fileName);
				o.put("state", item.state.name());
				o.put("marked", item.marked);
				o.put("progress", item.progress);
				array.put(o);
			}
			String text = new JSONObject().put("items", array).toString();
			File target = context.getFileStreamPath(filename);
			File temp = new File(target.getPath() + ".tmp");
			// The temporary file is named filename.tmp and lies beside the target; sync flushes it
			// to the device before the rename.
			FileOutputStream out = new FileOutputStream(temp);
			try
			{
				out.write(text.getBytes("UTF-8"));
				out.getFD().sync();
			}
			finally
			{
				out.close();
			}
			if(signal != null && signal.isCancelled())
			{
				temp.delete();
				return;
			}
			// A failed rename is reported as IOException, and the target keeps its previous
			// contents.
			if(!temp.renameTo(target)) throw new IOException("Cannot write " + target);
		}
		catch(JSONException e)
		{
			throw new IOException(filename + ": " + e.getMessage(), e);
		}
	}

	/**
	 * A deep copy through CacheItem.copy, in the map's order, so callers can read it without
	 * holding the lock.
	 */
	private synchronized Map<String, CacheItem> snapshot()
	{
		Map<String, CacheItem> copy = new LinkedHashMap<String, CacheItem>(Math.max(items.size(), 1));
		for(Map.Entry<String, CacheItem> e : items.entrySet()) copy.put(e.getKey(), e.getValue().copy());
		return copy;
	}

	/**
	 * The caller must hold the lock. An unknown key gets a new CacheItem stored under it, so every
	 * setter creates the entry it changes.
	 */
	private CacheItem obtain(String key)
	{
		CacheItem item = items.get(key);
		if(item == null)
		{
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	private void changed(String key, CacheItem.CacheState state)
	{
		// The listener is read once into a local, so it cannot become null between the check and
		// the call.
		PendingTask.StatusListener listener = itemListener;
		if(listener != null) listener.onStatusChanged(key, state);
	}
}
