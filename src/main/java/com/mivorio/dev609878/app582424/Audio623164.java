/*
 * Shows one playlist as a list with player controls, and drives playback through a bound
 * AudioService while a bound AudioCacheService tracks downloaded and cached copies of the tracks.
 * The playlist is either built in memory from resource arrays or loaded, expanded and saved by the
 * Audio623164_PlaylistManager service, which reports back through local broadcasts that
 * PlaylistManagerReceiver handles. onStart binds both services and registers four local receivers,
 * and onStop unbinds and unregisters them, so service references and broadcasts are live only
 * between those two calls. A long press on a row offers track info, fetched in a background task
 * behind a progress dialog, setting the track as a ringtone, notification or alarm sound after
 * permission steps, sharing, and cache actions. Shuffle and repeat choices persist in
 * SharedPreferences and are pushed to both the activity's playlist and the service's.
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

/**
 * The list adapter calls back into this activity through onTrackSelected for a tapped row and
 * onCreateItemContextMenu for a long press, and the player buttons share onClick.
 */
public class Audio623164 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.PlaylistAdapterCallback {
    private static boolean isFirstRun = true;
    /**
     * Static, so every instance of this activity shares one gate; shouldShowAds asks it on each
     * call.
     */
    private static MivorioActivity.AdGate featureCheck = new MivorioActivity.AdGate();
    /**
     * Written only by applyColors when a background color other than -1 is given, and applied to
     * the music_controls layout.
     */
    private int controlsBackgroundColor;
    /**
     * Mirror of the text last written by setStatusText. Several paths compare it with the no_track
     * string to decide whether a service update may replace it, and it travels through the
     * saved-instance bundle.
     */
    private String statusText;
    /**
     * Filled from the binder in onServiceConnected and cleared only in onDestroy, so it can stay
     * non-null after unbinding; every use checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop; onStart binds
     * the cache service only while this is false.
     */
    private boolean cacheServiceBound;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one cache scan is meant to run: AudioCacheServiceReceiver cancels the previous task
     * before starting a new one, and onStop cancels whatever is left.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * Root view of the track info dialog, inflated in onCreateDialog(2). It stays null until that
     * dialog is first built, and onPrepareDialog and onSaveInstanceState check it before use.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info ScrollView. onSaveInstanceState reads it while the
     * dialog shows, onPrepareDialog scrolls back to it, and each new lookup resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo text fields hold what the track info dialog shows; onPrepareDialog hides
     * any row whose text is null or empty, and all six survive recreation through the bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a lookup for this item is pending. It is saved as a Parcelable so a recreated
     * activity can start the fetch again when the progress dialog is prepared.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata lookup, if any; it is cancelled when the progress dialog is cancelled
     * and in onDestroy.
     */
    TrackInfoTask metadataTask;
    /**
     * The last stream URL whose lookup yielded no usable metadata, so the next request for the
     * same URL skips the network fetch. volatile makes a write from one thread visible to reads on
     * another.
     */
    volatile String lastBadShoutcastUrl;
    /**
     * True when Playlist.isExpandable reports that the resource arrays need the playlist manager
     * service; then the playlist is loaded, expanded and saved through that service rather than
     * built in place.
     */
    private boolean playlistIsExpandable;
    /**
     * Request to start track 0 once both the playlist and the service are ready; cleared after it
     * is acted on.
     */
    private boolean autoPlayFirstTrack;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, kept only when needRefreshAction is true; null before the options
     * menu exists or after the item is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the options menu existed, so onCreateOptionsMenu can
     * start it once the refresh item is there; also kept in the bundle.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps its refresh item; it follows playlistIsExpandable and is kept
     * in the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment the track info dialog is shown until its OK button or cancel clears it;
     * it decides whether onPrepareDialog fills the dialog and whether the scroll offset is saved.
     */
    boolean showingTrackInfo;
    /**
     * The list this activity shows. After onServiceConnected or syncServicePlaylist it can be the
     * very object the service holds, so changes to it may be seen by the service too.
     */
    private Playlist playlist;
    private PendingTask cacheListener;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Index passed to MenuActionHandler.getTitle for the fallback share text; it stays -1 unless
     * set elsewhere.
     */
    int activityIndex = -1;
    /**
     * pendingPermissionRequest holds 1, 2 or 3 for the ringtone, notification or alarm action
     * waiting on a permission, and pendingPermissionItem the playlist position; -1 in either means
     * nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionItem = -1;
    /**
     * Replaced on every onStart with the value from PodcastPreferences.
     */
    private PlayerType playbackSource = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colors keep this starting value until applyForegroundColor replaces them; the shuffle
     * and repeat indicators tint with them.
     */
    private int foregroundColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * audioServiceBound is true while connected; audioServiceBinding is set when a bind is under
     * way so onStart and playTrack do not bind twice, and onStop resets both.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * These five switches decide which context menu entries and whether the share action appear;
     * onContextItemSelected checks the first four again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareTrackEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * The visibility the blink timer applies on its next tick; it flips after each tick.
     */
    private boolean timeVisible = false;
    /**
     * Created while the activity is constructed, so it posts to that thread's looper; track info
     * results are posted through it before touching dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Read once in onCreate from the default display.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means none, and it is reset to -1 once used.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService. On connect it reconciles the activity's playlist with the
     * service's and runs any pending auto-play; on disconnect it only clears the bound flag.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a ServiceBinder holding a reference to the service; get() can return
            // null, which is why the steps below test audioService again.
            Audio623164.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio623164.this.audioServiceBound = true;
            // The controls are refreshed before the playlist is reconciled, so seek bar and
            // buttons reflect whatever the service is already playing.
            Audio623164.this.updatePlayerControls();
            Audio623164.isSeekBarLoggingEnabled();
            // A paused track of this playlist makes the current-time label blink, as the Paused
            // broadcast would.
            if (Audio623164.this.audioService != null && Audio623164.this.isPlayingThisPlaylist()
                    && Audio623164.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio623164.this.startTimeBlink();
            }
            if (Audio623164.this.playlist != null && Audio623164.this.audioService != null) {
                Playlist servicePlaylist = Audio623164.this.audioService.getPlaylist();
                // A service that already holds a non-empty list is left alone unless it is this
                // same playlist; a different list keeps playing untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio623164.this.playlist.isSamePlaylist(servicePlaylist)) {
                        // The activity adopts the service's object, so its current index and
                        // player state show in the list. isCachingEnabled returns false, so
                        // auto-resume is switched off.
                        Audio623164.this.playlist = servicePlaylist;
                        Audio623164.this.audioService.startPosition = 0;
                        Audio623164.this.audioService.setAutoResume(Audio623164.isCachingEnabled());
                        Audio623164.isCachingEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio623164.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no list or an empty list is given this activity's playlist,
                    // starting from position 0 with auto-resume off.
                    Audio623164.this.audioService.setPlaylist(Audio623164.this.playlist);
                    Audio623164.this.audioService.startPosition = 0;
                    Audio623164.this.audioService.setAutoResume(Audio623164.isCachingEnabled());
                }
                Audio623164.isCachingEnabled();
                // A specific auto-play track wins over the first-track request; both flags are
                // cleared after playing so a later reconnect does not start playback again.
                if (Audio623164.this.autoPlayTrack >= 0) {
                    Audio623164.this.playTrack(Audio623164.this.autoPlayTrack);
                    Audio623164.this.autoPlayTrack = -1;
                    Audio623164.this.autoPlayFirstTrack = false;
                } else if (Audio623164.this.autoPlayFirstTrack) {
                    Audio623164.this.playTrack(0);
                    Audio623164.this.autoPlayFirstTrack = false;
                }
            }
            // Indicators are redrawn on every connect because getShuffleMode and getRepeatMode can
            // now fall back to the service's values.
            Audio623164.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes here; audioService keeps its reference until onDestroy.
            Audio623164.this.audioServiceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Same binder pattern as the audio service: the service object comes from the binder's
            // reference.
            Audio623164.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio623164.this.cacheServiceBound = true;
            // switchCache runs before mergeCache on every connect, with the shared file name first
            // and this activity's own file name second.
            Audio623164.this.cacheService.switchCache("audio_cache.dat");
            Audio623164.this.cacheService.mergeCache("Audio623164_cache.dat");
            Audio623164.isCachingEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio623164.this.cacheServiceBound = false;
            // Dropping cacheListener on disconnect leaves nothing tied to a service object that is
            // no longer bound.
            Audio623164.this.cacheListener = null;
            Audio623164.isCachingEnabled();
        }
    };
    // Toggles the current time label to make it blink while paused.
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        // Each tick shows the label when timeVisible is true and hides it otherwise, then flips
        // the flag; starting from false, the first tick hides it, the second shows it, and so on.
        @Override
        public final void run() {
            if (Audio623164.this.timeCurrentView != null) {
                TextView view;
                int visibility;
                if (Audio623164.this.timeVisible) {
                    view = Audio623164.this.timeCurrentView;
                    visibility = View.VISIBLE;
                } else {
                    view = Audio623164.this.timeCurrentView;
                    visibility = View.INVISIBLE;
                }
                view.setVisibility(visibility);
                Audio623164.this.timeVisible = !Audio623164.this.timeVisible;
            }
        }
    });
    /**
     * Reposts itself every 1000 ms while the service reports playing, so the chain ends by itself
     * on pause or stop; updatePlayerControls starts it again.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio623164.this.audioService != null) {
                if (Audio623164.this.seekBar != null) {
                    int position = Audio623164.this.audioService.getCurrentPosition();
                    // -1 means the player has no position yet, so the label reads 0:00.
                    if (position != -1) {
                        Audio623164.this.seekBar.setProgress(position);
                        Audio623164.this.setCurrentTime(Audio623164.formatPosition(position));
                    } else {
                        Audio623164.this.seekBar.setProgress(position);
                        Audio623164.this.setCurrentTime("0:00");
                    }
                    // Checked after updating so the last position is still drawn on the tick where
                    // playback stopped.
                    if (Audio623164.this.audioService.isPlaying()) {
                        Audio623164.this.seekBar.postDelayed(Audio623164.this.seekBarUpdater, 1000L);
                    }
                    // A null seek bar, as after onStop, ends the chain without reposting.
                    return;
                }
                Audio623164.isSeekBarLoggingEnabled();
            }
        }
    };

    /**
     * Expands the refresh action view, which serves as the busy indicator. If the options menu is
     * not built yet, the request is stored and onCreateOptionsMenu calls this again once
     * refreshMenuItem exists.
     */
    private void startRefreshProgress() {
        boolean startLater;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startLater = false;
        } else {
            startLater = true;
        }
        startProgressWhenActionReady = startLater;
    }

    /**
     * Collapses the indicator and drops any stored request, so a later onCreateOptionsMenu does
     * not start it again.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Brings seek bar, time labels, status text and play/pause buttons in line with the service.
     * Only when the service is playing this activity's playlist are they filled from it; otherwise
     * all are reset and the list is redrawn.
     */
    private void updatePlayerControls() {
        // Looked up again on each call because onStop sets seekBar to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // Duration and position are only asked for once the player is prepared; before
                // that the bar just sits at 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The now-playing text replaces the status only when the title view has not
                    // been cached yet, or the status is empty or still the no_track string, so an
                    // error message set by a broadcast is not wiped by a routine refresh.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String currentTime;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    int duration = audioService.getDuration();
                    // Example: a duration of -1, meaning unknown, shows 0:00 as the total.
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second refresh chain; seekBarUpdater keeps it going
                        // only while playback continues.
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is installed on each refresh and replaces the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // fromUser separates drags from the setProgress calls made by code, so
                        // only a user drag seeks the player.
                        if (fromUser && Audio623164.this.audioService != null) {
                            // Seeking only affects the service when it plays this playlist, but
                            // the label still follows the thumb.
                            if (Audio623164.this.isPlayingThisPlaylist()) {
                                Audio623164.this.audioService.seekTo(progress);
                            }
                            Audio623164.this.setCurrentTime(Audio623164.formatPosition(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Nothing of this playlist is playing: the bar is disabled and cleared, labels reset
            // to 0:00 and the status set to no_track.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setStatusText(getString(R.string.no_track));
            stopTimeBlink();
            // Rows are redrawn so no row still shows a playing or paused marker.
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the playlist manager service to write the current playlist to the same file that
     * loadPlaylist and expandPlaylist use. The list itself is handed over through the manager's
     * static current-playlist slot before the intent starts the service.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev609878.app582424.Audio623164.PlaylistManager.action.SAVE", null,
                this, Audio623164_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", "Audio623164_playlist.json");
        Audio623164_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stopping always leaves the label visible, whatever phase the blink was in.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && timeCurrentView != null) {
            timeBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the text shared for one item. A title gains a bracket with whichever of artist, album
     * and year are non-empty, joined by ", "; URL items then get a space and their URI; with no
     * title the URI alone is used. The result always goes through the listening_to format.
     */
    private String getShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Examples: artist A, no album, year 1999 gives Song (A, 1999); album B only gives
                // Song (B); year only gives Song (1999); none of the three leaves Song unchanged.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        String withArtist = details + artist;
                        details = hasAlbum ? withArtist + ", " + album : withArtist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // For a URL item the URI follows the title after one space; other items share only
                // the title.
                text = item.isUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // An item with an empty title falls back to its URI; with neither, the text stays
                // empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Even an empty text is passed to the listening_to format.
        return getString(R.string.listening_to, text);
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the largest age
     * in milliseconds the caller accepts; the answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev609878.app582424.Audio623164.PlaylistManager.action.LOAD", null,
                this, Audio623164_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", "Audio623164_playlist.json");
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the trackInfo text fields from an item and optional stream metadata. Artist, album and
     * year are always cleared here, so values from an earlier lookup never carry into a new
     * dialog.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo metadata) {
        String shoutcastInfo;
        // Metadata counts as missing when it is null or the very ShoutcastInfo.empty() object
        // (a reference comparison). A non-empty song title goes under the item title after two
        // line separators, as in "Station", blank line, "Song". A status of 0 reads as offline,
        // anything else as online.
        if (metadata != null && metadata != ShoutcastInfo.empty()) {
            // The platform line separator joins the title parts and the status lines.
            String separator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + separator + separator + metadata.getSongTitle() : item.title;
            // The status block has five lines: online or offline, current and unique listeners,
            // peak listeners, maximum listeners and bitrate, each from a string resource.
            shoutcastInfo = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                    metadata.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                    metadata.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                    metadata.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes from the playlist item, not from the fetched metadata.
        trackInfoDescription = item.description;
    }

    /**
     * Called by the lookup listeners with the fetched metadata. The task and pending item are
     * cleared at once; the dialog work is posted to the handler so it runs on the handler's thread
     * after this callback returns.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {
        metadataTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next lookup
                    // builds a fresh one; then the texts are filled, the scroll reset and the info
                    // dialog shown.
                    Audio623164.this.removeDialog(3);
                    Audio623164.this.fillTrackInfo(item, metadata);
                    Audio623164.this.trackInfoScrollY = 0;
                    Audio623164.this.showingTrackInfo = true;
                    Audio623164.this.showDialog(2);
                    Audio623164.this.isNewShoutcastUrl(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the secondary color, SHUFFLE tints the current icon
     * with the foreground color, and any other mode resets the icon in the secondary color. A
     * missing button is ignored.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = foregroundColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            return;
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and the service's, redraws the indicator,
     * stores the mode name under PLAYLIST_MODE and shows the message when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Switching to SHUFFLE reorders the list at once; SEQUENTIAL only records the mode
                // here.
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled only when its order differs from the activity's list,
            // or there is no activity list, so a list already in the activity's order is not
            // shuffled a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // The enum name is stored; getSavedShuffleMode turns it back with valueOf.
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a read straight after sees the new mode.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary color; ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the foreground color. Any other mode falls back to
     * the plain icon in the secondary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = foregroundColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = foregroundColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            return;
        }
    }

    /**
     * Sets the repeat mode on the service first and then on the activity's playlist, redraws the
     * indicator and stores the mode name under REPEAT_MODE, showing the message when it is
     * non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing by back or outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only while the service is playing this playlist. Otherwise play
     * shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service gives for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * False for a null URL and for the last URL whose lookup gave no metadata, so a failing stream
     * is not fetched again right away.
     */
    private boolean isNewShoutcastUrl(String url) {
        return url != null && !url.equals(lastBadShoutcastUrl);
    }

    /**
     * Records the pending action and item, then either asks for storage permission, first
     * explaining why if the system wants a rationale, or, when permission is already held, runs
     * the action at once and clears the pending values.
     */
    private void requestStoragePermission(int requestType, int position) {
        this.pendingPermissionRequest = requestType;
        this.pendingPermissionItem = position;
        // The check compares against PERMISSION_GRANTED, so any other answer starts the request
        // path.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // True when the user has refused before; then the explanation dialog comes first and
            // the system prompt only follows its OK button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Any value of which other than BUTTON_POSITIVE counts as a refusal and
                        // clears the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                {
                                    Audio623164.this.pendingPermissionRequest = -1;
                                    Audio623164.this.pendingPermissionItem = -1;
                                    return;
                                }
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending request type doubles as the request code, so
                                // onRequestPermissionsResult can tell which sound type to set.
                                ActivityCompat.requestPermissions(Audio623164.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Audio623164.this.pendingPermissionRequest);
                                return;
                            default:
                                {
                                    Audio623164.this.pendingPermissionRequest = -1;
                                    Audio623164.this.pendingPermissionItem = -1;
                                    return;
                                }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio623164.this.pendingPermissionRequest = -1;
                        Audio623164.this.pendingPermissionItem = -1;
                    }
                });
                return;
            }
            // No explanation is needed: the system prompt comes straight away with the request
            // type as its code, and the pending values stay set for the result callback.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            return;
        }
        // No permission request was needed, so the action runs at once. Request types 1, 2 and 3
        // become the RingtoneManager types for ringtone, notification and alarm.
        switch (requestType) {
            case 1:
                setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingPermissionItem = -1;
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping its place. When the
     * service holds a different playlist, the service keeps it; when it holds an older copy of the
     * same one, the new copy takes over the current track and player state.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The index search is skipped when the service's list is identical to the
                // activity's own list; only the player state is copied.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    // A different playlist in the service means another list is in use, so it is
                    // left untouched and nothing is handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only while its item matches the item the
                    // service reports as current; otherwise the current item is looked for in the
                    // new list, by item first and then by URI.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the player state lets the list show whether the current track is playing
                // or paused.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached also when the service had no list at all; then the new list is handed over
            // without any index or state copy.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * One Toast is reused, so a quick series of messages replaces the text rather than queueing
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
     * Ends the track-info lookup before its result is shown: the task and pending item are dropped.
     */
    void prepareTrackInfo() {
        metadataTask = null;
        trackInfoItem = null;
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
     * Shared formatter for seek positions so the seek bar and labels use one format.
     */
    private static String formatPosition(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Records the pending action and item, then explains why system settings access is needed. OK
     * opens the system page for this package with request code 50, and onActivityResult continues
     * with the storage step; cancel, back or any other button clears the pending values.
     */
    private void requestWriteSettingsPermission(int requestType, int position) {
        this.pendingPermissionRequest = requestType;
        this.pendingPermissionItem = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        {
                            Audio623164.this.pendingPermissionRequest = -1;
                            Audio623164.this.pendingPermissionItem = -1;
                            return;
                        }
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            // The package URI opens the page for this app directly rather than the
                            // whole list.
                            intent.setData(Uri.parse("package:com.mivorio.dev609878.app582424"));
                            Audio623164.this.startActivityForResult(intent, 50);
                            return;
                        }
                    default:
                        {
                            Audio623164.this.pendingPermissionRequest = -1;
                            Audio623164.this.pendingPermissionItem = -1;
                            return;
                        }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio623164.this.pendingPermissionRequest = -1;
                Audio623164.this.pendingPermissionItem = -1;
            }
        });
    }

    /**
     * The label is looked up once and cached; a missing view is ignored.
     */
    private void setTotalTime(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * Sets the foreground color and derives a secondary one, then tints the play, pause, previous,
     * next, shuffle and repeat icons and the title and time labels. -1 asks for the text color of
     * the toolbar theme; when no toolbar theme is set, the previous foreground color stays.
     */
    private void applyForegroundColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                foregroundColor = color;
            }
        } else {
            foregroundColor = color;
        }
        // The secondary color starts as the foreground color and is replaced by the theme's
        // secondary text color when a toolbar theme exists.
        secondaryColor = foregroundColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), foregroundColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(foregroundColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(foregroundColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(foregroundColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position names an
     * item, the item is not a live stream and, for the ringtone type only, that the device has
     * telephony. Each failure shows its own long toast; success hands the item, folder and type to
     * SetRingtoneService.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    // A live stream has no file to use as a sound, so the toast names the sound
                    // type that could not be set.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The result comes back as a RINGTONE_SET or ERROR broadcast, received by
                    // SetRingtoneReceiver while the activity is started.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Cached lookup like setTotalTime; the same view is also toggled by the blink timer.
     */
    private void setCurrentTime(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Makes index the playlist's current track, and when the adapter has a row there and the
     * service exists, hands the playlist over and sends the play action for that index. If the
     * service is not bound yet the call also binds it, and onServiceConnected then refreshes the
     * controls.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // A missing adapter row or a null service skips playback entirely, though the current
        // index was already moved.
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            // Auto-resume is switched off for a user-chosen track so playback starts from position
            // 0.
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view also lets updatePlayerControls replace the status
            // with the new now-playing text, since its check passes while trackTitleView is null.
            trackTitleView = null;
            if (!audioServiceBound) {
                audioServiceBinding = true;
                // audioServiceBinding keeps onStart from binding a second time while this bind is
                // under way.
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerControls();
        }
    }

    /**
     * Stores the text even when no title view exists, so later comparisons with statusText still
     * see it.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Only the three RingtoneManager types are valid. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    // Logging switches; the logging itself is not part of this build.
    private static boolean isPlaybackLoggingEnabled() {
        return true;
    }

    private static boolean isSeekBarLoggingEnabled() {
        return false;
    }

    private static boolean isNowPlayingLoggingEnabled() {
        return true;
    }

    private static boolean isCachingEnabled() {
        return false;
    }

    /**
     * Yields audio_event; the callers do not use the result.
     */
    private static String getEventCategory() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager service to build the playlist from the four resource arrays and
     * save it after expanding. An empty shell with the playlist id, modes and owner class goes
     * into the manager's static slot first, and the refresh spinner runs until a PLAYLIST_EXPANDED
     * or ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev609878.app582424.Audio623164.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio623164_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // The same id that onCreate gives the list built in place.
        builder.id = "Audio623164/playlist_582424_609878_623164";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The shell must be in place before startService, because the service picks it up from
        // this slot.
        Audio623164_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio623164_track_files);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio623164_track_titles);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio623164_track_descriptions);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio623164_track_types);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", "Audio623164_playlist.json");
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Attaches or updates the list adapter, restores the saved scroll position and then runs any
     * pending auto-play. Auto-play only starts when the service is stopped, or paused on a
     * different playlist; the request is dropped either way.
     */
    private void updatePlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // First call creates the adapter with this activity as its listener and callback and
            // the row layout; later calls just swap the playlist in.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio623164));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                // Reads as stopped, or (paused and a different list). Example: a service paused on
                // this same playlist does not restart from the auto-play track.
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirstTrack) {
                    // No auto-play request at all: nothing more to do, and the flags stay as they
                    // are.
                    return;
                }
                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    playTrack(0);
                }
            }
            autoPlayFirstTrack = false;
        }
    }

    /**
     * Puts the bar at 0 and the label at 0:00 without touching the total time.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * A named preferences file holding the shuffle and repeat modes; separate from getPreferences,
     * which holds the list position for this activity alone.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev609878.app582424.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved mode comes first. Because getSavedRepeatMode falls back to OFF when the key is
     * missing, the playlist and service fallbacks below only matter when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: saved mode, then playlist, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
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

    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Defaults to SEQUENTIAL when the key is absent; an unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the row index stored by saveListState, or to row 0 when none was stored.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current index.
     * NO_POSITION, as when no row is fully visible, is stored as 0.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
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
     * Redraws both indicators from the modes as getShuffleMode and getRepeatMode resolve them.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The guard most service-facing code uses: false when either side is null or the service holds
     * another playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no separate permission to write system settings, so it counts as
     * granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        // A missing TelephonyManager is counted as having telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the exact MEDIA_MOUNTED state counts; read-only mounts do not.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * A background of -1 keeps the current controls background; the text color always goes through
     * applyForegroundColor.
     */
    @Override
    protected final void applyColors(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyForegroundColor(textColor);
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id names the action and its item
     * id carries the row position, which is how onContextItemSelected finds both. Track info needs
     * an item and the four cache entries need a downloadable item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                // A position with no item still gets the sound and share entries under a generic
                // title.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with telephony. setAsRingtone refuses
            // TYPE_RINGTONE without it as well.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareTrackEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Download and play, download, cancel download and delete download use groups 11, 12,
            // 13 and 19.
            if (item != null && item.isDownloadable()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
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

    /**
     * Negative positions are ignored; any other position goes straight to playTrack.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventCategory();
        getString(R.string.Audio623164_activity_title);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio623164_activity_title);
    }

    /**
     * The question goes to the shared gate with the key none.
     */
    @Override
    protected final boolean shouldShowAds() {
        return featureCheck.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        // The banner is reloaded into the same content layout that onCreate fills.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 50 marks the return from the system write-settings page. resultCode is not
        // consulted; canWriteSettings is asked instead, and a grant continues to the storage
        // permission step with the stored action and item.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionItem != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionItem);
                }
            } else {
                // Still no settings access: the pending action is dropped.
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes clicks from the six player buttons by view id. Play, pause and stop need a service;
     * previous and next act on the service only when it plays this playlist, and otherwise move
     * the activity's own current index.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The activity's playlist is handed to the service on every play press before
                    // the play action is sent.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    // Player type 0 is the same value onStart passes when binding.
                    intent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventCategory();
                    getString(R.string.Audio623164_activity_title);
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
                    // With another list playing, previous only moves the highlight in this list,
                    // and the rows are redrawn to show it.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        // MANUAL tells the playlist the advance came from the user, not the end of
                        // a track.
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                // Toggles between SEQUENTIAL and SHUFFLE, starting from the mode getShuffleMode
                // resolves.
                if (id == R.id.indicator_shuffle) {
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast.
                if (id == R.id.indicator_repeat) {
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs the action chosen in the row menu built by onCreateItemContextMenu. The group id picks
     * the action and the item id is the playlist position; group 6 opens track info, and unknown
     * groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no row position, so the superclass handles it.
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    case 1:
                        // The three sound groups need settings access before storage permission:
                        // with it the storage step runs at once, without it the settings dialog
                        // comes first and onActivityResult continues later.
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(1, itemId);
                                break;
                            }
                            requestWriteSettingsPermission(1, itemId);
                        }
                        break;
                    case 2:
                        if (notificationSoundEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(2, itemId);
                                break;
                            }
                            requestWriteSettingsPermission(2, itemId);
                        }
                        break;
                    case 3:
                        if (alarmSoundEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(3, itemId);
                                break;
                            }
                            requestWriteSettingsPermission(3, itemId);
                        }
                        break;
                    case 4:
                        if (shareTrackEnabled) {
                            Intent intent = null;
                            if (this.playlist != null) {
                                // The track is looked up by position; a null result gets an error
                                // toast and no share.
                                AudioItem track = this.playlist.getItem(itemId);
                                if (track != null) {
                                    String text = getShareText(track);
                                    // If the built text is empty, the share falls back to the
                                    // listening_to format with the title from MenuActionHandler.
                                    String shareText = text.length() == 0
                                            ? getString(R.string.listening_to, MenuActionHandler.getTitle(this, this.activityIndex))
                                            : text;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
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
                    case 11:
                        if (this.playlist != null) {
                            AudioItem track = this.playlist.getItem(itemId);
                            // Download and play applies only to downloadable items that are not
                            // live streams.
                            if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                // Distinct request codes keep the two PendingIntents from matching
                                // each other or an earlier one, since getService with flags 0
                                // returns an existing matching PendingIntent.
                                int requestCode = IdGenerator.next();
                                Playlist currentPlaylist = this.playlist;
                                String title = track.title;
                                // The play intent carries the track position, player type,
                                // playlist id, the playlist manager's preferences name, the title
                                // when present and a PendingIntent that reloads the saved playlist
                                // file.
                                Intent playIntent = new Intent("com.mivorio.dev609878.app582424.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio623164_PlaylistManager.getPreferencesName());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev609878.app582424.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio623164_PlaylistManager.createLoadIntent(this,
                                        "Audio623164_playlist.json");
                                playIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (service != null) {
                                    // A bound cache service takes the download directly with the
                                    // play PendingIntent; otherwise the same request goes as a
                                    // DOWNLOAD intent with AUTOPLAY set and the PendingIntent
                                    // attached.
                                    if (cacheService != null) {
                                        cacheService.startDownload(track.uri, false, true, service);
                                    } else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev609878.app582424.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI",
                                                track.uri);
                                        downloadIntent.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY_INTENT",
                                                service);
                                        startService(downloadIntent);
                                    }
                                    getEventCategory();
                                    getString(R.string.Audio623164_activity_title);
                                    break;
                                }
                                // Reached only when getService returned null.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                        break;
                    case 12:
                        if (this.playlist != null) {
                            AudioItem track = this.playlist.getItem(itemId);
                            if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                // Without a bound cache service the download is requested through
                                // a DOWNLOAD intent with AUTOPLAY false.
                                if (cacheService == null) {
                                    Intent downloadIntent = new Intent("com.mivorio.dev609878.app582424.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", track.uri);
                                    downloadIntent.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                    break;
                                }
                                cacheService.download(track.uri);
                            }
                        }
                        break;
                    case 13:
                        // Cancelling needs a bound cache service; otherwise nothing happens.
                        if (this.playlist != null && cacheService != null) {
                            AudioItem track = this.playlist.getItem(itemId);
                            if (track != null) {
                                cacheService.cancelDownload(track.uri);
                            }
                        }
                        break;
                    case 14:
                    case 15:
                        // Groups 14 and 15 both play the chosen row.
                        playTrack(itemId);
                        getEventCategory();
                        getString(R.string.Audio623164_activity_title);
                        break;
                    case 16:
                        // Pause and stop act only when the row is the current track of the
                        // playlist the service is playing.
                        if (audioService != null && this.playlist != null
                                && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                        break;
                    case 17:
                        if (audioService != null && this.playlist != null
                                && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                        break;
                    // Resets the saved progress of a track to 0. The current playing track is also
                    // sought to 0; any other track only has its cache progress reset, which needs
                    // a bound cache service.
                    case 18:
                        if (audioService != null && this.playlist != null) {
                            boolean changed = false;
                            if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setProgress(this.playlist.getUri(itemId), 0);
                                }
                                changed = true;
                            } else if (cacheService != null) {
                                cacheService.setProgress(this.playlist.getUri(itemId), 0);
                                changed = true;
                            }
                            // Rows are redrawn only when something was reset.
                            if (changed) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    case 19:
                        if (this.playlist != null) {
                            AudioItem track = this.playlist.getItem(itemId);
                            if (track != null) {
                                // Without a bound cache service the delete goes as a DELETE
                                // intent; with one it is called directly.
                                if (cacheService == null) {
                                    Intent deleteIntent = new Intent("com.mivorio.dev609878.app582424.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", track.uri);
                                    startService(deleteIntent);
                                    break;
                                }
                                cacheService.deleteCachedFile(track.uri);
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (this.playlist != null) {
                AudioItem track = this.playlist.getItem(itemId);
                if (track != null) {
                    trackInfoItem = track;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Wires the player buttons and list, restores saved state from the bundle and obtains the
     * playlist. When the playlist manager is idle the playlist is either loaded through it or
     * built here from the resource arrays; while it is busy, its broadcast will supply the list
     * later.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The local broadcast manager is kept for registering and unregistering receivers in
        // onStart and onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio623164_activity_title);
        // The controls layout is inflated into the stub; if inflate returns null the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated root keep the id from its own layout. The stub has
            // to be inflated before the button lookups below, or they find nothing.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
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
        // The list has a fixed size, so adapter content changes do not resize the view itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean trackInfoPending;
        // A non-null bundle means recreation: the track info state, status text and refresh flags
        // come back from the keys written in onSaveInstanceState.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadShoutcastUrl = bundle.getString("LastBad7Html");
            // A pending lookup counts as showing track info for the load decision below.
            trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // The restored status text is written back to the title view, which the inflated
            // controls now contain.
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreation does not start the
        // track again.
        if (intent != null && bundle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirstTrack = false;
        // With the manager idle, the playlist either has to be expanded by it or can be built from
        // the resource arrays right here.
        if (!Audio623164_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio623164_track_types,
                    R.array.Audio623164_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // A saved file up to 86400000 ms (24 hours) old is accepted; while track info is
                // showing or pending, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio623164/playlist_582424_609878_623164";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Audio623164_track_files,
                        R.array.Audio623164_track_titles,
                        R.array.Audio623164_track_descriptions,
                        R.array.Audio623164_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                // The list built in place gets the same id, owner and modes as expandPlaylist's
                // shell and is shown at once.
                playlist = resourceBuilder.build();
                updatePlaylistAdapter();
            }
        } else {
            // The manager is loading or expanding already; on a fresh start the flags are worked
            // out again, while a restored activity keeps the ones from the bundle.
            if (bundle == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio623164_track_types,
                        R.array.Audio623164_track_files);
            }
            // An expansion in progress shows the refresh spinner until the manager's broadcast
            // stops it.
            if (Audio623164_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // The volume keys change music volume here.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation at creation is stored; the window manager is looked up by its service name.
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes the controls take their colors from the toolbar theme.
        applyForegroundColor(-1);
    }

    /**
     * Builds the managed dialogs: id 2 is the track info dialog and id 3 the indeterminate
     * progress dialog shown during a lookup. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its rows and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so a later onSaveInstanceState no
                // longer records the dialog as open.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        Audio623164.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        Audio623164.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    // Cancelling the progress dialog cancels the running lookup, interrupting it
                    // if needed, and removes the dialog. When no task is running, the dialog is
                    // dismissed by the cancel but not removed.
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface di) {
                            if (Audio623164.this.metadataTask != null) {
                                Audio623164.this.metadataTask.cancel(true);
                                Audio623164.this.metadataTask = null;
                                Audio623164.this.trackInfoItem = null;
                                Audio623164.this.removeDialog(3);
                            }
                        }
                    });
                    break;
                }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu and keeps or removes the share and refresh items by their flags. A
     * spinner requested before the menu existed is started here now that the refresh item is
     * found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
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
        // Keeping the refresh item also stores it in refreshMenuItem so startRefreshProgress can
        // expand it.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The menu is passed on to the superclass's createOptionsMenu, whose result is returned.
        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * The running lookup is cancelled and its item dropped before the service reference is
     * cleared.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Repeat items need a playlist to count as handled; the shuffle
     * items return false after changing the mode, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved before the playlist is expanded again from the resource
            // arrays.
            case R.id.refresh:
                {
                    saveListState();
                    expandPlaylist();
                    getEventCategory();
                    getString(R.string.Audio623164_activity_title);
                    handled = true;
                    break;
                }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share text from a prepared service is its now-playing text in the listening_to
            // format, plus the current item's URI when that item is a URL. With no prepared
            // service the playlist's current item is used, and an empty result falls back to the
            // activity title.
            case R.id.share:
                {
                    String text = "";
                    if (audioService != null && audioService.isPrepared()) {
                        // A now-playing text equal to no_track is not shared.
                        String nowPlaying = audioService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null && current.isUrl()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + current.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        // getShareText already wraps the text in the listening_to format.
                        text = getShareText(playlist.getCurrentItem());
                    }
                    String shareText = text.length() == 0
                            ? getString(R.string.listening_to, MenuActionHandler.getTitle(this, activityIndex)) : text;
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", shareText);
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
            // Stop is reported as handled even when no service is bound.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // An unhandled item, or one reporting false, is passed to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the visible row, player state and current index each time the activity leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * For id 2, fills the track info rows from the trackInfo fields; for id 3, starts the metadata
     * lookup for trackInfoItem. Each prepare of id 3 starts a new lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The dialog is filled only while it is meant to be showing and its view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title shows the track_has_no_title text.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional row has a heading, a divider line and a text; all three show when
                // the text is non-empty and are hidden together otherwise.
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
                        // The scroll is posted to the view so it runs after the new text has been
                        // laid out; scrolling at once could be clamped to the old height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio623164.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (id == 3) {
            // The lookup picks its task by item type: a live stream gets the stream status lookup,
            // an asset the asset tag reader and anything else the URL tag reader. Each path stores
            // its task in metadataTask.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A URL that last failed skips the fetch and goes straight to the dialog with
                    // empty metadata.
                    if (isNewShoutcastUrl(item.uri)) {
                        this.trackInfoItem = item;
                        ShoutcastInfoTask.LoadListener shoutcastListener = new ShoutcastInfoTask.LoadListener() {
                            @Override
                            public void onLoaded(ShoutcastInfo metadata) {
                                // A null or empty result marks the URL as failing before the
                                // dialog is shown, so the next request for it skips the fetch.
                                if (metadata == null || metadata == ShoutcastInfo.empty()) {
                                    Audio623164.this.lastBadShoutcastUrl = item.uri;
                                }
                                Audio623164.this.showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String text, int errorCode) {
                                // onLoaded follows with ShoutcastInfo.empty(), which marks the URL.
                            }
                        };
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(shoutcastListener);
                        metadataTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    // Shown with ShoutcastInfo.empty(), which fillTrackInfo treats as no metadata.
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                this.trackInfoItem = item;
                // The tags arrive in onTrackInfo, which shows them in the track info dialog.
                TrackInfoListener listener = new Audio623164TrackInfoListener(this, item);
                // Asset items are read through an AssetFileDescriptor opened on the main thread,
                // and only the reading happens in the task.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    metadataTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder music and URI a.mp3 give music/a.mp3; a null or empty
                        // folder leaves the URI as the path.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        this.trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio623164.this.removeDialog(3);
                                    Audio623164.this.fillTrackInfo(item, null);
                                    Audio623164.this.trackInfoScrollY = 0;
                                    Audio623164.this.showingTrackInfo = true;
                                    Audio623164.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets are looked up by URI.
                StreamInfoTask urlTask = new StreamInfoTask(listener);
                metadataTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // With no item to fetch, for example when the dialog is restored after the fetch was
            // cleared, the progress dialog is taken down again with an error toast.
            if (handler != null) {
                handler.post(new Audio623164TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the current modes each time the
     * menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF and any mode without its own entry check the repeat-off item.
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // grantResults[0] is PackageManager.PERMISSION_GRANTED only when the
                // permission was given. An empty array, as after an interrupted request, counts as
                // a refusal. Request codes 1, 2 and 3 become the RingtoneManager types for
                // ringtone, notification and alarm, the only values getRingtoneTypeName accepts.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Whatever the outcome, the pending action is cleared, so a refused permission leaves
        // nothing waiting.
        pendingPermissionRequest = -1;
        this.pendingPermissionItem = -1;
    }

    /**
     * Coming back from a stop, an expandable playlist is refreshed: if the manager's status says
     * EXPANDED the playlist is expanded again, and if it says SAVED the saved file is loaded with
     * the same one-day age limit as onCreate.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Audio623164_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is being kept across a configuration change; onPause clears it
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The pending item is only written when a lookup is
     * pending, and the scroll offset only while the info dialog is showing and its scroll view
     * exists.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadShoutcastUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                // The offset is also kept in the field so a dialog prepared later in this instance
                // scrolls back to it.
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the four local receivers, each only if not already bound
     * or registered, so repeated starts add no duplicates. onStop undoes all of it.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is read again on every start so changes made elsewhere take
        // effect.
        playbackSource = PodcastPreferences.getPlayerType(this);
        // audioServiceBinding is set before bindService so a playTrack during the bind does not
        // bind again.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev609878.app582424.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound with auto-create, so binding alone starts it.
        if (!cacheServiceBound)
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        // The audio receiver takes state, now-playing text, position, track change and error
        // broadcasts from the audio service.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev609878.app582424.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev609878.app582424.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev609878.app582424.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev609878.app582424.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev609878.app582424.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev609878.app582424.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev609878.app582424.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev609878.app582424.Audio623164.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev609878.app582424.Audio623164.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev609878.app582424.Audio623164.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev609878.app582424.Audio623164.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev609878.app582424.Audio623164.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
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
        // Controls are refreshed at once; if the service is not connected yet they show the reset
        // state until onServiceConnected refreshes them again.
        updatePlayerControls();
    }

    /**
     * Saves an expandable playlist when the manager is not already saving or expanding, cancels
     * the cache scan, unbinds both services and unregisters all four receivers, setting each to
     * null so onStart registers it again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistIsExpandable && !Audio623164_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        // Both bind flags are reset so the next onStart binds again.
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (cacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        // Cached views are dropped so later updates look them up afresh.
        trackTitleView = null;
        seekBar = null;
        // The spinner is collapsed and any deferred start request dropped.
        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts that SetRingtoneService
     * sends after setAsRingtone starts it.
     */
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
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED install the delivered
     * playlist with the current modes and sync it with the service; NOT_LOADED starts an
     * expansion; ERROR with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.mivorio.dev609878.app582424.Audio623164.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean updateService = true;
            if (loaded) {
                // Decided before the activity's list is replaced, so the comparison is with the
                // old list. Example: a null service, or a service holding some other playlist,
                // means the new list is not pushed to it; a service with no list at all gets it.
                if (Audio623164.this.audioService == null
                        || Audio623164.this.audioService.getPlaylist() != null
                        && !Audio623164.this.audioService.getPlaylist().isSamePlaylist(Audio623164.this.playlist)) {
                    updateService = false;
                }
                // The modes are resolved before the switch so the new list takes them over rather
                // than whatever the loaded file held.
                Playlist.RepeatMode repeatMode = Audio623164.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio623164.this.getShuffleMode();
                Playlist loadedPlaylist = Audio623164_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio623164.this.playlist = loadedPlaylist;
                    Audio623164.this.playlist.repeatMode = repeatMode;
                    Audio623164.this.playlist.shuffleMode = shuffleMode;
                    // Sync runs before the adapter update so the list shows the service's current
                    // track and state.
                    Audio623164.this.syncServicePlaylist(Audio623164.this.playlist);
                    Audio623164.this.updatePlaylistAdapter();
                    Audio623164.this.updateModeIndicators();
                    // A loaded playlist is written back through the manager right away.
                    Audio623164.this.savePlaylist();
                    if (updateService) {
                        // Reached only when updateService is true, which also guarantees a
                        // non-null service here.
                        Audio623164.this.audioService.setPlaylist(Audio623164.this.playlist);
                        Audio623164.this.audioService.startPosition = 0;
                    }
                    Audio623164.isPlaybackLoggingEnabled();
                    Audio623164.this.updatePlayerControls();
                    Audio623164.isSeekBarLoggingEnabled();
                    if (Audio623164.this.audioService != null && Audio623164.this.isPlayingThisPlaylist()
                            && Audio623164.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio623164.this.startTimeBlink();
                    }
                    Audio623164.isCachingEnabled();
                }
                return;
            }
            if ("com.mivorio.dev609878.app582424.Audio623164.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file: the playlist is built afresh from the resource arrays.
                Audio623164.this.expandPlaylist();
                return;
            }
            // The same steps as LOADED, without saving again, since the expansion was requested
            // with SAVE_AFTER_EXPANDING set.
            if ("com.mivorio.dev609878.app582424.Audio623164.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio623164.this.audioService == null
                        || Audio623164.this.audioService.getPlaylist() != null
                        && !Audio623164.this.audioService.getPlaylist().isSamePlaylist(Audio623164.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio623164.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio623164.this.getShuffleMode();
                Playlist expandedPlaylist = Audio623164_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio623164.this.playlist = expandedPlaylist;
                    Audio623164.this.playlist.repeatMode = repeatMode;
                    Audio623164.this.playlist.shuffleMode = shuffleMode;
                    Audio623164.this.syncServicePlaylist(Audio623164.this.playlist);
                    Audio623164.this.updatePlaylistAdapter();
                    Audio623164.this.updateModeIndicators();
                    if (updateService) {
                        Audio623164.this.audioService.setPlaylist(Audio623164.this.playlist);
                        Audio623164.this.audioService.startPosition = 0;
                    }
                    Audio623164.isCachingEnabled();
                }
                // The spinner stops whether or not a playlist was delivered.
                Audio623164.this.stopRefreshProgress();
                return;
            }
            if (!"com.mivorio.dev609878.app582424.Audio623164.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev609878.app582424.Audio623164.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException if the STATUS extra is not a
                    // PlaylistStatus name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Audio623164.this.stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Each cache broadcast cancels the scan in progress and starts a new one, so only the latest
     * scan's result redraws the list.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Audio623164.isCachingEnabled();
            if (cacheStatusTask != null) {
                cacheStatusTask.cancel(true);
            }
            cacheStatusTask = new CacheStatusTask();
            // The activity is set before execute because doInBackground reads its playlist and
            // services.
            cacheStatusTask.activity = Audio623164.this;
            cacheStatusTask.execute();
        }
    }

    /**
     * Applies the audio service's broadcasts to the controls, but only while the service plays
     * this activity's playlist; everything else is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio623164.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev609878.app582424.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.STATE");
                intent.getIntExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of an AudioService.PlaybackState. A missing
                // extra makes valueOf throw NullPointerException, and an unknown name makes it
                // throw IllegalArgumentException.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the now-playing text and the pause button, stops the blink
                    // and puts the bar and label at 0.
                    case Preparing:
                        if (Audio623164.this.audioService != null) {
                            Audio623164.this.setStatusText(Audio623164.this.audioService.getNowPlayingText());
                        }
                        Audio623164.this.updatePlayPauseButtons(true);
                        Audio623164.this.stopTimeBlink();
                        if (Audio623164.this.seekBar != null) {
                            Audio623164.this.seekBar.setProgress(0);
                        }
                        Audio623164.this.setCurrentTime("0:00");
                        break;
                    // Stopped clears the bar and the status text unless it already reads no_track,
                    // and shows the play button.
                    case Stopped:
                        Audio623164.this.resetSeekBar();
                        Audio623164.this.updatePlayPauseButtons(false);
                        Audio623164.this.stopTimeBlink();
                        if (Audio623164.this.statusText != null
                                && !Audio623164.this.statusText.equals(Audio623164.this.getString(R.string.no_track))) {
                            Audio623164.this.setStatusText("");
                        }
                        break;
                    // Playing refreshes all controls, which also restarts the once-a-second seek
                    // bar chain.
                    case Playing:
                        {
                            Audio623164.isPlaybackLoggingEnabled();
                            Audio623164.this.updatePlayerControls();
                            Audio623164.this.updatePlayPauseButtons(true);
                            Audio623164.this.stopTimeBlink();
                            break;
                        }
                    // Paused shows the play button and starts the current-time blink.
                    case Paused:
                        Audio623164.this.updatePlayPauseButtons(false);
                        Audio623164.this.startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so their playing markers match.
                RecyclerView.Adapter adapter = Audio623164.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position updates move the bar and label directly; without a seek bar nothing
            // changes.
            if ("com.mivorio.dev609878.app582424.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio623164.this.seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev609878.app582424.extra.SEEK_POSITION", 0);
                    Audio623164.this.seekBar.setProgress(position);
                    Audio623164.this.setCurrentTime(Audio623164.formatPosition(position));
                    return;
                }
                Audio623164.isSeekBarLoggingEnabled();
                return;
            }
            if ("com.mivorio.dev609878.app582424.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                Audio623164.isNowPlayingLoggingEnabled();
                String nowPlaying = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track. A non-empty text is blanked when the
                // service is stopped and the status is something other than no_track.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Audio623164.this.audioService != null
                            && Audio623164.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio623164.this.statusText != null
                            && !Audio623164.this.statusText.equals(Audio623164.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio623164.this.getString(R.string.no_track);
                }
                Audio623164.this.setStatusText(nowPlaying);
                return;
            }
            // TRACK_CHANGED is received but changes nothing here; ERROR writes its message, when
            // present, to the status line.
            if (!"com.mivorio.dev609878.app582424.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev609878.app582424.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio623164.this.setStatusText(errorMessage);
                }
            }
        }
    }

    // Brings the cache state of every track in line with the files on disk and the player state.
    final class CacheStatusTask extends AsyncTask {
        /**
         * Set before execute; doInBackground reads the activity's playlist and services through
         * it.
         */
        Audio623164 activity;

        /**
         * Walks the playlist and brings each cache entry in line with the files on disk and with
         * the player. Marks and DOWNLOADED states are checked against existing files, queued items
         * start downloading when allowed, and the current track takes the player's state. It
         * returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Both policy answers are read once per scan, not once per track.
                boolean cacheEnabled = CachePolicy.isCacheEnabled();
                boolean downloadAllowed = CachePolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another list is playing, the current item is AudioItem.empty(), so
                    // isSameAs does not flag a track of this list as current.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    changed = false;
                    // isCancelled is checked before each track so a newer scan or onStop can end
                    // the loop early.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem track = currentPlaylist.getItem(index);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A marked entry loses its mark when caching is off or its file is
                                // gone; an unmarked DOWNLOADED entry gains the mark if its file
                                // exists, or goes back to NONE if it does not.
                                if (cacheItem.marked) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setMarked(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setMarked(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start only when the policy allows and the item
                                // is downloadable and not a live stream.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.cacheService.download(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    // PLAYING or STREAMING on a track that is not the current one
                                    // of the playing list is turned into STOPPED.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track takes STREAMING or PLAYING from the player, PAUSED
                            // when paused, and is skipped when the player is neither.
                            if (playingThisPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the mark and DOWNLOADED checks run; player
                    // states are left as they are.
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem track = currentPlaylist.getItem(index);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.marked) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setMarked(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setMarked(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // Boxed to Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        /**
         * The list is redrawn only when the scan finished without being cancelled and changed
         * something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
