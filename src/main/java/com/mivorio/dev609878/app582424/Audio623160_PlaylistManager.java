/*
 * Runs playlist work on the IntentService worker thread, handling one load, expand or save intent
 * at a time and reporting each outcome through local broadcasts. The last loaded or expanded
 * playlist is held in a static field that the expand and save actions read and that other classes
 * can get or replace. Every status change is written to shared preferences with a synchronous
 * commit, so the static status helpers can read progress from any context. Cancel requests are
 * caught in onStartCommand on the main thread, setting volatile flags that the worker checks after
 * loading and after expanding.
 */
package com.mivorio.dev609878.app582424;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

//Loads, expands and saves playlists in the background
public class Audio623160_PlaylistManager extends IntentService {
	/**
	 * Shared prefix for every action and broadcast name; getKeyPrefix also returns it.
	 */
	private static final String KEY_PREFIX = "com.mivorio.dev609878.app582424.Audio623160.PlaylistManager.";
	//Extras use a prefix without the audio id
	private static final String EXTRA_KEY_PREFIX = "com.mivorio.dev609878.app582424.PlaylistManager.";
	/**
	 * Preferences file holding a single "STATUS" entry, written by saveStatus and read by
	 * readStatus.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev609878.app582424.Audio623160.PlaylistManager";
	
    public static final String ACTION_LOAD = KEY_PREFIX+"action.LOAD";
    public static final String ACTION_EXPAND = KEY_PREFIX+"action.EXPAND";
    public static final String ACTION_SAVE = KEY_PREFIX+"action.SAVE";
    public static final String ACTION_CANCEL = KEY_PREFIX+"action.CANCEL";
    
    public static final String PLAYLIST_LOADED_BROADCAST = KEY_PREFIX+"broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST = KEY_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED_BROADCAST = KEY_PREFIX+"broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED_BROADCAST = KEY_PREFIX+"broadcast.PLAYLIST_SAVED";
    public static final String ERROR_BROADCAST = KEY_PREFIX+"broadcast.ERROR";
    
    //Extras
    public static final String EXTRA_STATUS = EXTRA_KEY_PREFIX+"extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_KEY_PREFIX+"extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = EXTRA_KEY_PREFIX+"extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_KEY_PREFIX+"extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_KEY_PREFIX+"extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_KEY_PREFIX+"extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_KEY_PREFIX+"extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_KEY_PREFIX+"extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_KEY_PREFIX+"extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these while
     * the worker thread uses them; a new instance replaces each one on every load, save or expand.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Set only by a cancel request and never reset, so for the rest of this instance's life every
     * load or expand ends as cancelled; saving does not check it.
     */
    private volatile boolean cancelled = false;
    
    private LocalBroadcastManager broadcastManager;
    
	
	/**
	 * Static so it outlives each service instance, since IntentService stops itself when its queue
	 * empties; later expand or save intents still find the playlist loaded earlier.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * broadcastError and the not-loaded broadcast read this field, so setStatus must run before
	 * either of them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	//Build intent to load playlist
	static Intent buildLoadIntent(final Context context, final String filename){
		final Intent i = new Intent(ACTION_LOAD, null, context, Audio623160_PlaylistManager.class);
		//Filename
		i.putExtra(EXTRA_FILENAME, filename);
		//Max age
		final long maxAge = 0L;
		// A value of 0 turns off the age check in loadPlaylist, so a playlist loaded through this
		// intent is never reported stale; leaving the extra out would apply the one-day default
		// instead.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
		
		return i;
	}
	
	
	public Audio623160_PlaylistManager() {
		super("Audio623160_PlaylistManager");
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so a write in progress is not marked cancelled
		// when the service is destroyed; an expansion is cancelled in every status.
		if (status != PlaylistStatus.SAVING) {
			if (fileLoader != null && (fileLoader.isReading() || fileLoader.isWriting())){
				fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
        }
		
		if (expander != null && (expander.isPending() || expander.isRunning())){
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId){
        if (intent != null) {
        	final String action = intent.getAction();
        	// Handled here on the main thread because onHandleIntent runs queued intents one at a
        	// time, so a cancel waiting in the queue could not reach the job in progress.
        	if (ACTION_CANCEL.equals(action)) {
        		cancelled = true;
        		if (fileLoader != null){
        			fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		}
        		if (expander != null){
        			expander.cancel();
        		}
        		stopSelf();
        	}
        }
        return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            
            	//Load the playlist from file
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Defaults to one day when the extra is absent; 0 or less turns the staleness
            	// check off.
            	final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            	if (filename != null && !"".equals(filename)){
	            		final Playlist p = loadPlaylist(filename, maxAgeMilliSecs);
	            		// Checked after the blocking load, so a cancel that arrived meanwhile wins
	            		// over any result, even a playlist that was read successfully.
	            		if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())){
	            			setStatus(PlaylistStatus.CANCELLED_LOADING);
		            		broadcastError(filename, null);
	            			return;
	            		}
	            		if (p != null){
	            			//Notify everyone that a successful load has happened
	            			final Intent broadcast = new Intent();
	            			broadcast.setAction(PLAYLIST_LOADED_BROADCAST);
	            			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	            			// Stored before broadcasting, so a receiver calling getCurrentPlaylist
	            			// sees the new playlist.
	            			currentPlaylist = p;
	            			broadcast.putExtra(EXTRA_FILENAME, filename);
	            			broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
	            			broadcastManager.sendBroadcast(broadcast);
	            		} else {
		            		//Notify load failed
		            		final Intent broadcast = new Intent();
		            		broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
		            		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		            		// This is whatever loadPlaylist last set, such as STALE, NOT_FOUND or
		            		// ERROR_LOADING, so receivers can tell the causes apart.
		            		broadcast.putExtra(EXTRA_STATUS, status.name());
		            		broadcast.putExtra(EXTRA_FILENAME, filename);
		            		broadcastManager.sendBroadcast(broadcast);
	            		}
            	} else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	boolean saveAfterExpanding = false;
            	
            	String playlistId = null;
            	// Read once into a local, so a concurrent setCurrentPlaylist cannot swap the
            	// playlist partway through the expansion.
            	final Playlist playlist = currentPlaylist;
            	if (playlist != null){
            		playlistId = playlist.id;
            	
            		Playlist expandedPlaylist = null;
            		
            		//playlist settings
            		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            		final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            		final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            		final String saveAsFilename = intent.getStringExtra(EXTRA_FILENAME);
            		// A null filename passes this test, but savePlaylist then rejects it and
            		// broadcasts an error with ERROR_SAVING.
            		if (!"".equals(saveAsFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)){
            			saveAfterExpanding = true;
            		}
            		
		        	if (cancelled){
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, playlist.id);
		        		return;
		        	} else if (playlist != null){
		        			final Resources resources = getResources();
		        			if (resources != null){
			                	expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
			                	if (expander != null){
			                		String[] files = null;
			                		String[] titles = null;
			                		String[] descriptions = null;
			                		String[] trackTypes = null;
		                			files = resources.getStringArray(filesResId);
		                			titles = resources.getStringArray(titlesResId);
		                			descriptions = resources.getStringArray(descriptionsResId);
		                			trackTypes = resources.getStringArray(trackTypesResId);
			                		//Set extra playlist prefs
		                			expander.description = playlist.description;
		                			expander.imageUrl = playlist.imageUrl;
		                			expander.author = playlist.author;
		                			expander.link = playlist.link;
			                		expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
			                	}
		        			}
	            	}
	            		
	            	// Cancellation takes priority over the result; otherwise a null expanded
	            	// playlist counts as a failure.
	            	if (expander == null || !expander.isCancelled()){
	                	if (expandedPlaylist != null){
	                		setStatus(PlaylistStatus.EXPANDED);
	                		
	                		AudioService.onPlaylistExpanded(playlist);
	                		 
	                		final Intent broadcast = new Intent();
	                		broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST);
	                		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                		// Replacing the current playlist means a later save intent writes the
	                		// expanded version.
	                		currentPlaylist = expandedPlaylist;
	                		broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	                		broadcastManager.sendBroadcast(broadcast);
	                		
	                		//Save the expanded playlist to disk if required
	                		if (saveAfterExpanding){
	                			// Saving runs on the same worker thread after the expanded
	                			// broadcast, so listeners hear of the expansion before they get
	                			// the save result.
	                			savePlaylist(expandedPlaylist, saveAsFilename);
	                		}
	                	} else {
		            		setStatus(PlaylistStatus.ERROR_EXPANDING);
		            		broadcastError(null, playlistId);
		            	}
	            	} else {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlistId);
	            	}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Saves whatever playlist is current; if none has been loaded, savePlaylist
            	// reports ERROR_SAVING.
            	savePlaylist(currentPlaylist, filename);
            	
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }
	
	private void savePlaylist(final Playlist p, final String saveAsFilename){
		// A success returns early; invalid arguments and an IOException both fall through to the
		// error status and broadcast below.
		if (p != null && saveAsFilename != null && !"".equals(saveAsFilename)){
    		setStatus(PlaylistStatus.SAVING);
        	// Kept in the field so onDestroy and a cancel request can reach it, though onDestroy
        	// leaves it alone while the status is SAVING.
        	fileLoader = new Playlist.PlaylistLoader(p);
        	if (fileLoader == null) return;
        	try{
        		fileLoader.save(this, saveAsFilename);
        		setStatus(PlaylistStatus.SAVED);
        		broadcastPlaylistSaved(saveAsFilename);
        		return;
        	}catch(final IOException e){
            	e.printStackTrace();
        	}
		}
		//Handle bad writing
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(saveAsFilename, null);
	}
	
	/**
	 * Returns the status the service last committed, or UNKNOWN when none has been stored, so
	 * callers outside the service can poll its progress.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		//Get current status
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")){
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	private void setStatus(final PlaylistStatus status){
		this.status = status;
		
		//Save status
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(final String key, final PlaylistStatus value){
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null){
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null){
				editor.putString(key, value.name());
				// commit writes synchronously, so the value is stored before the worker's next
				// step, for example before a broadcast whose receiver calls readStatus.
				editor.commit();
			}
		}
	}
	
	public static String getKeyPrefix(){
		return KEY_PREFIX;
	}
	
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs){
		Playlist p = null;
		
		fileLoader = new Playlist.PlaylistLoader();
    	if (fileLoader == null) return null;
		try{
			{
		           // Taken before loading, so the age is measured from the start of the request.
		           final long now = System.currentTimeMillis();
        		fileLoader.load(this, filename);
            	final boolean load = !fileLoader.isCancelled() && !fileLoader.hasFailed();
            	
        		if (load){
        			final long age = now - fileLoader.timestamp;
        			// Example: with the one-day default of 86,400,000 ms and a timestamp two days
        			// old, age is 172,800,000, which is over the limit, so STALE is set and null
        			// returned; a timestamp in the future gives a negative age and also counts as
        			// stale.
        			if (maxAgeMilliSecs > 0L && (age < 0L || age > maxAgeMilliSecs)){
        				//Notify caller playlist is stale
        				setStatus(PlaylistStatus.STALE);
        				return p;
        			}
                	//We're not stale, try and load the file
                	p = fileLoader.readPlaylist(this);
            		setStatus(PlaylistStatus.FRESH);
            		
        			AudioService.onPlaylistLoaded(p);
                } else if (fileLoader.hasFailed()) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                }
        	}
		}catch(final FileNotFoundException e){
			// Caught ahead of the general IOException, which it extends, so a missing file gets
			// its own NOT_FOUND status.
			setStatus(PlaylistStatus.NOT_FOUND);
		}catch(final IOException e){
        	e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return p;
	}
    
    static Playlist getCurrentPlaylist(){
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(final Playlist p){
    	currentPlaylist = p;
    }
    
    static boolean isExpanding(final ContextWrapper context){
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isBusy(final ContextWrapper context){
    	final PlaylistStatus status = readStatus(context);
    	// Busy covers loading and expanding but not saving.
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isWriting(final ContextWrapper context){
    	final PlaylistStatus status = readStatus(context);
    	// Expanding counts as writing because an expand may save its result.
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
	
	//Playlist saved successfully
	private void broadcastPlaylistSaved(final String filename){
		final Intent broadcast = new Intent();
		broadcast.setAction(PLAYLIST_SAVED_BROADCAST);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	//Error notification
	private void broadcastError(final String filename, final String playlistId){
		final Intent broadcast = new Intent();
		broadcast.setAction(ERROR_BROADCAST);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status name tells receivers which error occurred, for example
		// CANCELLED_LOADING versus ERROR_LOADING.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}
}
