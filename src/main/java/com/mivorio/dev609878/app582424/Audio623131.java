/*
 * Runs a music player screen: it shows a playlist in a RecyclerView, hands playback to a bound
 * AudioService, and hands downloads to a bound AudioCacheService. The playlist is either built
 * directly from resource arrays or loaded, expanded and saved by Audio623131_PlaylistManager
 * through startService intents. Results come back as local broadcasts, and PlaylistManagerReceiver
 * swaps in the new list and resyncs the service. Service bindings and four broadcast receivers are
 * set up in onStart and torn down in onStop, so UI callbacks must expect audioService and
 * audioCacheService to be null. Context menu entries, keyed by numeric group ids, start track info
 * lookups, sound setting behind two permission steps, sharing, and cache actions, while shuffle
 * and repeat choices persist in shared preferences and are pushed into both the activity's and the
 * service's playlist.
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

/**
 * Acts as the click listener for every player control and as both adapter callback interfaces, so
 * the playlist rows report taps through onTrackSelected and long presses through
 * onCreateItemContextMenu back into this activity.
 */
public class Audio623131 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.PlaylistAdapterCallback
{
    /**
     * Returned as the activity type; eventName() lowercases it and appends a suffix, giving
     * "audio_event".
     */
    private static final String eventName = "Audio";

    /**
     * Sent as the FILENAME extra for load, save and expand requests, so all three manager actions
     * read and write the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio623131_playlist.json";

    /**
     * Both names go to the cache service as soon as it connects: CACHE_FILENAME is switched to
     * first, then LOCAL_FILENAME is merged into it, and that order matters because the merge
     * targets whichever cache is active.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String LOCAL_FILENAME = "Audio623131_cache.dat";

    /**
     * Shared preferences file that holds the shuffle and repeat choices; the list scroll position
     * is kept separately in the activity's own getPreferences file.
     */
    public static final String PREFS_NAME = "com.mivorio.dev609878.app582424.AudioActivity";
    /**
     * Stores ShuffleMode.name(), read back with valueOf, so the stored string must stay an exact
     * enum constant name.
     */
    public static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    /**
     * Stores RepeatMode.name() in the same way as the shuffle key.
     */
    public static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * Launch intent extra giving a track index to start once the service is bound; it is read only
     * on a fresh start, so a rotation does not replay it.
     */
    public static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";

    // Instance State
    private static final String SHOWING_TRACK_INFO_STATE = "ShowingTrackInfo";
    /**
     * Bundle key under which lastFailedUrl is saved and restored.
     */
    private static final String LAST_BAD7_HTML_STATE = "LastBad7Html";
    /**
     * Bundle key for pendingItem, the AudioItem whose info lookup was still running when state was
     * saved.
     */
    private static final String GETTING_TRACK_INFO_STATE = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * Bundle key for progressRunning, so an indicator requested before the menu existed is still
     * started after recreation.
     */
    private static final String START_PROGRESS_STATE = "StartProgressWhenActionReady";
    /**
     * Bundle key for needRefresh, which decides whether the refresh menu item is kept.
     */
    private static final String NEED_REFRESH_ACTION_STATE = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_STATE = "PlaylistIsExpandable";
    private static final String TRACK_INFO_SCROLL_Y_STATE = "TrackInfoScrollY";
    /**
     * Bundle key for statusText, so the title line survives recreation without waiting for the
     * service.
     */
    private static final String STATUS_TEXT_STATE = "StatusText";

    /**
     * Static, so every instance of this activity asks the same AdGate; shouldShowAds queries it
     * with the key "none".
     */
    private static AdGate sharedState = new AdGate();

    private static boolean autoShowStatus = true;

    /**
     * Set by applyColors whenever it gets a value other than -1, and used there as the background
     * of the music_controls layout.
     */
    private int logoColor;
    /**
     * Mirrors whatever setTrackTitle last shown; several paths compare it with the no_track
     * placeholder to decide whether a message may be overwritten.
     */
    private String statusText;

    // Dialog Ids
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    // Requests
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Services
    private AudioService audioService;
    /**
     * True from the cache service's connect callback until onStop unbinds it or the system
     * disconnects it; onStart binds again only while it is false.
     */
    private boolean cacheBound;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    /**
     * Reached directly for downloads, cache status and file paths when bound; when it is null the
     * context-menu handlers fall back to start intents aimed at AudioCacheService.
     */
    private AudioCacheService audioCacheService;

	// Receivers
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Obtained in onCreate; all four receivers are registered on it, so they only hear broadcasts
	 * sent inside this app's process.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Handed to MenuActionHandler.getTitle as the fallback subject when share text would otherwise
	 * be empty.
	 */
	int currentTrack = -1;

    // Pending requests
    private int pendingRingtoneIndex = -1;
    /**
     * Despite its name this carries the playlist index of the chosen track, because callers pass
     * the track id in the ringtoneType parameter and setAsSound takes it as the index.
     */
    private int pendingRingtoneType = -1;

    // Player Type
    private PlayerType playerType = PlayerType.STREAM;

    // Playlist
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's copy of the tracks; after onServiceConnected or a manager broadcast it can be
     * the very object the service plays, so index and mode changes show on both sides.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects; nothing else in the class assigns it.
     */
    private PendingTask playlistLoader;
    /**
     * The latest cache sync job; every cache broadcast cancels it and starts a new one, and onStop
     * cancels it.
     */
    private AudioCacheSyncTask cacheSyncTask;
	/**
	 * Created once by showToast and reused, so a new message replaces the text of the one on
	 * screen instead of queueing another toast.
	 */
	private Toast toast = null;

    // Colors
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * serviceBound is true only after onServiceConnected; serviceBinding is set as soon as a bind
     * is requested, so onStart does not issue a second bind while the first is in flight.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Receives the AudioService instance, reconciles the activity's playlist with the one the
     * service already holds, and runs any autoplay that was waiting for the binding.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder carries a reference to the service rather than the service itself; get()
            // can yield null, which is why the code below checks audioService before using it.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            // Runs before the null check because updatePlayerUi falls back to its cleared state
            // when there is no service.
            updatePlayerUi();

            if (audioService != null)
            {
                // The blink state lives in the activity, so a service already paused on our
                // playlist needs the time display blinking again after a rebind.
                if (isPlayingPlaylist())
                {
                    switch (audioService.getState())
                    {
                        case Paused:
                            if (titleBlinker != null)
                                titleBlinker.start();
                            break;
                    }
                }
            }

            if (playlist != null && audioService != null)
            {
                // Update playlist to service version if we need to.
                // Only update if service has a playlist and it's the same
                // type we were playing.
                Playlist serviceList = audioService.getPlaylist();
                // A non-empty service list is adopted only when isSamePlaylist matches, so the
                // activity and service then share one object and the service's current index shows
                // in the rows.
                if (serviceList != null && serviceList.size() != 0)
                {
                    if (playlist.isSamePlaylist(serviceList))
                    {
                        playlist = serviceList;
                        // Reset the start position and auto-resume in the same way as every other
                        // hand-off to the service in this class.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        // Refresh view after assigning new playlist.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        // The adapter still holds the old instance, so it is pointed at the
                        // adopted list to draw the service's state.
                        if (null != adapter)
                            adapter.setPlaylist(serviceList);
                    }
                }
                else
                {
                    // Service didn't have a playlist, so initialize it
                    // with our current one.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // An explicit track from the launch intent wins over the generic pending autoplay
                // of track 0; both are cleared after use so a later rebind does not restart
                // playback.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are drawn from saved preferences, with the playlists as fallback, so they
            // match what the user chose last even when the service brought its own list.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference and serviceBinding
            // stays true, so onStart will not bind again until onStop resets both.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service and points it at this screen's cache files before any download or
     * status request is made.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            // The service is used right away without a null check, so the binder reference must
            // still be live at this point.
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            // Set cache and local filenames.
            audioCacheService.switchCache(CACHE_FILENAME);
            audioCacheService.mergeCache(LOCAL_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Losing the cache service also drops playlistLoader.
            cacheBound = false;
            playlistLoader = null;
        }
    };

    // Seekbar
    private SeekBar seekBar;
    /**
     * Text and button views are looked up lazily by the setters; onStop nulls titleView and
     * seekBar so they are fetched fresh from the next layout.
     */
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Track Info
    private View trackInfoView;
    /**
     * True while the finished info dialog should be showing; the OK and cancel handlers clear it,
     * and onSaveInstanceState stores it so onCreate can restore the dialog fields.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo fields hold the text onPrepareDialog puts into each dialog section; they are
     * filled by showTrackInfo or the tag listener and survive rotation through the bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the description area, read from the live dialog when state is saved and
     * reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;

    // Getting Track Info
    TrackInfoTask infoTask;
    /**
     * Written from lookup callbacks and read on the UI thread, hence volatile; holds the last
     * stream URL whose stream info lookup came back empty, so reopening info for it skips the
     * network.
     */
    volatile String lastFailedUrl;
    // Used to bring back track info after rotation
    AudioItem pendingItem;

    // Flags
    private boolean playlistExpandable;
    /**
     * Requests playing track 0 once both the playlist and the service are ready; onCreate clears
     * it, and the service-connect and refreshPlaylistView paths consume it.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * The refresh action kept by onCreateOptionsMenu when needRefresh is set; the progress
     * indicator is shown by expanding its action view and hidden by collapsing it.
     */
    private MenuItem refreshItem;
    /**
     * Records that the indicator was requested before refreshItem existed, so onCreateOptionsMenu
     * can start it once the menu is built.
     */
    private boolean progressRunning;
    private boolean needRefresh;
	/**
	 * These flags gate both the context-menu entries that offer each action and the handlers that
	 * carry them out.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    // Title blinking
	private boolean titleBlinkVisible = false;
    /**
     * Despite the name, the blinker toggles the current-time view rather than the title; a paused
     * state starts it and stopTitleBlink stops it and leaves the view visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			boolean visible;
			if (null == currentTimeView)
				return;
			
			// The view takes the flag's current value and the flag is then flipped, so with the
			// flag starting false the first tick hides the time and the next shows it.
			if (titleBlinkVisible)
				visible = true;
			else
				visible = false;

			currentTimeView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
			titleBlinkVisible = !titleBlinkVisible;
		}
	});
	
    /**
     * Created with the activity on the UI thread, so runnables posted from lookup callbacks touch
     * dialogs and views on that thread.
     */
    private final Handler handler = new Handler();
	/**
	 * Filled from the default display in onCreate; stays -1 if no display is returned.
	 */
	private int displayRotation = -1;

    // Autoplay
	private int autoPlayTrack = -1;
	
	/**
	 * Despite its name this turns the progress indicator on by expanding the refresh item's action
	 * view; without a menu yet it only sets progressRunning, which onCreateOptionsMenu checks so
	 * it can call back here.
	 */
	private void stopRefreshAnimation()
	{
		if (null != refreshItem)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressRunning = false;
		}
		else
			progressRunning = true;
	}

	/**
	 * Polls the service once a second for the playback position; it reschedules itself only while
	 * the service reports playing, so a pause or stop ends the loop until updatePlayerUi posts it
	 * again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (null == audioService)
				return;

			if (null == seekBar)
				return;

			int pos = audioService.getCurrentPosition();
			// A position of -1 means the service cannot report one; the bar still receives -1,
			// which SeekBar clamps to its minimum, and the label shows a zero time.
			if (-1 != pos)
			{
				seekBar.setProgress(pos);
				setCurrentTimeText(TimeFormatter.format(pos));
			}
			else
			{
				seekBar.setProgress(pos);
				setCurrentTimeText("0:00");
			}
			
			if (audioService.isPlaying())
			{
				// Update again in a second
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

    /**
     * Rebuilds the control strip from the service: when the service is playing our playlist it
     * syncs the bar range, position, times, title and play/pause buttons; otherwise it disables
     * the bar and shows the no-track placeholder.
     */
    private void updatePlayerUi()
    {
        // Get the controls if we need them.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        if (audioService != null && isPlayingPlaylist())
        {
            seekBar.setEnabled(true);

            // Duration and position are asked for only once the player is prepared; before that
            // the bar sits at zero.
            if (audioService.isPrepared())
            {
                seekBar.setMax(audioService.getDuration());
                // The service title is applied only when there is no title view yet, no status, or
                // the placeholder, so an error or stop message set by the receiver is not
                // overwritten here.
                if (null == titleView ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getCurrentPosition();
                String posStr;
                if (-1 != pos)
                {
                    seekBar.setProgress(pos);
                    posStr = TimeFormatter.format(pos);
                }
                else
                {
                    seekBar.setProgress(0);
                    posStr = "0:00";
                }
                setCurrentTimeText(posStr);

                int dur = audioService.getDuration();
                // A duration of -1 is shown as "0:00", the same way an unknown position is.
                String durStr = ((-1 != dur) ? TimeFormatter.format(dur) : "0:00");
                setTotalTime(durStr);

                // Starts the one-second polling loop only while playing; each further call here
                // posts another run.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else
                seekBar.setProgress(0);

            // Reinstalled on every refresh; only user drags seek the service, because programmatic
            // setProgress calls from the poller report fromUser as false.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if(fromUser && audioService != null)
                    {
                        // The label follows the thumb even when the service is on another
                        // playlist, but seeking happens only for our own playlist.
                        if (isPlayingPlaylist())
                            audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            // setPlayPauseVisible checks the playlist match again itself, so a playing service on
            // a different list still shows the play button.
            setPlayPauseVisible(audioService.isPlaying());
        }
        else
        {
            // Clear playback indicators
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayPauseVisible(false);
            setCurrentTimeText("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();

            RecyclerView.Adapter a = recyclerView.getAdapter();
            if (a != null)
            {
                a.notifyDataSetChanged();
            }
        }
    }

    /**
     * The intent carries only the file name, so the playlist object itself is handed to the
     * manager through its static setLoadedPlaylist before the service is started.
     */
    private void requestPlaylistSave()
    {
        // Start service to save our playlist.
        Intent saveIntent =
                new Intent("com.mivorio.dev609878.app582424.Audio623131.PlaylistManager.action.SAVE",
                        null, this, Audio623131_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio623131_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Forces the time view visible after stopping, because the blinker may stop during an
     * invisible phase.
     */
    private void stopTitleBlink()
    {
        if (titleBlinker == null || currentTimeView == null)
            return;

        titleBlinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

	/**
	 * Builds share text: a titled track becomes "title (album, artist, year)" using only the
	 * non-empty parts, a link item gets its uri appended, and an untitled track falls back to its
	 * uri. For example, title "Song", album "A" and artist "B" give "Song (A, B)". The result is
	 * always wrapped in the listening_to string, even for a null item.
	 */
	private String describeTrack(AudioItem item)
	{
		String desc = "";
		if (null != item)
		{
			String t = item.title;
			if (null != t && 0 < t.length())
			{
				String albumText = item.album;
				String artistText = item.artist;
				String yearText = item.year;
				boolean album = null != albumText && 0 < albumText.length();
				boolean artist = null != artistText && 0 < artistText.length();
				boolean year = null != yearText && 0 < yearText.length();
				// Detail order is fixed: album leads when present, else artist, else year, each
				// later part joined by ", ".
				if (album || artist || year)
				{
					String details = "";
					if (album)
					{
						details += albumText;
						if (artist)
							details += ", " + artistText;
						if (year)
							details += ", " + yearText;
					}
					else if (artist)
					{
						details = artistText;
						if (year)
							details += ", " + yearText;
					}
					else if (year)
						details += yearText;

					t += " (" + details + ")";
				}

				// Only titled tracks get their link appended
				if (item.isUrl())
					t = ((0 < t.length()) ? t + " " : t) + item.uri;
			}
			else
			{
				// An untitled item uses its uri, or an empty string when the uri is null or empty.
				t = item.uri;
				if (null != t && 0 < t.length())
					t = item.uri;
				else
					t = "";
			}

			desc = t;
		}

		desc = getString(R.string.listening_to, desc);
		return desc;
	}

	/**
	 * Asks the manager service to read the saved playlist; maxAgeMS travels as an extra, and the
	 * manager's answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMS)
    {
        // Start service to load our playlist.
        Intent loadIntent =
                new Intent("com.mivorio.dev609878.app582424.Audio623131.PlaylistManager.action.LOAD",
                        null, this, Audio623131_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        startService(loadIntent);
    }

	/**
	 * Called from lookup callbacks and from the asset error path; it clears the task and pending
	 * item at once so a state save no longer records a lookup, then does all dialog work in a
	 * runnable posted to the UI handler.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		infoTask = null;
		pendingItem = null;
		if (null != handler)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
                    // The progress dialog is removed, not just dismissed, so the next lookup
                    // builds a fresh one.
                    Audio623131.this.removeDialog(GETTING_TRACK_INFO_DIALOG);
				
					String s = "";
					// Empty info is recognised by reference to ShoutcastInfo.empty(), so only that
					// exact instance or null skips the stream details.
					if (null != info && info != ShoutcastInfo.empty())
	                {
	                    String n = System.getProperty("line.separator");

                        // With a stream song title the dialog title becomes the item title, a
                        // blank line, then the song; for example "Radio" and "Tune" give "Radio",
                        // an empty line, "Tune".
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + n + n + info.getSongTitle() : item.title;

	                    // A non-zero status counts as online.
	                    boolean serverLive = (0 != info.status);
	
	                    if (serverLive)
	                        s += Audio623131.this.getString(R.string.metadata_status_online) + n;
	                    else
	                        s += Audio623131.this.getString(R.string.metadata_status_offline) + n;
	
	                    // Listener counts, peak, maximum and bitrate are each formatted into their
	                    // own line, separated by the platform line separator, with no separator
	                    // after the last line.
	                    s += Audio623131.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + n;
	                    s += Audio623131.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + n;
	                    s += Audio623131.this.getString(R.string.metadata_max_listeners, info.maxListeners) + n;
	                    s += Audio623131.this.getString(R.string.metadata_bitrate, info.bitrate);
	                }
	                else
                        trackInfoTitle = item.title;

					// Streams carry no tag data, so artist, album and year are cleared and
					// onPrepareDialog hides those sections; the stream text goes into the
					// shoutcast section.
					trackInfoShoutcast = s;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

                    // The flag is set before showDialog, because onPrepareDialog fills the view
                    // only while it is true.
                    showingTrackInfo = true;
					Audio623131.this.showDialog(TRACK_INFO_DIALOG);
					
	                isNewFailedUrl(item.uri);
				}
			});
		}
	}

    /**
     * Recolors the shuffle button: the dimmed shuffle icon for SEQUENTIAL or any other mode, and
     * the accent color for SHUFFLE, which keeps whichever drawable is already set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleBtn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleBtn == null)
            return;

        // Show different color if shuffling is on/off.
        int color;
        switch (mode)
        {
            default:
                // Use the dimmed color if no mode set
                shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;

            case SHUFFLE:
                // Highlight the icon if shuffling is on.
                color = accentColor;
                break;

            case SEQUENTIAL:
                // Dim the shuffle icon if shuffling is off
                shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
        }

        shuffleBtn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies a shuffle mode to the activity's playlist, reshuffling when turning it on, and to
     * the service's playlist, then updates the indicator, stores the choice and optionally shows a
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (null != playlist)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist currentPlaylist =
                (audioService != null) ? audioService.getPlaylist() : null;
        if (currentPlaylist != null)
        {
            boolean needShuffle = false;
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list is reshuffled only when hasSameOrder reports a different
                // order from ours, or when we have no list to compare with.
                needShuffle = (playlist != null) ?
                        !currentPlaylist.hasSameOrder(playlist) : true;
                if (needShuffle)
                    currentPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString(PLAYLIST_MODE_KEY, mode.name());
                // commit() writes synchronously, so getShuffleMode sees the new value right away.
                edit.commit();
            }
        }

        // Button taps pass a message and get a toast; menu selections pass null and stay silent.
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * inactiveColor is the dimmed tint and accentColor the highlight. ONE_TRACK switches
     * to the repeat-one drawable.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        // Modes map to icons as follows: OFF and any unknown mode use the plain repeat icon with
        // inactiveColor, ALL_TRACKS uses the plain icon with an accent tint, and ONE_TRACK
        // switches to the repeat-one icon with an accent tint.
        ImageView repeatBtn = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatBtn == null)
            return;

        int color;
        switch (mode)
        {
            default:
                // Use the dimmed color if no mode set
                repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;

            case OFF:
                // Dim the icon if repeat is off
                repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;

            case ALL_TRACKS:
                // Highlight the repeat icon if repeating all tracks
                repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatBtn.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = accentColor;
                break;

            case ONE_TRACK:
                // Highlight the repeat-one icon if repeating one track
                color = accentColor;
                repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                break;
        }

        repeatBtn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Sends the repeat mode through the service's own setter, sets it on the activity's list,
     * redraws the indicator and stores the mode name in preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString(REPEAT_MODE_KEY, mode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Both buttons go to okListener, which must switch on the button code; a back press or an
     * outside tap goes to dismissListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener dismissListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(dismissListener)
                .create().show();
    }

    /**
     * The pause button is shown only when the service is playing and its playlist is ours; exactly
     * one of play and pause is visible, and each view is looked up once and cached.
     */
    private void setPlayPauseVisible(boolean playing)
    {
        playing = playing && isPlayingPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True for any non-null URL other than the last failed one, so a null uri is treated like a
     * known failure and gets no network lookup.
     */
    private boolean isNewFailedUrl(String url)
    {
        return (url != null && !url.equals(lastFailedUrl));
    }

    /**
     * Second step of setting a sound: it stores the pair, asks for storage permission if needed,
     * and otherwise calls setAsSound at once. ringtoneId is the sound kind (1 ringtone, 2
     * notification, 3 alarm) and doubles as the permission request code; ringtoneType carries the
     * track index.
     */
    private void requestStoragePermissionAndSet(int ringtoneId, int ringtoneType)
    {
        pendingRingtoneIndex = ringtoneId;
        pendingRingtoneType = ringtoneType;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // The platform reports true when the user has refused before, so an explanation dialog
            // is shown first and the request is made only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The kind stored in pendingRingtoneIndex is the request
                                        // code, which lets onRequestPermissionsResult map codes 1
                                        // to 3 back to the sound type.
                                        ActivityCompat.requestPermissions(Audio623131.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRingtoneIndex);
                                        break;

                                    // Cancel and any other button drop the pending request; the
                                    // default label falls through to the negative case.
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRingtoneIndex = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRingtoneIndex = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        ringtoneId);
            }
        }
        else
        {
            // Permission is already granted, so the kind picks the RingtoneManager type directly;
            // kinds other than 1, 2 or 3 set nothing, and the pending pair is cleared either way.
            switch (ringtoneId)
            {
                case 1:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneIndex = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * First step when the app may not change system settings: it stores the pair and, after the
     * user confirms, opens the system screen for this package; onActivityResult resumes with the
     * storage step once canWriteSettings reports true.
     */
    private void requestWriteSettingsPermission(int ringtoneId, int ringtoneType)
    {
        pendingRingtoneIndex = ringtoneId;
        pendingRingtoneType = ringtoneType;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: data URI opens the settings entry of this app in
                                // particular rather than the general list.
                                intent.setData(Uri.parse("package:com.mivorio.dev609878.app582424"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneIndex = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRingtoneIndex = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }
	
	/**
	 * Ignores null or empty messages; the single Toast is made with empty text and then given the
	 * message, so repeated calls reuse it.
	 */
	private void showToast(String message)
	{
		if (null != message && 0 < message.length())
		{
			if (null == toast)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			
			if (null != toast)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

    private void setTotalTime(String time)
    {
        if (null == totalTimeView)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (null != totalTimeView)
            totalTimeView.setText(time);
    }

    private void setCurrentTimeText(String text)
    {
        if (null == currentTimeView)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (null != currentTimeView)
            currentTimeView.setText(text);
    }

	/**
	 * -1 means take the color from the toolbar theme. Without that theme the current accent is
	 * kept. inactiveColor becomes the theme's inactive version of the accent, or the
	 * accent itself when no theme is set.
	 */
	private void applyThemeColors(int color)
	{
        // Any value other than -1 is taken as the accent as it is; -1 reads the text color of the
        // toolbar theme, and without that theme the current accent stays.
        if (color != -1)
            accentColor = color;
        else
        {
            // Take the control color from the toolbar theme
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                accentColor = color;
            }
        }

        // inactiveColor is derived after the accent is settled, so it always follows the final
        // accent value.
        inactiveColor = accentColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        }

        // Play, pause, previous, next, the title and both time labels get the accent; shuffle and
        // repeat start dimmed until updateShuffleIndicator and updateRepeatIndicator apply the
        // real mode.
        ImageView play = (ImageView)findViewById(R.id.play);
		if (null != play)
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (null != pause)
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView title = (TextView) findViewById(R.id.track_title);
		if (null != title)
			title.setTextColor(accentColor);

		title = (TextView) findViewById(R.id.time_current);
		if (null != title)
			title.setTextColor(accentColor);

		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (null != prev)
			prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		
		ImageView next = (ImageView)findViewById(R.id.next);
		if (null != next)
			next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (null != shuffle)
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (null != repeat)
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        title = (TextView) findViewById(R.id.time_total);
        if (null != title)
            title.setTextColor(accentColor);
	}

    /**
     * Checks, in order, that external storage is mounted, that there is a playlist, that the index
     * is valid, that the track is not a live stream, and for ringtones that the device has
     * telephony. Only then does it start SetRingtoneService with the item, the playlist folder and
     * the RingtoneManager type; each failed check shows a long toast and stops.
     */
    private void setAsSound(int index, int type)
    {
        if (!isStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // Can't ring on live streams
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                // Only the ringtone type needs a phone radio; notification and alarm sounds pass
                // this check on any device.
                if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // Start service to download audio and set it as the ringtone
                Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                setRingtoneIntent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.AUDIO_ITEM", item);
                setRingtoneIntent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                setRingtoneIntent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.RINGTONE_TYPE", type);
                startService(setRingtoneIntent);
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
		} 
		else
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();		
	}
	
	/**
	 * The text is also kept in statusText. That value is saved as STATUS_TEXT_STATE and compared
	 * with the no-track placeholder elsewhere.
	 */
	private void setTrackTitle(String title)
	{
		// statusText is updated before the view lookup, so the text is kept even when the layout
		// has no title view.
		statusText = title;
		if (null == titleView)
			titleView = (TextView)findViewById(R.id.track_title);
		if (null != titleView)
			titleView.setText(title);
	}

	/**
	 * Sets the playlist's current index, fetches the item through the adapter, and if both an item
	 * and a service exist sends the service our playlist plus a play intent for that index. It
	 * then either binds or refreshes the controls; without an adapter item nothing starts,
	 * although the index has already moved.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        // Look up track using adapter.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = adapter.getItem(trackIndex);
        if (null != item)
		{
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                // The play action string comes from the running service and the intent targets its
                // class, so it reaches the same service the activity is bound to.
                Intent i = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                i.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX", trackIndex);

                // Starting the service before binding keeps it running after onStop unbinds, which
                // lets playback continue with the screen gone.
                startService(i);
				// Dropping the cached title view makes the next setTrackTitle look it up again.
				titleView = null;
                if (!serviceBound)
                {
                    serviceBinding = true;
                    // Binding here lets onServiceConnected refresh the UI once the service
                    // answers; an existing binding refreshes it right away.
                    bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
                }
				else
					updatePlayerUi();
			}
		}
	}
	
	/**
	 * Treats a missing TelephonyManager as having phone service; only an explicit PHONE_TYPE_NONE
	 * counts as no telephony.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Assume service is present if we can't find out...
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Maps the three RingtoneManager types to their display strings; any other type throws
	 * IllegalArgumentException, which the shown callers avoid because they pass only those three
	 * constants.
	 */
	private String getSoundTypeName(int type)
	{
		final int resId;
        switch (type)
        {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
	}

	
	private static String eventName()
	{
		return eventName.toLowerCase() + "_event";
	}

    @Override
    public final void onTrackSelected(int trackIndex)
    {
        // A negative index from the adapter is ignored.
        if (trackIndex < 0)
            return;

        playTrack(trackIndex);

        eventName();
        Audio623131.this.getString(R.string.Audio623131_activity_title);
    }

    /**
     * Group ids encode the action and every item id is the track index: 6 is track info, 1 to 3
     * are ringtone, notification and alarm, 4 is share, and 11, 12, 13 and 19 are the cache
     * actions. onContextItemSelected decodes the same numbers, so both must change together.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
    {
        // Create a context menu with options for the current track
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (null != item)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry also needs telephony, the same condition setAsSound enforces
            // later.
            if (ringtoneEnabled && hasPhoneService())
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);

            // Cache entries are offered only for downloadable items.
            if (null != item && item.isDownloadable())
            {
                menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

	/**
	 * Dispatches on group id with the item id as the track index; an id of -1 or an unknown group
	 * goes to the superclass, and every known group returns true even when its guards skip the
	 * action.
	 */
	@Override
    public boolean onContextItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id != -1)
		{
			switch (item.getGroupId())
			{
                case 6:
                    // Track info
                    if (playlist != null)
                    {
                        AudioItem audio = playlist.getItem(id);
                        if (audio != null)
                        {
                            // Set this as pending item, and show dialog.
                            pendingItem = audio;
                            // Only the progress dialog is shown here; onPrepareDialog starts the
                            // lookup for pendingItem, and pendingItem is saved with the instance
                            // state.
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;

				case 1:
					if (ringtoneEnabled)
					{
						// Sound setting has two gates: system settings write access first, then
						// storage permission, and each step keeps the kind and track index in the
						// pending fields.
						if (canWriteSettings())
                            requestStoragePermissionAndSet(1, id);
						else
							requestWriteSettingsPermission(1, id);
					}
					break;
					
				case 2:
					if (notificationEnabled)
					{
						if (canWriteSettings())
                            requestStoragePermissionAndSet(2, id);
						else
							requestWriteSettingsPermission(2, id);
					}
					break;
					
				case 3:
					if (alarmEnabled)
					{
						if (canWriteSettings())
                            requestStoragePermissionAndSet(3, id);
						else
							requestWriteSettingsPermission(3, id);
					}
					break;
					
				case 4:
					if (shareEnabled)
					{
						Intent intent = null;						
						if (playlist != null)
						{
							AudioItem track = playlist.getItem(id);
							if (null != track)
							{
								String desc = describeTrack(track);
								// describeTrack always wraps its text in listening_to, so this
								// fallback applies only if that resource formats to an empty
								// string.
								if (desc.length() == 0)
									desc = getString(R.string.listening_to, MenuActionHandler.getTitle(this, currentTrack));

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, desc);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();		
						
						if (null != intent)
							startActivity(intent);
					}
					break;

                // Groups 14 and 15 both play the track with the given index.
                case 14:
                case 15:
                    // Play track
                    playTrack(id);
                    eventName();
                    Audio623131.this.getString(R.string.Audio623131_activity_title);
                    break;

                case 16:
                    // Pause the track if it's the current one
                    if (audioService != null &&
                            playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent i = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(i);
                    }
                    break;

                case 17:
                    // Stop the track if it's the current one
                    if (audioService != null &&
                            playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent i = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(i);
                    }
                    break;

                case 18:
                    // Seek to the beginning
                    if (audioService != null && playlist != null)
                    {
                        // status marks that a position was reset, so the rows are redrawn only
                        // when something changed.
                        int status = 0;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            status = 1;

                            // The stored cache progress is reset as well as the live position, so
                            // a cached resume point also starts from zero.
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(id), 0);
                                status = 1;
                            }
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                            status = 1;
                        }

                        if (status == 1)
                        {
                            RecyclerView.Adapter a = recyclerView.getAdapter();
                            if (a != null)
                                a.notifyDataSetChanged();
                        }
                    }
                    break;

                case 12:
                    // Download track
                    if (playlist != null)
                    {
                        AudioItem audio = playlist.getItem(id);
                        if (audio != null && audio.isDownloadable() && !audio.type.isLiveStream())
                        {
                            // With the cache service bound the download is requested directly;
                            // otherwise a DOWNLOAD intent starts the service with autoplay off.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audio.uri);
                            }
                            else
                            {
                                Intent i = new Intent("com.mivorio.dev609878.app582424.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", audio.uri);
                                i.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY", false);
                                startService(i);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancel download
                    if (playlist != null && audioCacheService != null)
                    {
                        // Cancelling needs the bound cache service; without it the menu choice is
                        // a no-op.
                        AudioItem audio = playlist.getItem(id);
                        if (audio != null)
                            audioCacheService.cancelDownload(audio.uri);
                    }
                    break;

                // Download and play: the cache service receives a PendingIntent that starts
                // AudioService on this track when the file is ready. The play intent carries a
                // nested PendingIntent that reloads this playlist file.
                case 11:
                    // Download and play
                    if (playlist != null)
                    {
                        AudioItem audio = playlist.getItem(id);
                        if (audio != null && audio.isDownloadable() && !audio.type.isLiveStream())
                        {
                            // PendingIntents compare equal when their intents match apart from
                            // extras and their request codes are the same, so fresh codes from
                            // IdGenerator keep this play request and its load request from reusing
                            // an earlier one with different extras.
                            int autoPlayReqCode = IdGenerator.next();

                            Playlist pl = playlist;
                            String title = audio.title;
                            final Intent playIntent = new Intent("com.mivorio.dev609878.app582424.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
                            if (pl != null)
                                playIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_ID", pl.id);
                            playIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio623131_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.mivorio.dev609878.app582424.extra.TITLE", title);
                            Intent loadIntent = Audio623131_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            playIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            IdGenerator.next(), loadIntent, 0));

                            PendingIntent autoPlayIntent =
                                    PendingIntent.getService(this,
                                            autoPlayReqCode, playIntent, 0);

                            // getService can return null, and then the user is told the audio
                            // service could not be started instead of queueing a download.
                            if (autoPlayIntent != null)
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.startDownload(audio.uri, false, true, autoPlayIntent);
                                }
                                else
                                {
                                    Intent i = new Intent("com.mivorio.dev609878.app582424.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", audio.uri);
                                    i.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY", true);
                                    i.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(i);
                                }

                                eventName();
                                Audio623131.this.getString(R.string.Audio623131_activity_title);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 19:
                    // Delete download
                    if (playlist != null)
                    {
                        AudioItem audio = playlist.getItem(id);
                        if (audio != null)
                        {
                            // Deletion goes straight to the bound cache service when present, or
                            // through a DELETE intent otherwise.
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCachedFile(audio.uri);
                            }
                            else
                            {
                                Intent i = new Intent("com.mivorio.dev609878.app582424.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", audio.uri);
                                startService(i);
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
	
	/**
	 * Shows the current playlist, creating the adapter on first use and swapping its list
	 * afterwards, restores the saved scroll position, and then runs any pending autoplay. Autoplay
	 * waits if the playlist or service is missing, so onServiceConnected can handle it later.
	 */
	private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
			PlaylistAdapter playlistAdapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio623131);
            recyclerView.setAdapter(playlistAdapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (null != adapter)
                adapter.setPlaylist(playlist);
		}

        restoreListPosition();

        // If service is running and has a playlist and we're supposed to
        //     auto-play, auto play if we need to.
        if (playlist == null || audioService == null)
            return;

        if (autoPlayTrack >= 0)
        {
            boolean serviceIsSamePlaylist =
                    (playlist.isSamePlaylist(audioService.getPlaylist()));
            // Autoplay starts only when the service is stopped, or paused on another playlist, so
            // a session of this same list is never interrupted; autoPlayTrack is spent either way.
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !serviceIsSamePlaylist))
            {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }
        else if (autoPlayPending)
        {
            boolean serviceIsSamePlaylist =
                    playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !serviceIsSamePlaylist))
            {
                playTrack(0);
            }
        }
        else
            return;

        // Reached after either autoplay branch, so a pending track-0 request is cleared too.
        autoPlayPending = false;
    }

    @Override
    public final void refreshAds()
    {
        super.refreshAds();
        // Reloads the banner into the content ad slot after the superclass refresh.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

	private SharedPreferences getPrefs()
	{
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

    /**
     * Scrolls to the row index stored by saveListPosition in this activity's private preferences,
     * defaulting to row 0.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible
     * (findFirstCompletelyVisibleItemPosition returns -1), plus the playlist's player state and
     * current index; nothing is written without a layout manager.
     */
    private void saveListPosition()
    {
        int index = 0;
        if (layoutManager != null)
        {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;

            // Save the position for next time
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null)
                {
                    edit.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Stored preferences win. loadRepeatMode returns null only when getPrefs yields null, and only
     * then are the playlist, the service and finally OFF tried; with nothing stored the default
     * name gives OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeat = loadRepeatMode();
        if (repeat == null)
        {
            if (playlist != null)
                repeat = playlist.repeatMode;
            else if (audioService != null)
                repeat = audioService.getRepeatMode();
            else
                repeat = Playlist.RepeatMode.OFF;
        }
        return repeat;
    }

    /**
     * Same lookup order as getRepeatMode, ending at SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Enum valueOf throws IllegalArgumentException for a stored string that is not a constant
     * name; setRepeatMode writes name(), so values it stored read back cleanly.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            repeat = Playlist.RepeatMode.valueOf(
                    prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        return repeat;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        return mode;
    }

    /**
     * The central gate: the service must exist and hold a list that isSamePlaylist matches with
     * ours, and most UI updates and all service broadcasts are ignored otherwise.
     */
    private boolean isPlayingPlaylist()
    {
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before API 23 (M) there is no runtime write-settings permission, so it is reported as
     * granted.
     */
    private boolean canWriteSettings()
    {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                Settings.System.canWrite(this) : true;
    }

	private static boolean isStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

    // Makes the service use the loaded playlist, keeping its current track.
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        if (audioService == null || loadedPlaylist == null)
            return;

        // With no service list the loaded playlist is simply handed over below.
        Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null)
        {
            Playlist.prepare();

            // Update list and clear current track if needed
            if (!serviceList.isIdenticalTo(playlist))
            {
                // A different playlist in the service is left alone, and the method returns before
                // handing over anything.
                if (!serviceList.isSamePlaylist(loadedPlaylist))
                    return;

                // Expanded/saved version of existing (raw) playlist
                // Check if references are the same using the original track info
                int currentTrack = serviceList.getCurrentIndex();
                // The service's index is trusted only if its item is still the one playing;
                // otherwise the playing item is looked up in the loaded list, first by identity,
                // then by uri. For example, with the service index at -1 and the playing item
                // found at position 5 in the loaded list, the loaded list's current index becomes
                // 5.
                if (currentTrack == -1 ||
                        !AudioItem.areSame(serviceList.getItem(currentTrack), audioService.getCurrentItem()))
                {
                    // Try to look up the new item
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        currentTrack = loadedPlaylist.indexOf(currentItem);
                        if (currentTrack == -1)
                            currentTrack = loadedPlaylist.indexOfUri(currentItem.uri);
                    }
                    else
                        currentTrack = -1;
                }

                // An index that is invalid for the loaded list, including -1, leaves its current
                // index untouched.
                if (loadedPlaylist.isValidIndex(currentTrack))
                    loadedPlaylist.setCurrentIndex(currentTrack);
            }

            // Copies the service's playback state so the rows show the right play status for the
            // new list.
            loadedPlaylist.playerState = audioService.getState();
        }

        // Make the audio service use the new one
        audioService.setPlaylist(loadedPlaylist);
        audioService.startPosition = 0;
    }

	@Override
	protected final void setContentLayout()
	{
        setContentView(R.layout.audio_main);
	}

    @Override
    protected final boolean shouldShowAds()
    {
        // Ads depend on the shared gate's answer for the key "none".
        return sharedState.isAllowed(this, "none");
    }

    @Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio623131_activity_title);
	}

    @Override
    protected final String getActivityType()
    {
        return eventName;
    }

    @Override
    public final String[] getActivityClasses()
    {
        // The list of activity classes comes from the string array resource activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final void applyColors(int colorLogo, int accentColor)
	{
        // A logo color of -1 leaves the control strip background unchanged; the accent is passed
        // on, where -1 means taking it from the theme.
        if (colorLogo != -1)
        {
            logoColor = colorLogo;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (null != layout)
                layout.setBackgroundColor(logoColor);
        }

        applyThemeColors(accentColor);
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Back from the system write-settings screen: if access is now granted and a request is
        // pending, it continues with the storage step; otherwise the pending pair is dropped. The
        // superclass always sees the result too.
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingRingtoneIndex != -1 && pendingRingtoneType != -1)
                    requestStoragePermissionAndSet(pendingRingtoneIndex, pendingRingtoneType);
            }
            else
            {
                pendingRingtoneIndex = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        // Sets up the controls and list, restores dialog and menu state from the bundle, reads any
        // autoplay request on a fresh start, and then builds or requests the playlist depending on
        // whether the manager is busy and whether the playlist is expandable.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio623131_activity_title);

		// Music Controls
        ViewStub temp = (ViewStub) findViewById(R.id.music_controls);
        // The music controls come from a ViewStub; with NO_ID the inflated root keeps the id from
        // the music_controls layout instead of taking one from the stub.
        if (temp != null)
        {
            temp.setLayoutResource(R.layout.music_controls);
            temp.setInflatedId(View.NO_ID);
            View controls = temp.inflate();
            if (controls == null)
                temp.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if (prev != null)
			prev.setOnClickListener(this);
		
		ImageButton next = (ImageButton)findViewById(R.id.next);
		if (next != null)
			next.setOnClickListener(this);

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (null != shuffle)
            shuffle.setOnClickListener(this);

        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (null != repeat)
            repeat.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // We have all the rows the same height, so set fixed size to true
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		// completed becomes true when the restored state had the info dialog open or a lookup
		// pending; together with showingTrackInfo it chooses a maximum age of 0 instead of
		// 86400000 ms (24 hours) for the playlist load.
		boolean completed = false;
		
		boolean restoredState = (savedInstanceState != null);
		if (restoredState)
        {
            // Restore the track info dialog state.
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_STATE);
            completed = showingTrackInfo;
            lastFailedUrl = savedInstanceState.getString(LAST_BAD7_HTML_STATE);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_STATE);
            if (pendingItem != null)
            {
                // If we were getting track info, then we were showing that too.
                completed = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_STATE, 0);
			
			// The saved title is shown at once, before the service connects and updatePlayerUi
			// runs.
			statusText = savedInstanceState.getString(STATUS_TEXT_STATE);
			if (null != statusText)
				setTrackTitle(statusText);

            progressRunning = savedInstanceState.getBoolean(START_PROGRESS_STATE);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_STATE);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_STATE);
		}

        Intent intent = getIntent();
		if (intent != null && savedInstanceState == null)
        {
            // We'll need to wait to start playing until the service connects.
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
        autoPlayPending = false;
        // While the manager is busy loading, expanding or saving, nothing new is requested; the
        // result arrives as a broadcast to PlaylistManagerReceiver.
        if (!Audio623131_PlaylistManager.isBusy(this))
        {
            // Expandable playlists are fetched through the manager; the rest are built here from
            // the resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio623131_track_types, R.array.Audio623131_track_files);
            if (playlistExpandable)
            {
                // Keeps the refresh menu item for expandable playlists.
                needRefresh = true;

                // Read persisted playlist, or refetch it if it's been long enough.
                loadPlaylist((!showingTrackInfo && !completed) ? 86400000L : 0L);
            }
            else
            {
                // This is a raw playlist, don't try to load a saved one
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Uses the same id string as expandPlaylist, so both ways of building the list
                // carry the same playlist id.
                expander.id = "Audio623131/playlist_582424_609878_623131";
                Playlist.PlaylistExpander resources = expander.addTracks(this, R.array.Audio623131_track_files,
                        R.array.Audio623131_track_titles,
                        R.array.Audio623131_track_descriptions,
                        R.array.Audio623131_track_types);
                resources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Modes come from preferences so a freshly built list follows the user's last
                // choices.
                resources.shuffleMode = getShuffleMode();
                resources.repeatMode = getRepeatMode();
                resources.ownerClassName = getClass().getName();
                playlist = resources.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // Don't need to expand or load while expanding or saving.
            // Just wait for result and display.
            if (savedInstanceState == null)
            {
                // On a fresh start the expandable flag is computed even though nothing is
                // requested, so the refresh item appears; after recreation it was restored from
                // the bundle.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio623131_track_types, R.array.Audio623131_track_files);
                needRefresh = playlistExpandable;
            }
            // If the manager is mid-expansion, the progress indicator is requested so it shows
            // once the menu exists.
            if (Audio623131_PlaylistManager.isExpanding(this))
                stopRefreshAnimation();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the display rotation to detect change.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 tells applyThemeColors to take the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            // Both closing paths clear showingTrackInfo, so a later state save
                            // does not restore the dialog.
                            @Override
                            public void onClick(DialogInterface di, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface di)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case GETTING_TRACK_INFO_DIALOG:
                {
                    ProgressDialog progress = new ProgressDialog(this);
                    dialog = progress;
                    progress.setMessage(getString(R.string.getting_track_info));
                    progress.setIndeterminate(true);
                    progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface di)
                        {
                            // Cancelling the progress dialog stops the running lookup and forgets
                            // the item; with no running task it only dismisses.
                            if (infoTask != null)
                            {
                                infoTask.cancel(true);
                                infoTask = null;
                                pendingItem = null;
                                Audio623131.this.removeDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        }
                    });
                }
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the menu, pins share to the action bar when enabled, and keeps the refresh item
     * only when needRefresh is set. A progress indicator requested before the menu existed is
     * started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled)
        {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
		
		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			// progressRunning is true only when stopRefreshAnimation ran without a menu, so the
			// indicator is started now.
			if (progressRunning)
				stopRefreshAnimation();
		}
		else
		{
			refreshItem = null;
            menu.removeItem(R.id.refresh);
		}
		
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * For the info dialog it fills the title and shows each of the artist, album, year, stream and
     * description sections only when its text is non-empty. For the progress dialog it starts the
     * lookup that matches the pending item's type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && null != trackInfoView)
                {
                    TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (null != title)
                        title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (null != trackInfoArtist && 0 < trackInfoArtist.length())
                    {
                        if (null != heading)
                            heading.setVisibility(View.VISIBLE);
                        if (null != line)
                            line.setVisibility(View.VISIBLE);
                        if (null != text)
                        {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (null != heading)
                            heading.setVisibility(View.GONE);
                        if (null != line)
                            line.setVisibility(View.GONE);
                        if (null != text)
                            text.setVisibility(View.GONE);
                    }
                    
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (null != trackInfoAlbum && 0 < trackInfoAlbum.length())
                    {
                        if (null != heading)
                            heading.setVisibility(View.VISIBLE);
                        if (null != line)
                            line.setVisibility(View.VISIBLE);
                        if (null != text)
                        {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (null != heading)
                            heading.setVisibility(View.GONE);
                        if (null != line)
                            line.setVisibility(View.GONE);
                        if (null != text)
                            text.setVisibility(View.GONE);
                    }
                    
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (null != trackInfoYear && 0 < trackInfoYear.length())
                    {
                        if (null != heading)
                            heading.setVisibility(View.VISIBLE);
                        if (null != line)
                            line.setVisibility(View.VISIBLE);
                        if (null != text)
                        {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (null != heading)
                            heading.setVisibility(View.GONE);
                        if (null != line)
                            line.setVisibility(View.GONE);
                        if (null != text)
                            text.setVisibility(View.GONE);
                    }
                    
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (null != trackInfoShoutcast && 0 < trackInfoShoutcast.length())
                    {
                        if (null != heading)
                            heading.setVisibility(View.VISIBLE);
                        if (null != line)
                            line.setVisibility(View.VISIBLE);
                        if (null != text)
                        {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (null != heading)
                            heading.setVisibility(View.GONE);
                        if (null != line)
                            line.setVisibility(View.GONE);
                        if (null != text)
                            text.setVisibility(View.GONE);
                    }
                    
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (null != trackInfoDescription && 0 < trackInfoDescription.length())
                    {
                        if (null != heading)
                            heading.setVisibility(View.VISIBLE);
                        if (null != line)
                            line.setVisibility(View.VISIBLE);
                        if (null != text)
                        {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // The scroll is applied in a posted runnable so it runs after the new
                            // text has been laid out; scrolling earlier would be clamped to the
                            // old height.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                    else
                    {
                        if (null != heading)
                            heading.setVisibility(View.GONE);
                        if (null != line)
                            line.setVisibility(View.GONE);
                        if (null != text)
                            text.setVisibility(View.GONE);
                    }
                }
                break;

            case GETTING_TRACK_INFO_DIALOG:
                // Three lookups: live streams query stream info by URL, assets read tags through
                // an asset file descriptor, and other items read tags from their uri. Each reports
                // back through showTrackInfo or the listener, which removes this dialog and opens
                // the info dialog.
                if (pendingItem != null)
                {
                    final AudioItem item = pendingItem;
                    if (item.type.isLiveStream())
                    {
                        // Look up stream info unless this URL already failed
                        if (isNewFailedUrl(item.uri))
                        {
                            pendingItem = item;
                            ShoutcastInfoTask streamTask = new ShoutcastInfoTask(new ShoutcastInfoTask.LoadListener()
                            {
                                // A failed lookup is handled in onLoaded, which follows with the empty info.
                                @Override
                                public void onError(String text, int errorCode)
                                {
                                }

                                @Override
                                public void onLoaded(ShoutcastInfo info)
                                {
                                    // Null or empty info records the URL as failed, so the next
                                    // request for the same stream shows empty info without a
                                    // lookup.
                                    if (info == null || info == ShoutcastInfo.empty())
                                        lastFailedUrl = item.uri;
                                    showTrackInfo(item, info);
                                }
                            });
                            infoTask = streamTask;
                            streamTask.execute(new String[] { item.uri });
                        }
                        else
                            showTrackInfo(item, ShoutcastInfo.empty());
                        break;
                    }

                    // Look up track info from the file's tags
                    pendingItem = item;
                    TrackInfoListener listener = new TrackInfoListener()
                    {
                        // A file that could not be read gives no tags.
                        @Override
                        public void onTrackInfo(TrackInfo info)
                        {
                            // A null info yields all-null tags, so the title falls back to the
                            // item's own title and the tag sections are hidden.
                            onTrackInfo(info != null ? info.title : null, info != null ? info.album : null,
                                    info != null ? info.artist : null, info != null ? info.year : null);
                        }

                        // Fills the dialog fields directly and shows the info dialog; unlike
                        // showTrackInfo it does not post to the handler and runs on the listener's
                        // calling thread.
                        public void onTrackInfo(String title, String album, String artist, String year)
                        {
                            infoTask = null;
                            pendingItem = null;
                            Audio623131.this.removeDialog(GETTING_TRACK_INFO_DIALOG);

                            trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;
                            Audio623131.this.showDialog(TRACK_INFO_DIALOG);
                        }
                    };

                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try
                        {
                            String path = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;

                            // With a playlist folder the asset path is folder/uri, for example
                            // folder "music" and uri "a.mp3" give "music/a.mp3"; with no folder or
                            // an empty one the uri is used alone.
                            if (folder != null && !"".equals(folder))
                                path = folder + "/" + item.uri;

                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor, which the catch below turns into a plain info dialog.
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        }
                        catch (IOException e)
                        {
                            // On failure the dialog still opens, with the item's own title and
                            // description, through a posted showTrackInfo call with no stream
                            // info.
                            e.printStackTrace();

                            infoTask = null;
                            pendingItem = null;
                            if (null != handler)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                        break;
                    }

                    StreamInfoTask remoteTask = new StreamInfoTask(listener);
                    infoTask = remoteTask;
                    remoteTask.execute(new String[] { item.uri });
                }
                else if (null != handler)
                {
                    // Nothing to look up, so close the progress dialog and say so
                    handler.post(new Audio623131TrackInfoErrorRunnable(this));
                }
                break;
        }
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Ticks the submenu entry that matches the stored shuffle mode: off for SEQUENTIAL, on for
        // anything else.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checked = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checked != null)
                    checked.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                // OFF and any other mode tick the off entry; ONE_TRACK and ALL_TRACKS tick their
                // own entries.
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem checked = subMenu.findItem(itemId);
                if (checked != null)
                    checked.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
                break;
				
            case R.id.share:
				{
					// Share text prefers the service's now-playing title plus the link of its
					// current item, then the activity playlist's current item, and last the title
					// MenuActionHandler gives for currentTrack.
					String desc = "";
					if (audioService != null && audioService.isPrepared())
					{
						String trackTitle = audioService.getNowPlayingText();
						if (null != trackTitle && 0 < trackTitle.length() && !trackTitle.equals(getString(R.string.no_track)))					
							desc += getString(R.string.listening_to, trackTitle);
						// Check if there's a link associated with the playing track
						AudioItem audio = audioService.getCurrentItem();
						if (null != audio && audio.isUrl())
							desc += ((0 < desc.length()) ? " " : "") + audio.uri;
					}
					else if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						AudioItem track = playlist.getCurrentItem();
						desc = describeTrack(track);
					}
					
					if (desc.length() == 0)
					{
						// We have no track title, attempt to describe what we were playing
						desc = getString(R.string.listening_to, MenuActionHandler.getTitle(this, currentTrack));
					}
					
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, desc);

	                startActivity(intent);
					handled = true;
                }
				break;
				
			case R.id.stop:
				if (audioService != null)
				{
					Intent i = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(i);
				}
				handled = true;
				break;
				
			case R.id.refresh:
                // Saves the scroll position before expanding, because the new list replaces the
                // adapter's contents and refreshPlaylistView scrolls back to the saved row.
                saveListPosition();
                expandPlaylist();

                eventName();
                Audio623131.this.getString(R.string.Audio623131_activity_title);
				handled = true;
				break;
			
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist == null)
                    break;
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;

            case R.id.repeat_mode_single:
                if (playlist == null)
                    break;
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist == null)
                    break;
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneIndex = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart()
    {
        // For expandable playlists the manager's last status decides the next step: EXPANDED
        // triggers a new expansion, SAVED triggers a load with a maximum age of 86400000 ms, and
        // other statuses do nothing.
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.reset();
            PlaylistStatus status = Audio623131_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }
	
	/** Called when the activity will start interacting with the user. */
    @Override
    public void onResume()
    {
        super.onResume();
	}
	
	/** Called when the activity will stop interacting with the user. */
	@Override
	public void onPause()
	{
        // The scroll position is saved on every pause so a later refreshPlaylistView can return to
        // it.
        super.onPause();
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onStart()
    {
        // Binds both services unless already bound or binding, registers the four local receivers
        // only if they are not registered, and refreshes the controls. Everything here is undone
        // in onStop.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev609878.app582424.audio.action.START", null, this,
                    AudioService.class);
            // The START action binds the service with player type 0 on the extra.
            intent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev609878.app582424.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev609878.app582424.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev609878.app582424.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev609878.app582424.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev609878.app582424.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // The null check after construction always passes, so registration follows every new
            // receiver.
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev609878.app582424.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev609878.app582424.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev609878.app582424.Audio623131.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev609878.app582424.Audio623131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev609878.app582424.Audio623131.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev609878.app582424.Audio623131.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev609878.app582424.Audio623131.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        if (cacheServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev609878.app582424.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev609878.app582424.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev609878.app582424.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev609878.app582424.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheServiceReceiver, filter);
        }

        updatePlayerUi();
    }

    @Override
    public void onStop()
    {
        // Saves an expandable playlist when the manager is not already working, cancels the cache
        // sync, unbinds both services, unregisters every receiver and drops cached views. The
        // service keeps running if it was started.
        super.onStop();

        if (playlistExpandable && !Audio623131_PlaylistManager.isWorking(this))
            requestPlaylistSave();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            // Both flags are reset so the next onStart binds again.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        titleView = null;
        seekBar = null;
        // Collapses the refresh action view and clears progressRunning, so the indicator does not
        // carry over to the next start.
        animateRefresh();
    }

	/** Called when the activity is ending. */
	@Override
	public void onDestroy()
	{
        // A lookup still running is cancelled so its callback does not open dialogs on a destroyed
        // activity.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
        // Saves the lookup item, the failed URL, the dialog flags and texts, the menu flags and
        // the title text that onCreate reads back.
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable(GETTING_TRACK_INFO_STATE, pendingItem);

        outState.putString(LAST_BAD7_HTML_STATE, lastFailedUrl);
        outState.putBoolean(SHOWING_TRACK_INFO_STATE, showingTrackInfo);

        // The scroll offset is read from the live dialog view only while the info dialog is
        // showing; otherwise no offset is written and onCreate falls back to 0.
        if (showingTrackInfo && null != trackInfoView)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_STATE, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_STATE, progressRunning);
        outState.putBoolean(NEED_REFRESH_ACTION_STATE, needRefresh);
        outState.putBoolean(PLAYLIST_EXPANDABLE_STATE, playlistExpandable);

        outState.putString(STATUS_TEXT_STATE, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
        super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Flags that a configuration change is keeping an instance; onPause clears the flag again.
		retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
	}

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onClick(View view)
    {
        if (null == view)
            return;

        // Play sends our playlist to the service and starts the playlist's current index, or index
        // 0 without a playlist; pause and stop just send the service's own actions.
        switch (view.getId())
        {
            case R.id.play:
                if (audioService == null)
                    break;

                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent i = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                int currentTrack = (playlist != null) ? playlist.getCurrentIndex() : 0;
                i.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX", currentTrack);
                i.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
                startService(i);

                eventName();
                Audio623131.this.getString(R.string.Audio623131_activity_title);
                break;

            case R.id.pause:
                if (audioService == null)
                    break;

                i = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(i);
                break;

            case R.id.stop:
                if (audioService == null)
                    break;

                i = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(i);
                break;

            case R.id.prev:
                // While the service plays our list, previous and next go to the service; otherwise
                // only the activity's index moves and the rows are redrawn, so no playback starts.
                if (isPlayingPlaylist())
                {
                    i = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(i);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null)
                        a.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;

            case R.id.next:
                if (isPlayingPlaylist())
                {
                    i = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(i);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null)
                        a.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;

            case R.id.indicator_shuffle:
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, and toasts the
                // new state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // Cycles repeat OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast at each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    // Listen for intents from the service
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            // Ignore everything if we're not playing from the playlist
            if (!isPlayingPlaylist())
                return;
            
			if ("com.mivorio.dev609878.app582424.broadcast.STATE_CHANGED".equals(action))
			{
				String audioStateString =
                        intent.getStringExtra("com.mivorio.dev609878.app582424.extra.STATE");
				intent.getIntExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
				
				// The state extra must be the name of a PlaybackState constant; a missing or
				// unknown name makes valueOf throw.
				AudioService.PlaybackState newState =
                        AudioService.PlaybackState.valueOf(audioStateString);
				switch (newState)
				{
                    // Preparing already shows the pause button and resets the time, so the
                    // controls react before playback has actually started.
                    case Preparing:
                    {
                        if (null != audioService)
                            setTrackTitle(audioService.getNowPlayingText());
						setPlayPauseVisible(true);
						stopTitleBlink();
						
						if (null != seekBar)
							seekBar.setProgress(0);
						String posStr = "0:00";
						setCurrentTimeText(posStr);
                        break;
                    }

                    case Playing:
                        updatePlayerUi();
						setPlayPauseVisible(true);
						stopTitleBlink();
                        break;
					
					// Pause swaps to the play button and starts blinking the current time; Playing
					// and Preparing stop the blink.
					case Paused:
						// Blink the current time while paused
						setPlayPauseVisible(false);
						if (titleBlinker != null)
							titleBlinker.start();
						break;
					
					case Stopped:
						// Reset the time display and progress bar
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (null != seekBar)
							seekBar.setProgress(0);
						String posStr = "0:00";
                        setCurrentTimeText(posStr);
						setPlayPauseVisible(false);
						stopTitleBlink();

						// After a stop, a real title is blanked, but the no-track placeholder is
						// left as it is.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
				}
                // Update current track
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null)
                    a.notifyDataSetChanged();
			}
            else if ("com.mivorio.dev609878.app582424.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int newPosition = intent.getIntExtra("com.mivorio.dev609878.app582424.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    String posStr = TimeFormatter.format(newPosition);
                    setCurrentTimeText(posStr);
                }
            }
            else if ("com.mivorio.dev609878.app582424.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows the placeholder; while the service is stopped a
                // non-placeholder title is blanked instead of replaced, matching the Stopped
                // handling.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    // Don't overwrite the stop message.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }

                setTrackTitle(text);
            }
            else if ("com.mivorio.dev609878.app582424.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev609878.app582424.broadcast.ERROR".equals(action))
            {
                String errorMessage =
                        intent.getStringExtra("com.mivorio.dev609878.app582424.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    // Error messages replace the title; an error without a message is ignored.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered for both ringtone results, but neither result changes any state here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev609878.app582424.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev609878.app582424.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded list replaces ours and is synced into
     * the service, a missing saved list triggers an expansion, and an expansion error turns off
     * the progress indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev609878.app582424.Audio623131.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Only update the service if it has no playlist or is
                // playing the one we had.
                boolean updateActivePlaylist =
                        (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist)));

                // Modes are read from preferences before the swap, so the user's choices override
                // whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Load the indicators so we can make sure the new
                // playlist is using those settings.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the loaded playlist
                Playlist loadedPlaylist = Audio623131_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    // Don't overwrite original mode settings, but do
                    // update it with the loaded version.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // OK, now use the loaded playlist
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Next time it expands, it should include shuffle and repeat modes correctly.
                    requestPlaylistSave();

                    // Set the new playlist in the service and make it track our "current" track.
                    if (updateActivePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Since the service may have changed tracks, update
                    // UI controls even if we don't update service playlist
                    updatePlayerUi();

                    // Blink the time again if the service is paused.
                    if (audioService != null)
                    {
                        if (isPlayingPlaylist())
                        {
                            switch (audioService.getState())
                            {
                                case Paused:
                                    if (titleBlinker != null)
                                        titleBlinker.start();
                                    break;
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev609878.app582424.Audio623131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Expand the playlist and update view and service.
                expandPlaylist();
            }
            else if ("com.mivorio.dev609878.app582424.Audio623131.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Only update the service if it has no playlist or is
                // playing the one we had.
                boolean updateActivePlaylist =
                        (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Load the indicators so we can make sure the new
                // playlist is using those settings.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio623131_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    // Don't overwrite original mode settings, but do
                    // update it with the loaded version.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // OK, now use the loaded playlist
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Set the new playlist in the service and make it track our "current" track.
                    if (updateActivePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Turn off progress indicator
                animateRefresh();
            }
            else if ("com.mivorio.dev609878.app582424.Audio623131.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do here.
            }
            else if ("com.mivorio.dev609878.app582424.Audio623131.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String stat = intent.getStringExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS");
                if (stat != null)
                {
                    // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // acts, by stopping the progress indicator.
                    PlaylistStatus status = PlaylistStatus.valueOf(stat);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            // Turn off progress indicator
                            animateRefresh();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Every cache broadcast, of any of the four actions, cancels the previous sync task and starts
     * a new one, so only the latest pass marks rows changed.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (cacheSyncTask != null)
                cacheSyncTask.cancel(true);
            cacheSyncTask = new AudioCacheSyncTask();
            cacheSyncTask.activity = Audio623131.this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Hands the manager an empty playlist shell with this screen's id, modes and owner class
     * through its static setter, then asks it to fill the shell from the four resource arrays and
     * save it to PLAYLIST_FILENAME. Progress is shown until PLAYLIST_EXPANDED or an error
     * broadcast arrives.
     */
    private void expandPlaylist()
    {
        // Start service to expand our playlist.
        Intent expandIntent =
                new Intent("com.mivorio.dev609878.app582424.Audio623131.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(), Audio623131_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio623131/playlist_582424_609878_623131";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio623131_PlaylistManager.setLoadedPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILES_RES_ID", R.array.Audio623131_track_files);
        expandIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio623131_track_titles);
        expandIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio623131_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio623131_track_types);
        expandIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Turn on progress indicator
        stopRefreshAnimation();
    }

    /**
     * Despite its name this hides the progress indicator by collapsing the refresh action view;
     * progressRunning ends false on both branches.
     */
    private void animateRefresh()
    {
        if (null != refreshItem)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            progressRunning = false;
        }
        else
            progressRunning = false;
    }

    /**
     * This class causes the cache in our playlist adapter to be synchronized
     * with the audio cache.
     */
    final class AudioCacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute(); the background pass reads the playlist and both services
         * through this reference.
         */
        Audio623131 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;
            String url;
            // Sync our cache entries with the audio service.
            // This can be expensive, so we run it in the background.
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null)
            {
                // With caching disabled, every marked or downloaded item counts as lost, because
                // no file check is made; with downloads allowed, queued items are requested again.
                boolean keepCachedTracks = CachePolicy.isCacheEnabled();
                boolean cancelQueued = CachePolicy.isDownloadAllowed();

                // If the service is present, we'll use its current track to update the play state
                if (activity.audioService != null)
                {
                    final boolean audioPlayingPlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() stands in as the
                    // current track for the isSameAs comparisons.
                    AudioItem currentTrack = audioPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audio = playlist.getItem(i);
                        if (audio != null)
                        {
                            url = audio.uri;
                            boolean isCurrentTrack = audio.isSameAs(currentTrack);
                            if (activity.audioCacheService.containsItem(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A marked entry whose file is gone, or whose cache is disabled,
                                // is unmarked; a marked entry with its file present is left as it
                                // is.
                                if (cacheItem.marked)
                                {
                                    boolean lostDownload = true;
                                    if (keepCachedTracks && activity.audioCacheService != null)
                                    {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                        {
                                            String cachePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                            File f = new File(cachePath);
                                            lostDownload = !f.exists();
                                        }
                                    }
                                    if (lostDownload)
                                    {
                                        activity.audioCacheService.setMarked(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean lostDownload = true;
                                    if (keepCachedTracks && activity.audioCacheService != null)
                                    {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                        {
                                            String cachePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                            File f = new File(cachePath);
                                            lostDownload = !f.exists();
                                        }
                                    }
                                    if (lostDownload)
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setMarked(url, true);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                if (cancelQueued && (state == CacheItem.CacheState.QUEUED))
                                {
                                    // Start the queued download again
                                    if (audio.isDownloadable() && !audio.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(audio.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!audioPlayingPlaylist ||
                                                !isCurrentTrack))
                                {
                                    // Lazy force cache state to stopped
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's cache state follows the service: STREAMING or
                            // PLAYING while it plays, PAUSED while paused, and unchanged
                            // otherwise.
                            if (audioPlayingPlaylist && isCurrentTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // No audio service, we only have what's in the cache
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audio = playlist.getItem(i);
                        if (audio != null)
                        {
                            url = audio.uri;
                            if (activity.audioCacheService.containsItem(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.marked)
                                {
                                    boolean lostDownload = true;
                                    if (keepCachedTracks && activity.audioCacheService != null)
                                    {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                        {
                                            String cachePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                            File f = new File(cachePath);
                                            lostDownload = !f.exists();
                                        }
                                    }
                                    if (lostDownload)
                                    {
                                        activity.audioCacheService.setMarked(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean lostDownload = true;
                                    if (keepCachedTracks && activity.audioCacheService != null)
                                    {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                        {
                                            String cachePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                            File f = new File(cachePath);
                                            lostDownload = !f.exists();
                                        }
                                    }
                                    if (lostDownload)
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setMarked(url, true);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            // The result is always a Boolean, which onPostExecute casts back.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // The rows are redrawn only for a finished, uncancelled pass that changed something
            // and while the list view still exists.
            if (!isCancelled() &&
                    changed &&
                    activity.recyclerView != null)
            {
                RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                if (a != null)
                    a.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }
}
