/*
 * Activity screen that plays a fixed list of audio tracks defined in resource arrays, using a
 * bound playback service and a bound cache service that it mostly drives through start-service
 * intents. On create it either builds the playlist straight from the arrays or asks a
 * playlist-manager service to load or expand a saved JSON copy; the manager's local broadcasts
 * then deliver the result, which is synced into the player service and shown in a RecyclerView.
 * Playback and cache changes come back as local broadcasts that update the seek bar, time labels,
 * title, play/pause buttons and per-track cache states. Binding and receiver registration happen
 * in onStart and are undone in onStop, so the service fields can be null whenever the screen is
 * stopped or still connecting. Context-menu and permission flows let a track be set as ringtone,
 * notification or alarm sound, shared, downloaded or deleted.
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
import android.support.v7.app.AlertDialog;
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

public class Audio623109 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.PlaylistAdapterCallback {
    private static boolean initialized = true;
    /**
     * Static, so every instance of this activity shares one gate; shouldShowAds asks it whether
     * ads may show, passing "none".
     */
    private static MivorioActivity.AdGate interstitialGate = new MivorioActivity.AdGate();

    /**
     * Request codes 1 to 3 serve both as permission request codes and as the selector in
     * requestRingtonePermission and onRequestPermissionsResult, where they map to setAsRingtone
     * types 1, 2 and 4 respectively.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * ringtone request that was waiting for that right.
     */
    private static final int REQUEST_SET_RINGTONE_SHOW_SETTINGS = 50;

    private int backgroundColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing and saved in the
     * instance state; several checks compare it with the no_track string to decide whether a real
     * title is showing.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; it stays null until the
     * first bind completes, which is why nearly every method checks it first.
     */
    protected AudioService audioService;
    protected AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    /**
     * Set when the cache service connects; while it is null, download and delete requests go out
     * as start-service intents instead of direct calls.
     */
    protected AudioCacheService cacheService;
    protected SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    protected LocalBroadcastManager broadcastManager;
    /**
     * At most one reconcile task is tracked: each cache broadcast cancels the previous task before
     * starting a new one, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated each time dialog 2 is created and filled in onPrepareDialog; onSaveInstanceState
     * reads the scroll position from it.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * The six trackX strings are what the track info dialog shows; fillTrackInfo sets all six, and
     * they are saved and restored across recreation under the TrackInfo keys.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Track whose info lookup is running; it is saved in the instance state so that dialog 3
     * restarts the lookup after recreation, and cleared once the result is shown or the lookup is
     * cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task; the progress dialog's cancel listener and onDestroy cancel it through
     * this field.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last live stream whose info lookup reported an error; hasChangedHtml compares
     * against it so that stream is not looked up again.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays describe a playlist the manager must expand; it decides between
     * the load/save/expand path and building the playlist in place.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first connection or list refresh that has both a playlist and a service
     * starts track 0.
     */
    private boolean needsScroll;
    private boolean retained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The options-menu refresh item; null before the menu exists or when refresh is not offered.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before refreshItem existed, so onCreateOptionsMenu can apply
     * it later; it is also saved across recreation.
     */
    private boolean refreshSpinnerPending;
    /**
     * Whether the refresh item stays in the options menu; it is set only for expandable playlists.
     */
    private boolean refreshNeeded;
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. It can be replaced by the manager's loaded or expanded playlist,
     * or by the service's own instance when both are the same playlist, in which case the activity
     * and the service share one object.
     */
    protected Playlist currentPlaylist;
    private PendingTask cacheStatusListener;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to MenuActionHandler.getTitle to build the fallback share text when no track label is
     * available.
     */
    int playerIndex = -1;
    /**
     * Together with pendingRingtoneType it holds a ringtone request across the permission dialogs
     * and the settings screen; -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the track index of the pending request, not the sound type; the type is derived from
     * pendingRequestCode.
     */
    private int pendingRingtoneType = -1;
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * A single toast is reused so that a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tint for the main controls; applyThemeColors replaces both colors, and onCreate calls it
     * with -1 to take the toolbar theme's text color.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is set when the player connects; bindRequested blocks a second bind while one
     * is outstanding, and onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Shows the share item as an action; when false the share item is removed from the menu.
     */
    private boolean shareInOptions = true;

    /**
     * Next visibility the blink timer will apply to the current-time view.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so posted runnables run on the main thread; task
     * callbacks use it to touch dialogs and views.
     */
    private final Handler handler = new Handler();
    int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack launch extra; whichever of onServiceConnected or
     * refreshList first has both a playlist and a service consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder; the reference it holds may yield null, which the
            // checks below allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Refreshes the controls before the playlist handling below, so the seek bar and
            // buttons reflect the service as soon as it connects.
            updateControls();

            // Reconnecting to a service that is paused on this playlist restarts the blinking time
            // display.
            if (audioService != null && isPlayingThisPlaylist()
                && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            // Playlist hand-off: a non-empty service playlist that is the same playlist replaces
            // the activity's copy, so both share one object and one current index; an empty or
            // missing service playlist receives the activity's playlist instead. A different
            // non-empty playlist in the service is left untouched.
            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
                        currentPlaylist = servicePlaylist;
                        // Both branches reset startPosition to 0 and turn auto-resume off before
                        // any track is started from this screen.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // A launch-time track request takes precedence over needsScroll; both flags are
                // cleared so the track starts only once. playTrack can call updateControls here
                // because serviceBound was set above.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsScroll = false;
                } else if (needsScroll) {
                    playTrack(0);
                    needsScroll = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Runs on every connection, calling switchCache with the shared cache file name and
            // then mergeCache with this activity's own cache file name.
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeCache("Audio623109_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache status listener is dropped together with the binding.
            cacheStatusListener = null;
        }
    };

    // Toggles the current time view on and off while playback is paused
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the view and then the flag; starting from false, the first tick
            // hides the time and the next shows it again.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    protected Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself every second only while the service reports playing, so it stops
            // by itself after a pause or stop; a -1 position is passed to the bar unchanged, which
            // the progress bar clamps, while the label shows 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(Audio623109.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it records the
     * request in refreshSpinnerPending, and onCreateOptionsMenu replays it once the item is found.
     */
    protected void hideRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshSpinnerPending = false;
        } else {
            refreshSpinnerPending = true;
        }
    }

    /**
     * Collapses the refresh item's action view and always clears the pending request, even when
     * there is no menu yet.
     */
    protected void showRefreshSpinner() {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        refreshSpinnerPending = false;
    }

    /**
     * Looks the seek bar up again on each call because onStop nulls it. With no service, or with
     * the service on another playlist, every control is reset to an idle state; otherwise duration
     * and position come from the prepared service, and the once-a-second updater starts while
     * playing.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                // The list is redrawn so rows stop showing any playing state for this playlist.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                seekBar.setEnabled(true);

                // Duration and position are read only after the service is prepared; before that
                // the bar simply sits at 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text replaces the title only when no title view
                    // has been cached yet, no text was set, or the no_track placeholder is
                    // showing; playTrack nulls trackTitleView to force this.
                    if (trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String formatted;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        formatted = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        formatted = "0:00";
                    }
                    setTimeCurrent(formatted);

                    int duration = audioService.getDuration();
                    // A duration of -1 shows as 0:00 instead of being formatted.
                    setTimeTotal(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on every call. Only drags by the user act; the seek
                // goes to the service only if it still plays this playlist at that moment, while
                // the label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                        int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setTimeCurrent(TimeFormatter.format(progress));
                        }
                    }
                });

                // The final button state comes from the service's playing flag, so a prepared but
                // paused track shows the play button.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The playlist is passed to the manager through a static setter before the SAVE intent starts,
     * since the intent carries only the file name; load and expand use the same JSON file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev609878.app582424.Audio623109.PlaylistManager.action.SAVE", null,
            this, Audio623109_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", "Audio623109_playlist.json");

        Audio623109_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(saveIntent);
    }

    private void stopBlinking() {
        if (blinkTask != null && timeCurrentView != null) {
            blinkTask.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTask != null)
            blinkTask.start();
    }

    /**
     * Builds "title (artist, album, year)" from whichever parts are non-empty, appends the URI for
     * URL items, and uses the bare URI when there is no title. Example: title "Song", artist "A",
     * no album, year "1999" gives "Song (A, 1999)"; no title and URI "x" gives "x". The label
     * always goes through the listening_to format, so a null item still produces that format with
     * an empty argument.
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum)
                            details += ", " + album;
                        if (hasYear)
                            details += ", " + year;
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear)
                            details += ", " + year;
                    } else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }
                // URL items get their URI after the title, separated by one space.
                label = item.isUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    label = item.uri;
            }
        }

        return getString(R.string.listening_to, label);
    }

    /**
     * maxAge, in milliseconds, tells the manager how old the saved file may be; onCreate and
     * onRestart pass 86400000 (24 hours), and onCreate passes 0 when a track info dialog is being
     * restored.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev609878.app582424.Audio623109.PlaylistManager.action.LOAD", null,
            this, Audio623109_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", "Audio623109_playlist.json");
        loadIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * With metadata that is not the empty() instance (compared by reference), the title gets the
     * stream's song title after a blank line, and the status text lists online state, current and
     * unique listeners, peak, maximum and bitrate, one per line. Otherwise only the item's title
     * is kept and the status is empty. Artist, album and year are cleared on both paths, and the
     * description always comes from the item.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo metadata) {
        String status;
        if (metadata != null && metadata != ShoutcastInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            // Example: item title "Radio" and song title "Tune" give "Radio", a blank line, then
            // "Tune"; an empty song title leaves just "Radio".
            trackTitle = metadata.getSongTitle().length() > 0
                ? item.title + newLine + newLine + metadata.getSongTitle() : item.title;
            status = new StringBuilder()
                .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(newLine)
                .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(newLine)
                .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(newLine)
                .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(newLine)
                .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackTitle = item.title;
            status = "";
        }
        trackShoutcast = status;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * May be called from a task callback, so the UI work is posted to the handler: it drops
     * progress dialog 3, fills the fields, resets the saved scroll, and shows dialog 2, whose
     * onPrepareDialog reads those fields.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {
        // Clearing these first means a later cancel of the progress dialog finds no task to
        // cancel, and onSaveInstanceState no longer saves an item to look up again.
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasChangedHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in secondaryColor and SHUFFLE tints whatever icon is
     * already set with primaryColor; any other value gets the sequential look.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton == null)
            return;

        int colorId;
        switch (shuffleMode) {
        case SEQUENTIAL:
            shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            colorId = secondaryColor;
            break;
        case SHUFFLE:
            colorId = primaryColor;
            break;
        default:
            shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            return;
        }
        shuffleButton.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies the mode to the activity's playlist and separately to the service's playlist,
     * shuffling each when the mode is SHUFFLE, then updates the indicator, persists the mode and
     * shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                currentPlaylist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when hasSameOrder reports that it differs from
                // the activity's freshly shuffled list; with no activity playlist it is always
                // shuffled.
                if (currentPlaylist != null ? !servicePlaylist.hasSameOrder(currentPlaylist) : true)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE; getSavedShuffleMode reads it back first, so the
                // saved value wins over the playlist's and the service's modes. commit writes
                // synchronously.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF shows the plain repeat icon in secondaryColor, ONE_TRACK the repeat-one icon in
     * primaryColor, ALL_TRACKS the plain icon in primaryColor; any other value gets the OFF look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatButton == null)
            return;

        int colorId;
        switch (repeatMode) {
        case OFF:
            repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            colorId = secondaryColor;
            break;
        case ONE_TRACK:
            repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            colorId = primaryColor;
            break;
        case ALL_TRACKS:
            repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            colorId = primaryColor;
            break;
        default:
            repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            return;
        }
        repeatButton.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Repeat mode applies to playlist, but audio service stores it for convenience
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (currentPlaylist != null)
            currentPlaylist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under REPEAT_MODE, which getSavedRepeatMode reads first, so this choice
                // wins over the playlist's and the service's modes from now on.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing with back or outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service
     * plays this playlist, play in every other case. Both views are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingThis = playing && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playingThis)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playingThis)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Checks the file on disk at the path the cache service gives; false without a bound cache
     * service or with a null or empty file name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
            && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null URI other than the last failed one; for example, after a failure for
     * U, U gives false while another URI V gives true, and null always gives false.
     */
    private boolean hasChangedHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Stores the request before anything else so the dialog listeners and
     * onRequestPermissionsResult can find it. Without storage permission it shows a rationale
     * dialog or asks directly and returns; with it, it calls setAsRingtone at once, using type 1,
     * 2 or 4 for requests 1, 2 or 3, and clears the pending pair.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the field rather than the parameter, so the code is read
                                // when the user taps OK.
                                ActivityCompat.requestPermissions(
                                    Audio623109.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                        }
                    });
                return;
            }
            // The answer comes back in onRequestPermissionsResult, which takes the track index
            // from pendingRingtoneType.
            ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                requestCode);
            return;
        }

        switch (requestCode) {
        case REQUEST_SET_RINGTONE:
            setAsRingtone(trackIndex, 1);
            break;
        case REQUEST_SET_NOTIFICATION_SOUND:
            setAsRingtone(trackIndex, 2);
            break;
        case REQUEST_SET_ALARM_SOUND:
            setAsRingtone(trackIndex, 4);
            break;
        default:
            break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's place. If the
     * service holds a different playlist, the method returns without touching it. If the service's
     * copy is the same playlist but not identical, the new one takes over its current index, and
     * then the player state is copied and the new playlist is set on the service.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isIdenticalTo(currentPlaylist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist))
                        return;

                    // Adopt the service's current track in the new playlist
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is used only while the item at that index is still the
                    // one the service reports as current; otherwise the current item is searched
                    // in the new playlist by item and then by URI. Example: index 3 holding a
                    // different item leads to a search, and -1 results if nothing matches.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                        audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = playlist.indexOf(currentItem);
                            if (currentIndex == -1)
                                currentIndex = playlist.indexOfUri(currentItem.uri);
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An invalid index, including -1, leaves the new playlist's own current index
                    // as it was.
                    if (playlist.isValidIndex(currentIndex))
                        playlist.setCurrentIndex(currentIndex);
                }
                playlist.playerState = audioService.getState();
            }
            // Reached when the service has no playlist, has an identical one, or has the same
            // playlist; the early return above skips it.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * On OK it opens the system screen for changing system settings for this package; the user's
     * choice comes back through onActivityResult with request 50, which checks the right again and
     * continues with the stored request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev609878.app582424"));
                        startActivityForResult(intent, REQUEST_SET_RINGTONE_SHOW_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
            });
    }

    private void setTimeTotal(String timeTotal) {
        if (timeTotalView == null)
            timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setText(timeTotal);
    }

    /**
     * A color of -1 means taking the text color of the toolbar theme; if there is none,
     * primaryColor keeps its current value. secondaryColor starts equal to primaryColor and
     * becomes the theme's secondary text color when a toolbar theme exists. The shuffle and repeat
     * indicators get secondaryColor here, and the indicator updaters later switch active modes to
     * primaryColor.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null)
            title.setTextColor(primaryColor);
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(primaryColor);
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(primaryColor);
    }

    /**
     * type is 1 for ringtone, 2 for notification sound or 4 for alarm sound, the values
     * getSetTypeName accepts. Checks run in order: external storage mounted, playlist present,
     * valid index, not a live stream, and a phone radio for ringtones; only then are the item, the
     * playlist folder and the type sent to SetRingtoneService.
     */
    protected void setAsRingtone(int trackIndex, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSetTypeName(type)),
                Toast.LENGTH_LONG).show();
            return;
        }

        if (null != currentPlaylist) {
            AudioItem item = null;
            if (currentPlaylist.isValidIndex(trackIndex))
                item = currentPlaylist.getItem(trackIndex);

            if (null != item) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, getSetTypeName(type)),
                        Toast.LENGTH_LONG).show();
                } else if (!hasCellularPhone() && type == 1) {
                    Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                    intent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this,
                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeCurrent(String timeCurrent) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(timeCurrent);
    }

    /**
     * Moves the playlist's current index, hands the playlist to the service and starts the play
     * action with the track index. If the service is not bound yet, it binds with the same intent
     * and returns, and onServiceConnected then refreshes the controls.
     */
    private void playTrack(int position) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so an index the adapter cannot resolve starts nothing,
        // although the playlist index has already been moved.
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Clearing the cached view makes updateControls replace the title with the service's
            // now-playing text, since its check treats a missing view as a title to refresh.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    private void setTrackTitle(String title) {
        // The text is recorded even when the view is missing, so it can be saved and compared
        // later.
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Maps 1 to the ringtone name, 2 to the notification sound name and 4 to the alarm sound name;
     * any other value, for example 3, throws IllegalArgumentException.
     */
    private String getSetTypeName(int type) {
        int resId;

        if (type != 4) {
            switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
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
     * Builds a playlist from an expander with the fixed id and the current modes (no tracks are
     * added here), parks it in the manager's static slot, then starts EXPAND with the four
     * resource arrays and the JSON file name and asks the manager to save afterwards. Completion
     * arrives as PLAYLIST_EXPANDED or an ERROR broadcast, both of which collapse the action view
     * expanded here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev609878.app582424.Audio623109.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio623109_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio623109/playlist_582424_609878_623109";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio623109_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio623109_track_files);
        expandIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio623109_track_titles);
        expandIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio623109_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio623109_track_types);
        expandIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", "Audio623109_playlist.json");
        expandIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        hideRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and swaps the playlist on later calls, scrolls to the saved
     * row, then, with a bound service, may start a track: the AutoPlayTrack index or, when
     * needsScroll is set, track 0. A track starts only when the service is stopped, or paused on a
     * different playlist, so playback of this playlist is not interrupted.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(this, this, this, currentPlaylist,
                    R.layout.audio_list_row_audio623109));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(currentPlaylist);
        }

        restoreListPosition();

        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The launch request is consumed even when the service state kept it from playing.
                autoPlayTrack = -1;
            } else {
                if (!needsScroll)
                    return;
                boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            needsScroll = false;
        }
    }

    /**
     * Named preferences file shared by this screen's shuffle and repeat settings; it is separate
     * from the activity-private file used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev609878.app582424.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order: saved preference, then the playlist's mode, then the service's, then OFF. Because
     * getSavedRepeatMode falls back to OFF when nothing is stored, the later fallbacks apply only
     * if no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode m = getSavedRepeatMode();
        if (m == null) {
            if (currentPlaylist != null) {
                m = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                m = audioService.getRepeatMode();
            } else {
                m = Playlist.RepeatMode.OFF;
            }
        }
        return m;
    }

    /**
     * Same order as getRepeatMode: saved preference, playlist, service, then SEQUENTIAL; a stored
     * value always wins.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode m = getSavedShuffleMode();
        if (m == null) {
            if (currentPlaylist != null) {
                m = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                m = audioService.getShuffleMode();
            } else {
                m = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return m;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode m = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
            // name.
            m = Playlist.RepeatMode.valueOf(modeName);
        }

        return m;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode m = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode
            // name.
            m = Playlist.ShuffleMode.valueOf(modeName);
        }

        return m;
    }

    /**
     * getPreferences is the activity's own private preferences file, separate from getPrefs.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to row 0 when no position has been saved.
            int oldPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(oldPosition);
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION means no row is fully visible, in which case position 0 is stored.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION)
                position = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    // The playlist's player state name and current index are written to the same
                    // file as the list position.
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Indicators show the effective modes, which come from saved preferences first.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Means the service holds the same playlist, not that audio is playing; most control updates
     * and broadcast handling are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && currentPlaylist != null
            && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) no separate right is needed, so this returns true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as
        // none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    protected final void applyColors(int background, int foreground) {
        // A background of -1 keeps the current background; the foreground color is always passed
        // on, where -1 selects the theme color.
        if (background != -1) {
            backgroundColor = background;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(backgroundColor);
        }
        applyThemeColors(foreground);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem item = currentPlaylist.getItem(position);
            if (null != item) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, matching the check in setAsRingtone.
            if (ringtoneMenuEnabled && hasCellularPhone()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }

            // Download entries appear only for items that report themselves as downloadable.
            if (null != item && item.isDownloadable()) {
                menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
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

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions are ignored; any other position goes to playTrack.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getString(R.string.Audio623109_activity_title);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio623109_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return interstitialGate.isAllowed(this, "none");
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
     * Only request 50 is handled here: if the write-settings right is now granted, the stored
     * request continues through the storage-permission step, otherwise the pending pair is
     * dropped. super runs for every request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_SET_RINGTONE_SHOW_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1)
                    requestRingtonePermission(pendingRequestCode, pendingRingtoneType);
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int id = view.getId();
        // Play hands the playlist to the service and starts at its current index, or at 0 without
        // a playlist, with PLAYER_TYPE 0.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX",
                    currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getString(R.string.Audio623109_activity_title);
            }
        } else if (id == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else if (id == R.id.prev) {
            // Prev and next go to the service only when it plays this playlist; otherwise they
            // just move the local current index and redraw the list, and without a playlist a
            // toast is shown.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (currentPlaylist != null) {
                currentPlaylist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (currentPlaylist != null) {
                currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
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
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index; -1 means no row, so such items go straight to super.
        int itemId = item.getItemId();
        if (itemId == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        // The info entry only stores the item and opens progress dialog 3; onPrepareDialog then
        // starts the lookup for pendingItem.
        if (groupId == 6) {
            if (currentPlaylist != null) {
                AudioItem selected = currentPlaylist.getItem(itemId);
                if (selected != null) {
                    pendingItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
        case 1:
            // Sound requests need the write-settings right first (API 23 and later) and then
            // storage permission; each missing step routes through its own dialog and returns here
            // by callback.
            if (ringtoneMenuEnabled) {
                if (canWriteSettings())
                    requestRingtonePermission(REQUEST_SET_RINGTONE, itemId);
                else
                    requestWriteSettingsPermission(REQUEST_SET_RINGTONE, itemId);
            }
            break;
        case 2:
            if (notificationMenuEnabled) {
                if (canWriteSettings())
                    requestRingtonePermission(REQUEST_SET_NOTIFICATION_SOUND, itemId);
                else
                    requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, itemId);
            }
            break;
        case 3:
            if (alarmMenuEnabled) {
                if (canWriteSettings())
                    requestRingtonePermission(REQUEST_SET_ALARM_SOUND, itemId);
                else
                    requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, itemId);
            }
            break;
        case 4:
            if (shareMenuEnabled) {
                Intent intent = null;
                if (currentPlaylist != null) {
                    AudioItem selected = currentPlaylist.getItem(itemId);
                    if (selected != null) {
                        String label = buildTrackLabel(selected);
                        // When the label is empty, the share text falls back to the listening_to
                        // format with the screen title from MenuActionHandler.
                        String text = label.length() == 0
                            ? getString(R.string.listening_to, MenuActionHandler.getTitle(this, playerIndex)) : label;
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null)
                    startActivity(intent);
            }
            break;
        // Download-then-play: a PendingIntent that replays this row in AudioService, carrying the
        // playlist id, the manager's action prefix, the title and a PendingIntent that reloads the
        // saved playlist, is given to the cache service to fire after the download. Fresh request
        // codes from IdGenerator keep each PendingIntent separate, since a matching one would be
        // reused with its old extras.
        case 11:
            if (currentPlaylist != null) {
                AudioItem selected = currentPlaylist.getItem(itemId);
                // Only non-live URL items can be downloaded; other rows are ignored silently.
                if (selected != null && selected.isUrl() && !selected.type.isLiveStream()) {
                    int requestCode = IdGenerator.next();
                    Playlist playlist = currentPlaylist;
                    String title = selected.title;
                    Intent play = new Intent("com.mivorio.dev609878.app582424.audio.action.PLAY",
                        null, this, AudioService.class);
                    play.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX", itemId);
                    play.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
                    if (playlist != null)
                        play.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_ID", playlist.id);
                    play.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio623109_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty())
                        play.putExtra("com.mivorio.dev609878.app582424.extra.TITLE", title);
                    Intent load = Audio623109_PlaylistManager.createLoadIntent(this, "Audio623109_playlist.json");
                    play.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), load, 0));
                    PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, play, 0);
                    if (playPendingIntent != null) {
                        if (cacheService != null) {
                            cacheService.startDownload(selected.uri, false, true, playPendingIntent);
                        } else {
                            Intent download = new Intent("com.mivorio.dev609878.app582424.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", selected.uri);
                            download.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY", true);
                            download.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(download);
                        }
                        getEventName();
                        getString(R.string.Audio623109_activity_title);
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        case 12:
            if (currentPlaylist != null) {
                AudioItem selected = currentPlaylist.getItem(itemId);
                if (selected != null && selected.isUrl() && !selected.type.isLiveStream()) {
                    // Plain download without autoplay, sent by intent when the cache service is
                    // not bound or called directly when it is.
                    if (cacheService == null) {
                        Intent download = new Intent("com.mivorio.dev609878.app582424.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                        download.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", selected.uri);
                        download.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY", false);
                        startService(download);
                    } else {
                        cacheService.download(selected.uri);
                    }
                }
            }
            break;
        case 13:
            // Cancel needs a bound cache service; otherwise nothing happens.
            if (currentPlaylist != null && cacheService != null) {
                AudioItem selected = currentPlaylist.getItem(itemId);
                if (selected != null)
                    cacheService.cancelDownload(selected.uri);
            }
            break;
        case 14:
        case 15:
            playTrack(itemId);
            getEventName();
            getString(R.string.Audio623109_activity_title);
            break;
        // Pause and stop act only when the row is the current track of the playlist the service is
        // playing; startPosition and auto-resume are reset first.
        case 16:
            if (audioService != null && currentPlaylist != null
                && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId)) {
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;
        case 17:
            if (audioService != null && currentPlaylist != null
                && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId)) {
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
        // Resets saved progress. For the current track of the active playlist the player also
        // seeks to 0; for other rows only the cache's stored progress is reset, and only with a
        // bound cache service. The list is redrawn only if something was reset.
        case 18:
            if (audioService != null && currentPlaylist != null) {
                boolean changed = false;
                if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    if (cacheService != null)
                        cacheService.setProgress(currentPlaylist.getUri(itemId), 0);
                    changed = true;
                } else if (cacheService != null) {
                    cacheService.setProgress(currentPlaylist.getUri(itemId), 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            break;
        case 19:
            if (currentPlaylist != null) {
                AudioItem selected = currentPlaylist.getItem(itemId);
                if (selected != null) {
                    // Delete goes by intent when the cache service is not bound and by a direct
                    // call when it is.
                    if (cacheService == null) {
                        Intent delete = new Intent("com.mivorio.dev609878.app582424.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                        delete.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", selected.uri);
                        startService(delete);
                    } else {
                        cacheService.deleteCachedFile(selected.uri);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Inflates the controls into the stub, wires the buttons, restores dialog and title state,
     * then chooses how to get the playlist. If the manager is idle, an expandable playlist is
     * requested from the manager while a fixed one is built from the resource arrays at once; if
     * the manager is busy, only flags are set and its broadcast delivers the playlist later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio623109_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // The layout must contain the recycler view, since it is used without a null check here
        // and in several later methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean saveShowingTrackInfo = false;
        if (savedInstanceState != null) {
            saveShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = saveShowingTrackInfo;

            // Keys read here must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was running when the state was saved counts as showing track info, so
            // the load below uses a max age of 0.
            if (pendingItem != null)
                saveShowingTrackInfo = true;

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            refreshSpinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        // The AutoPlayTrack extra is read only on a fresh launch, so recreation does not start the
        // track again.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        needsScroll = false;

        if (!Audio623109_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio623109_track_types, R.array.Audio623109_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Example: a normal launch passes 86400000 ms, so a saved file up to a day old is
                // accepted; restoring a track info dialog passes 0.
                loadPlaylist(!showingTrackInfo && !saveShowingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio623109/playlist_582424_609878_623109";
                // Tracks come from four parallel resource arrays (files, titles, descriptions,
                // types), the same arrays the manager receives when it expands.
                Playlist.PlaylistExpander withTracks = expander.addTracks(this,
                    R.array.Audio623109_track_files, R.array.Audio623109_track_titles,
                    R.array.Audio623109_track_descriptions, R.array.Audio623109_track_types);
                withTracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.ownerClassName = getClass().getName();
                currentPlaylist = withTracks.build();

                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio623109_track_types, R.array.Audio623109_track_files);
                refreshNeeded = playlistExpandable;
            }

            // If the manager is already expanding, the refresh action view is expanded now or once
            // the menu exists.
            if (Audio623109_PlaylistManager.isExpanding(this))
                hideRefreshSpinner();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation present when the screen was created.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Closing the info dialog either way clears showingTrackInfo, so it is not
                    // restored after recreation.
                    showingTrackInfo = false;
                }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            };
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.audio_context_menu_track_info)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, buttonClickListener)
                .setOnCancelListener(cancelListener)
                .create();
            break;
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface di) {
                    // Cancelling acts only while a task is recorded; removeDialog discards the
                    // managed dialog so the next showDialog(3) creates a new one.
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * The share item is forced to show as an action with its icon, or removed when shareInOptions
     * is false. The refresh item is kept only when refreshNeeded is true, and a spinner requested
     * before the menu existed is applied now. The menu is then passed to the base class's
     * createOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInOptions) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinnerPending)
                hideRefreshSpinner();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Cancels any running lookup and clears the service reference; binding and receivers were
     * already released in onStop.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Repeat items need a playlist and fall through to super otherwise. Shuffle items apply the
     * mode but report unhandled, so super also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh:
            // The list position is saved first so restoreListPosition returns to the same row
            // after the expanded playlist arrives.
            saveListPosition();
            expandPlaylist();
            getEventName();
            getString(R.string.Audio623109_activity_title);
            handled = true;
            break;
        case R.id.repeat_mode_all:
            if (currentPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.repeat_mode_off:
            if (currentPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.repeat_mode_single:
            if (currentPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.share:
        {
            // Share text comes from the service when it has a prepared track (now-playing text
            // plus the URI for URL items), otherwise from the local current track; empty text
            // falls back to the screen title.
            String text = "";
            if (audioService != null && audioService.isPrepared()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0
                    && !nowPlaying.equals(getString(R.string.no_track)))
                {
                    text = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem current = audioService.getCurrentItem();
                if (current != null && current.isUrl()) {
                    if (text.length() > 0)
                        text = text + " ";
                    text = text + current.uri;
                }
            } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                text = buildTrackLabel(currentPlaylist.getCurrentItem());
            }
            String shareText = text.length() == 0
                ? getString(R.string.listening_to, MenuActionHandler.getTitle(this, playerIndex)) : text;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            handled = true;
            break;
        }
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.stop:
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            handled = true;
            break;
        default:
            handled = false;
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position is saved on every pause so onCreate and refreshList can scroll back to
        // it.
        saveListPosition();

        retained = false;
    }

    /**
     * Dialog 2 is filled from the track fields, with each of the artist, album, year, stream and
     * description sections shown only when its text is non-empty. Dialog 3 starts the lookup for
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case 2:
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or missing title shows the track_has_no_title text.
                    String text = trackTitle != null && trackTitle.length() > 0
                        ? trackTitle : getString(R.string.track_has_no_title);
                    titleView.setText(text);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog lays out the new text;
                            // ScrollView clamps scrollTo to the content height, so scrolling
                            // earlier could be cut short.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
            break;
        case 3:
        {
            // The lookup depends on the item type: live streams go to ShoutcastInfoTask unless
            // their URI failed last time, assets open a file descriptor under the playlist folder
            // for AssetInfoTask, and everything else goes to StreamInfoTask.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Skip the lookup for a stream whose info could not be retrieved last time
                    if (hasChangedHtml(item.uri)) {
                        pendingItem = item;
                        ShoutcastInfoTask task = new ShoutcastInfoTask(new ShoutcastInfoTask.LoadListener() {
                            @Override
                            public void onLoaded(ShoutcastInfo metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String text, int errorCode) {
                                // The failed URI is recorded so that the next request for this
                                // stream skips the lookup; onLoaded follows with empty info.
                                lastBadHtml = item.uri;
                            }
                        });
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    // A stream that failed before shows the dialog at once with empty metadata
                    // instead of another lookup.
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                pendingItem = item;
                TrackInfoListener listener = new ShowTrackInfoListener(this, item);

                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    infoTask = assetTask;
                    try {
                        String assetPath = item.uri;
                        String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                        // Example: folder "music" and URI "a.mp3" open "music/a.mp3"; a null or
                        // empty folder opens "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + assetPath : assetPath;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the lookup state is cleared and the
                        // progress dialog removal plus error toast are posted to the handler.
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    Toast.makeText(Audio623109.this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }

                StreamInfoTask remoteTask = new StreamInfoTask(listener);
                infoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to look up, so the progress dialog is removed
            // with a toast once preparation returns.
            if (handler != null) {
                handler.post(new TrackInfoErrorTask(this));
            }
            break;
        }
        default:
            break;
        }
    }

    /**
     * Checks the submenu entry that matches the effective shuffle and repeat modes; any repeat
     * mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checked = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checked != null)
                    checked.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem checked = subMenu.findItem(checkedId);
                if (checked != null)
                    checked.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The track index comes from pendingRingtoneType and the sound type from the request code. A
     * denial or an empty result array, as when the request is interrupted, does nothing. The
     * pending pair is cleared for every request code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case REQUEST_SET_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsRingtone(pendingRingtoneType, 1);
            break;
        case REQUEST_SET_NOTIFICATION_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsRingtone(pendingRingtoneType, 2);
            break;
        case REQUEST_SET_ALARM_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsRingtone(pendingRingtoneType, 4);
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * For expandable playlists the manager's status is read again: EXPANDED starts a new expansion
     * and SAVED a reload accepting a file up to 24 hours old; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio623109_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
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
        // Set when the activity is torn down for a configuration change and cleared again in
        // onPause.
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll position is read from the live dialog view only while the info dialog is showing;
     * otherwise the last stored value remains in the field and is not written to the bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service at most once per start and stop cycle, using the START action with
     * PLAYER_TYPE 0, binds the cache service, and registers four local receivers. Each receiver is
     * registered only when its field is null, and onStop unregisters and nulls them, so they
     * receive only while the screen is started. updateControls runs now and again when the player
     * connects.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is read again on every start.
        streamMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev609878.app582424.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev609878.app582424.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev609878.app582424.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev609878.app582424.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev609878.app582424.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev609878.app582424.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev609878.app582424.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev609878.app582424.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev609878.app582424.Audio623109.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev609878.app582424.Audio623109.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev609878.app582424.Audio623109.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev609878.app582424.Audio623109.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev609878.app582424.Audio623109.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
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
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved when the activity stops, unless the manager is still
        // saving or expanding it.
        if (playlistExpandable && !Audio623109_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding only what was bound avoids unbindService on a connection that is not
        // registered; resetting bindRequested lets the next onStart bind again.
        if (serviceBound) {
            unbindService(playerConnection);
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

        // Dropping these views makes updateControls and setTrackTitle look them up again after the
        // next start.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh action view and clears any pending spinner request.
        showRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev609878.app582424.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev609878.app582424.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's broadcasts. LOADED and EXPANDED adopt the manager's static playlist
     * with the current repeat and shuffle modes, sync it into the service and redraw; LOADED also
     * saves at once and refreshes the controls. NOT_LOADED falls back to expansion, and an ERROR
     * whose status is ERROR_EXPANDING collapses the refresh action view.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean active = true;

            if ("com.mivorio.dev609878.app582424.Audio623109.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // active becomes false when there is no service, or when the service holds a
                // different playlist; only a service with no playlist or the same playlist is
                // handed the new one below, which also guarantees audioService is non-null there.
                if (audioService == null || audioService.getPlaylist() != null
                    && !audioService.getPlaylist().isSamePlaylist(currentPlaylist))
                    active = false;

                // Modes are read before currentPlaylist is replaced, so saved preferences, or else
                // the old playlist, decide the modes the new playlist gets.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist playlist = Audio623109_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeat;
                    currentPlaylist.shuffleMode = shuffle;
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateModeIndicators();
                    savePlaylist();

                    if (active) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }

                    updateControls();
                    if (audioService != null && isPlayingThisPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
            } else if ("com.mivorio.dev609878.app582424.Audio623109.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev609878.app582424.Audio623109.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null
                    && !audioService.getPlaylist().isSamePlaylist(currentPlaylist))
                    active = false;

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist playlist = Audio623109_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeat;
                    currentPlaylist.shuffleMode = shuffle;
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateModeIndicators();

                    if (active) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }

                showRefreshSpinner();
            } else if (!"com.mivorio.dev609878.app582424.Audio623109.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.mivorio.dev609878.app582424.Audio623109.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws IllegalArgumentException if the status extra is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                    case ERROR_EXPANDING:
                        showRefreshSpinner();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Every cache broadcast cancels the running sync and starts a new one, so only the newest
     * reconcile can redraw the list; the task is given this activity explicitly.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            cacheTask.audio = Audio623109.this;
            cacheTask.execute();
        }
    }

    /**
     * Ignores every broadcast unless the service plays this playlist. STATE_CHANGED maps states to
     * controls: Preparing shows pause and resets time, Stopped resets and blanks a real title,
     * Playing runs the full updateControls (restarting the progress updater), and Paused shows
     * play and starts blinking. The list is redrawn after each state change.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev609878.app582424.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.STATE");
                intent.getIntExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState name; valueOf throws
                // IllegalArgumentException for an unknown name and NullPointerException when the
                // extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setTimeCurrent("0:00");
                    break;
                case Stopped:
                    if (seekBar == null)
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setTimeCurrent("0:00");
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // The title is blanked only when it holds real text, so the no_track
                    // placeholder stays visible.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;
                case Playing:
                    updateControls();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                default:
                    break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev609878.app582424.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev609878.app582424.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev609878.app582424.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder; when the service has stopped and a
                // real title is showing, the title is blanked instead, matching the Stopped
                // handling.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                    && statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }
                setTrackTitle(text);
            } else if (!"com.mivorio.dev609878.app582424.broadcast.TRACK_CHANGED".equals(action)
                && "com.mivorio.dev609878.app582424.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.ERROR_MESSAGE");
                if (error != null)
                    setTrackTitle(error);
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the receiver before execute; doInBackground reads the activity's fields from the
         * background thread through it.
         */
        Audio623109 audio;

        @Override
        protected final Object doInBackground(Object[] objs) {
            Playlist playlist = audio.currentPlaylist;
            boolean changed = false;

            if (playlist != null && audio.cacheService != null) {
                boolean desiredCaching = CachePolicy.isCacheEnabled();
                boolean cacheOnly = CachePolicy.isDownloadAllowed();

                if (audio.audioService != null) {
                    boolean active = playlist.isSamePlaylist(audio.audioService.getPlaylist());
                    // When the service is on another playlist, rows are compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = active ? audio.audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem assoc = playlist.getItem(i);
                        if (assoc != null) {
                            String url = assoc.uri;
                            boolean nowPlaying = assoc.isSameAs(currentItem);

                            if (audio.cacheService.containsItem(url)) {
                                CacheItem cacheItem = audio.cacheService.getItem(url);
                                if (cacheItem.marked) {
                                    if (!(desiredCaching && audio.isCachedFileAvailable(cacheItem.fileName))) {
                                        audio.cacheService.setMarked(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (desiredCaching && audio.isCachedFileAvailable(cacheItem.fileName))
                                        audio.cacheService.setMarked(url, true);
                                    else
                                        audio.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (cacheOnly && state == CacheItem.CacheState.QUEUED) {
                                    if (assoc.isUrl() && !assoc.type.isLiveStream()) {
                                        audio.cacheService.download(assoc.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING) && (!active || !nowPlaying))
                                {
                                    audio.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            if (active && nowPlaying) {
                                CacheItem.CacheState state;
                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming())
                                        state = CacheItem.CacheState.STREAMING;
                                    else
                                        state = CacheItem.CacheState.PLAYING;
                                } else {
                                    // A current track that is neither playing nor paused, for
                                    // example while preparing, keeps its cache state and is
                                    // skipped.
                                    if (!audio.audioService.isPaused())
                                        continue;
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                audio.cacheService.setStatus(url, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem assoc = playlist.getItem(i);
                        if (assoc != null) {
                            String url = assoc.uri;

                            if (audio.cacheService.containsItem(url)) {
                                CacheItem cacheItem = audio.cacheService.getItem(url);
                                if (cacheItem.marked) {
                                    // Without the player, entries that are still valid are
                                    // skipped; every other matching entry changes and sets
                                    // changed.
                                    if (desiredCaching && audio.isCachedFileAvailable(cacheItem.fileName))
                                        continue;
                                    audio.cacheService.setMarked(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (desiredCaching && audio.isCachedFileAvailable(cacheItem.fileName))
                                        audio.cacheService.setMarked(url, true);
                                    else
                                        audio.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (audio.currentPlaylist != null) {
                AudioCacheService service = audio.cacheService;
            }

            // The boolean is boxed as the task's result and unboxed again in onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; the list is redrawn only when the task was not cancelled,
         * something changed and the recycler view exists.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            Boolean changed = (Boolean) obj;
            if (!isCancelled() && changed && audio.recyclerView != null) {
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
