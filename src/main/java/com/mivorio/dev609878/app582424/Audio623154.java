/*
 * Shows one audio playlist in a RecyclerView with a play/pause/previous/next bar, a seek bar,
 * shuffle and repeat indicators and a per-row context menu for setting a track as a ringtone,
 * notification or alarm sound, sharing it, showing its track info and managing its cached
 * download. Playback lives in AudioService and downloads in AudioCacheService. Both are bound in
 * onStart and unbound in onStop, commands go to them as startService intents, and their state
 * comes back through local broadcast receivers registered in onStart. The playlist is built from
 * resource arrays right away, or, when those arrays are expandable, is loaded, expanded and saved
 * by Audio623154_PlaylistManager, whose broadcasts replace the `playlist` field and pass it to the
 * audio service. Track info is fetched by a background task started when the progress dialog is
 * prepared, and its text is kept in fields that survive recreation through the instance state
 * bundle.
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for every control in the music bar and as the adapter callback for
 * row taps and row context menus, so all user input reaches the methods of this one class.
 */
public class Audio623154 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.PlaylistAdapterCallback, PlaylistAdapter.ContextMenuListener {

    /**
     * Ids for the legacy managed dialogs passed to showDialog and removeDialog and switched on in
     * onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it and, if the
     * grant is now present, resumes the sound request held in pendingRequestCode and
     * pendingItemIndex.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    // Request codes for the storage permission, one per sound type
    private static final int REQUEST_SET_RINGTONE = 1;
    /**
     * These codes go to ActivityCompat.requestPermissions as they are and come back in
     * onRequestPermissionsResult, where each code picks the RingtoneManager type to pass to
     * setAsSound.
     */
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;

    /**
     * In the context menu the group id picks the action, while the item id holds the playlist row
     * index; onContextItemSelected reads both back from the selected MenuItem.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_GROUP_QUEUE = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_TRACK_LISTEN = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_RESET_POSITION = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE = 19;

    /**
     * Keys in the player preferences file. The stored value is the enum's name(), and
     * readSaved*Mode turns it back into a constant with valueOf.
     */
    private static final String SHUFFLE_MODE_SETTING = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_SETTING = "REPEAT_MODE";

    /**
     * Keys for the instance state bundle written in onSaveInstanceState and read in onCreate,
     * covering the track info dialog, the refresh action and the status text.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_KEY = "TrackInfoScrollY";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    private static final String REFRESH_ACTION_NEEDED_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String AUTOPLAY_TRACK_KEY = "AutoPlayTrack";

    /**
     * Extras read by the audio service: the track index to start at and the player type, which
     * every intent built here sets to 0.
     */
    private static final String TRACK_INDEX_EXTRA = "com.mivorio.dev609878.app582424.extra.TRACK_INDEX";
    private static final String PLAYER_TYPE_EXTRA = "com.mivorio.dev609878.app582424.extra.PLAYER_TYPE";

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Passed to MenuActionHandler.getTitle to build share text when no better text is found; it
     * holds -1 unless assigned.
     */
    int currentIndex = -1;
    private Playlist playlist;
    /**
     * Both colours start as translucent white and are replaced by applyThemeColors, which onCreate
     * calls with white so the toolbar theme decides them.
     */
    private int activeColor = 0xdfffffff /* white */;
    private int inactiveColor = 0xdfffffff /* white */;
    private int musicControlsColor;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private CacheSyncTask cacheSyncTask;
    private Toast toast = null;
    /**
     * serviceBound is set in onServiceConnected; serviceBinding is set before each bindService so
     * onStart does not start a second bind while one is pending. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareActionItem = true;
    /**
     * Created while the activity is constructed, so its runnables run on the main thread;
     * showTrackInfo posts through it so dialog work reaches the UI thread from task callbacks.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Row index taken from the launching intent on a fresh start, or -1 for none. Whichever of
     * refreshPlaylistAdapter or onServiceConnected first has both a playlist and a service
     * consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When the cache service connects, its instance is taken from the binder's reference, then the
     * shared cache file is switched to and this activity's own cache file is merged into it, in
     * that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio623154_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // pendingLoader is cleared here so nothing keeps acting on a disconnected cache
            // service.
            pendingLoader = null;
        }
    };
    private boolean cacheBound;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private View trackInfoView;
    private BlinkTimer titleBlinker;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Declared volatile so a value written on any thread is seen when isNewBadHtml reads it on the
     * main thread; it is saved in and restored from the instance state bundle.
     */
    volatile String lastBadHtml;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * playlistExpandable says whether the track arrays need Audio623154_PlaylistManager; it
     * decides whether onStop saves and whether onRestart reloads or expands.
     */
    private boolean playlistExpandable;
    private boolean playlistRefreshPending;
    private boolean retainingInstance;
    private MenuItem refreshMenuItem;
    /**
     * startProgressWhenReady records that the refresh animation was asked for before the options
     * menu existed, so onCreateOptionsMenu can start it once the menu item is there.
     */
    private boolean startProgressWhenReady;
    private boolean refreshActionNeeded;
    boolean showingTrackInfo;
    /**
     * Cleared when the cache service disconnects.
     */
    private PendingTask pendingLoader;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The sound request waiting on a permission dialog or the write-settings screen; -1 in both
     * means no request is pending, and every exit path resets them to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private static boolean sFirstLaunch = true;
    /**
     * Static, so every instance of this activity shares one gate; shouldShowAds asks it whether
     * ads may show.
     */
    private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();

    /**
     * If the refresh menu item exists its action view is expanded now; otherwise
     * startProgressWhenReady stays true so onCreateOptionsMenu starts the animation once the item
     * is created.
     */
    private void startRefreshAnimation() {
        boolean pendingAction = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pendingAction = false;
        }
        startProgressWhenReady = pendingAction;
    }

    /**
     * Collapses the refresh action view if the menu exists and always clears
     * startProgressWhenReady, so a later menu rebuild does not restart the animation.
     */
    private void stopRefreshAnimation() {
        final MenuItem refresh = refreshMenuItem;
        if (refresh != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refresh);
        }
        startProgressWhenReady = false;
    }

    /**
     * Re-finds the seek bar on each call, since onStop drops it. With a bound service playing this
     * playlist it copies duration, position, title and play state from the service and restarts
     * the once-a-second progress updates. Otherwise it disables the seek bar, resets both times to
     * 0:00, shows the no-track title, stops the pause blink and redraws the list.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when none has been shown yet, when
                    // the view reference was dropped (playTrack and onStop set it to null) or when
                    // it still reads no_track, so a newer broadcast title is not replaced.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        // Initialize title
                        String title = audioService.getNowPlayingText();
                        setTrackTitleText(title);
                    }

                    // The service reports -1 for an unknown position, which is shown as 0:00 with
                    // the bar at 0 rather than passed to the formatter.
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        String text = TimeFormatter.format(seekPosition);
                        setCurrentTimeText(text);
                    } else {
                        seekBar.setProgress(0);
                        String text = "0:00";
                        setCurrentTimeText(text);
                    }

                    int total = audioService.getDuration();
                    String text = (total != -1) ? TimeFormatter.format(total) : "0:00";
                    setTotalTimeText(text);

                    if (audioService.isPlaying()) {
                        // progressRunnable reposts itself each second while the service keeps
                        // playing, so one post here starts the periodic updates.
                        seekBar.postDelayed(progressRunnable, 1000 /*ms*/);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Progress uses the same units as the service duration set as max above. A user
                // drag seeks only while the service holds this playlist, but the current-time
                // label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                String text = TimeFormatter.format(progress);
                                setCurrentTimeText(text);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                // The pause button shows only when the service is playing and holds this playlist,
                // as checked inside updatePlayPauseButtons.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Reached when no service is bound or it holds another playlist: the bar is frozen
                // at zero and both play controls and texts show an idle state.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                String noTrack = getString(R.string.no_track);
                setTrackTitleText(noTrack);

                resetTitleBlink();

                // Refresh the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist object is handed over through Audio623154_PlaylistManager.setCurrentPlaylist,
     * not through the intent, so that call must come before startService; the SAVE intent carries
     * only the file name.
     */
    private void savePlaylist() {
        String filename = "Audio623154_playlist.json";

        Intent intent = new Intent("com.mivorio.dev609878.app582424.Audio623154.PlaylistManager.action.SAVE", null,
                this, Audio623154_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", filename);
        Audio623154_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * The blinker may have left the current-time view INVISIBLE, so after stopping it the view is
     * set VISIBLE again.
     */
    private void resetTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds "title (artist, album, year)" with only the non-empty parts, adds the URI for URL
     * items and wraps the result in the listening_to string. For title "Song", empty artist, album
     * "Live" and year "1999" it yields "Song (Live, 1999)". An item with no title uses its URI
     * alone, and a null item gives an empty inner text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            String metadata = item.title;
            if (metadata != null && metadata.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    metadata += " (";

                    if (hasArtist) {
                        metadata += artist;
                        if (hasAlbum) metadata += ", " + album;
                        if (hasYear) metadata += ", " + year;
                    } else if (hasAlbum) {
                        metadata += album;
                        if (hasYear) metadata += ", " + year;
                    } else if (hasYear) {
                        metadata += year;
                    }

                    metadata += ")";
                }

                nowPlayingText = metadata;
                if (item.isUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }

                    nowPlayingText += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Asks Audio623154_PlaylistManager to load the saved JSON playlist; maxAge in milliseconds
     * goes with the request, and the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long maxAge) {
        String filename = "Audio623154_playlist.json";

        Intent intent = new Intent("com.mivorio.dev609878.app582424.Audio623154.PlaylistManager.action.LOAD", null,
                this, Audio623154_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Clears the pending fetch at once, then on the handler's thread removes the progress dialog,
     * fills the trackInfo* fields that onPrepareDialog reads, marks the dialog as showing and
     * shows it.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo track) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);

                    String trackInfo = "";
                    String metadataInfo = "";
                    // track is compared by reference with ShoutcastInfo.empty(); null or that
                    // instance means only the item title is shown, with no station section.
                    if (null != track && track != ShoutcastInfo.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        String onoffline;

                        // Example: title "Radio One" and song "Tune" give "Radio One", a blank
                        // line, then "Tune", built with the platform line separator.
                        trackInfo = item.title;
                        if (track.getSongTitle().length() > 0) {
                            trackInfo += lineSep + lineSep + track.getSongTitle();
                        }

                        // Any non-zero status counts as online; the listener counts and bitrate
                        // follow on separate lines.
                        onoffline = (track.status != 0) ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        metadataInfo = onoffline + lineSep + getString(R.string.metadata_current_listeners,
                                track.currentListeners, track.uniqueListeners) + lineSep +
                                getString(R.string.metadata_peak_listeners, track.peakListeners) + lineSep +
                                getString(R.string.metadata_max_listeners, track.maxListeners) + lineSep +
                                getString(R.string.metadata_bitrate, track.bitrate);
                    } else {
                        trackInfo = item.title;
                    }

                    trackInfoTitle = trackInfo;
                    trackInfoShoutcast = metadataInfo;
                    // This path has no tag data, so artist, album and year are blanked and
                    // onPrepareDialog hides their sections instead of showing values from an
                    // earlier track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Only the sequential and fallback cases reset the drawable; shuffle keeps the current one and
     * only re-tints it with the active colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    // Fall back to sequential mode
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist, then to the service's playlist, then updates the
     * indicator, stores the mode name in the player preferences and shows the message when
     * non-empty. A null or empty message, as the options menu passes, changes the mode silently.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled on its own only when hasSameOrder reports it
                // differs from the local list that was just shuffled; otherwise it is left as it
                // is.
                boolean playingPlaylist = (playlist != null && servicePlaylist.hasSameOrder(playlist));
                if (!playingPlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE_SETTING, mode.name());
                // commit writes synchronously, so getShuffleMode reads the new value right after
                // this returns.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK is the only mode with the repeat-one drawable; the others use the plain repeat
     * icon and differ by tint alone.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    final int themePrimaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(themePrimaryColor);
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    // Fall back to OFF mode
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service first, then the local playlist, then the indicator and the
     * preference, so all three agree before the toast shows.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_SETTING, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One Toast is created lazily and reused, so quick repeated taps replace its text instead of
     * queuing a new toast per tap.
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
     * The same click listener serves both buttons, so it tells them apart by the which argument; a
     * cancel by back press or outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener actionListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, actionListener)
                .setNegativeButton(android.R.string.cancel, actionListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Views are looked up lazily and cached. Playing with another playlist in the service counts
     * as not playing here, so the play button stays visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && isPlayingThisPlaylist()) {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only for a non-null URL that differs from lastBadHtml; a null URL gives false.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * A missing cache service or an empty name gives false without touching the file system;
     * otherwise the path comes from the cache service and is checked with File.exists.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // The service's playlist is replaced only when it is identical to the field or the same
        // playlist as the new one. Callers assign the new list to `playlist` before calling, so
        // the identity check compares the service list with the new one. For a
        // same-but-not-identical list the playing position is carried over, then the player state
        // is copied and the new list is handed to the service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // A different playlist is playing, so the service keeps it and neither
                        // setPlaylist nor the start position reset happens.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service index is kept only if it still points at the item the service
                    // reports as current; otherwise that item is searched for in the new list by
                    // equality and then by URI. Example: the current item sits at 4 in the old
                    // order and 7 in the new list, so index becomes 7.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new list's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Stores the request so the asynchronous paths can resume it. Without storage permission it
     * either explains the need with a confirm dialog or asks at once, and returns with the pending
     * fields set for onRequestPermissionsResult. With permission it sets the sound now and clears
     * them.
     */
    private void requestStorageThenSetSound(int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        String storagePermission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int hasPermission = ContextCompat.checkSelfPermission(this, storagePermission);
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, storagePermission)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener actionListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String permissions[] = new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                // The listener runs later, so it reads the stored
                                // pendingRequestCode rather than the method argument.
                                ActivityCompat.requestPermissions(Audio623154.this, permissions, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                showConfirmDialog(message, actionListener, cancelListener);
            } else {
                String[] permissions = new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
            return;
        }

        // Codes other than the three sound codes reach this switch without setting anything and
        // are then cleared.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_SET_NOTIFICATION:
                setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_SET_ALARM:
                setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * On API 23 and above writing a system sound setting needs a grant from the system settings
     * screen; the request is stored, and onActivityResult picks it up and moves on to the storage
     * permission step.
     */
    private void requestSettingsThenSetSound(int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener actionListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the write-settings screen open on this app's
                        // entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev609878.app582424"));
                        startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        showConfirmDialog(message, actionListener, cancelListener);
    }

    /**
     * The view is found once and cached; onStop does not drop this one, unlike the title view and
     * seek bar.
     */
    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    @Override
    protected final void applyColors(int actionBarColor, int toolbarColor) {
        if (actionBarColor != 0xffffffff) {
            musicControlsColor = actionBarColor;
            LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(musicControlsColor);
            }
        }

        applyThemeColors(toolbarColor);
    }

    /**
     * White means the toolbar theme decides: the active colour becomes that theme's text colour
     * and the inactive colour its secondary text colour. Play, pause, prev, next, the title and
     * both time texts get the active colour; the shuffle and repeat indicators start with the
     * inactive one until their update methods re-tint them.
     */
    private void applyThemeColors(int toolbarColor) {
        if (toolbarColor == 0xffffffff) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            activeColor = toolbarColor;
        }

        inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId),
                    activeColor);
        }

        // Update various bits that use playback controls color
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(activeColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(activeColor);
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(activeColor);
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid row with an item,
     * not a live stream, and for ringtones a telephony radio. Each failure shows a long toast and
     * stops. On success SetRingtoneService receives the item, the playlist folder and the type,
     * and reports back by local broadcast.
     */
    private void setAsSound(final int itemIndex, final int type) {
        final boolean externalStorageMounted = isExternalStorageMounted();
        if (!externalStorageMounted) {
            // getSoundTypeName throws for any type besides the three RingtoneManager constants, so
            // type must be one of those.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(itemIndex)) {
                item = playlist.getItem(itemIndex);
            }

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Cannot use live stream as ringtone
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG)
                            .show();
                } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG)
                            .show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
        }
    }

    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * Sets the local current index, takes the item from the adapter and, with a service present,
     * hands over the whole playlist and starts playback at index. Without a bound service nothing
     * plays and only the local index moves.
     */
    private void playTrack(int index) {
        final Playlist p = playlist;
        if (p != null) {
            p.setCurrentIndex(index);
        }

        // Get a pointer to the adapter
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(TRACK_INDEX_EXTRA, index);
                startService(intent);
                // A null title view makes the next refreshPlaybackUi reload the title from the
                // service and makes setTrackTitleText look the view up again.
                trackTitleView = null;

                if (!serviceBound) {
                    serviceBinding = true;
                    // The play intent also serves as the bind intent; serviceBinding stops onStart
                    // from binding a second time while this bind is pending.
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * statusText is recorded even when the view is missing, since it is saved in the instance
     * state and compared with the no_track string elsewhere.
     */
    private void setTrackTitleText(String s) {
        statusText = s;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * The track info, ringtone, notification, alarm and share actions are added, and the download
     * actions for a downloadable track, with the row index as the item id. The ringtone action needs a telephony radio, and a null item still
     * gets the sound actions under a generic header.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Nothing is added for an invalid index, so the menu stays empty and no item can carry a
        // bad row index back.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneOption && hasTelephony()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(CONTEXT_MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
            if (item != null && item.isDownloadable()) {
                menu.add(CONTEXT_MENU_GROUP_DOWNLOAD, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(CONTEXT_MENU_GROUP_QUEUE, index, 0, R.string.audio_context_menu_download);
                menu.add(CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
                menu.add(CONTEXT_MENU_GROUP_DELETE, index, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    @Override
    public final String[] getActivityClasses() { return getResources().getStringArray(R.array.activity_000_classes); }

    /**
     * Negative indices, such as a row no longer bound to a position, are ignored.
     */
    @Override
    public final void onTrackSelected(int index) {
        if (index < 0) return;
        playTrack(index);

        getEventName();
        getString(R.string.Audio623154_activity_title);
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        String typeName = "Audio";
        return typeName.toLowerCase() + "_event";
    }

    /**
     * Puts a playlist holding only id, modes and owner into the manager's static slot, then sends
     * EXPAND with the ids of the four track resource arrays, the JSON file name and a save-after
     * flag. The result arrives as PLAYLIST_EXPANDED or an ERROR broadcast, either of which stops
     * the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev609878.app582424.Audio623154.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio623154_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // The same id string is used when onCreate builds the playlist directly.
        builder.id = "Audio623154/playlist_582424_609878_623154";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio623154_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio623154_track_files);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio623154_track_titles);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio623154_track_descriptions);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio623154_track_types);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", "Audio623154_playlist.json");
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or swaps the playlist into the existing one, then scrolls
     * back to the saved row. With both a playlist and a service it starts any requested track: it
     * plays when the service is stopped, or when it is paused and isSamePlaylist reports false.
     * Example: autoPlayTrack 2 with a stopped service plays row 2 and resets it to -1.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio623154));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean changedPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !changedPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (playlistRefreshPending) {
                boolean changedPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !changedPlaylist)) {
                    playTrack(0);
                }
            }

            // Cleared only when both a playlist and a service were present, so with no service yet
            // onServiceConnected still sees the pending refresh.
            playlistRefreshPending = false;
        }
    }

    /**
     * A private preferences file shared by name, separate from the activity's own getPreferences
     * file used for the list position.
     */
    private SharedPreferences getPlayerPreferences() {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev609878.app582424.AudioActivity",
                Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * The stored mode wins: readSavedRepeatMode falls back to OFF for a missing key, so the
     * playlist and service fallbacks are reached only if the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readSavedRepeatMode();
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
     * Same order of sources as getRepeatMode, with SEQUENTIAL as both the stored default and the
     * last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = readSavedShuffleMode();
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
     * valueOf throws IllegalArgumentException for a stored string that is not a RepeatMode
     * constant name.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences prefs = getPlayerPreferences();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            String savedMode = prefs.getString(REPEAT_MODE_SETTING, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(savedMode);
        }

        return mode;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences prefs = getPlayerPreferences();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            String savedMode = prefs.getString(SHUFFLE_MODE_SETTING, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }

        return mode;
    }

    /**
     * Reads the row saved by saveListState from the activity's private preferences, defaulting to
     * the top row 0.
     */
    private void restoreListScroll() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            final int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is, plus the playlist's player state and
     * current track, with one synchronous commit.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * True only when a service is bound, a playlist is loaded and the service's playlist is the
     * same playlist; most control and broadcast paths check this before acting.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23; below that, writing settings needs no runtime
     * grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A null TelephonyManager counts as having telephony; only a reported PHONE_TYPE_NONE hides
     * the ringtone option and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio623154_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adGate.isAllowed(this, "none");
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
     * Handles only the write-settings screen: when the grant is present and a request is pending
     * it continues to the storage step, otherwise it drops the request. Other codes just go to
     * super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestStorageThenSetSound(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends the whole playlist and its current index to the service; pause and stop send bare
     * intents. Prev and next go to the service only while it plays this playlist; otherwise they
     * move the local current index and redraw the list without playing anything.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                // Falls back to 0 only when there is no playlist; an existing playlist passes its
                // current index, which may be -1.
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra(TRACK_INDEX_EXTRA, trackIndex);
                intent.putExtra(PLAYER_TYPE_EXTRA, 0);
                startService(intent);

                getEventName();
                getString(R.string.Audio623154_activity_title);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // A two-state toggle: SEQUENTIAL becomes SHUFFLE and any other mode becomes
            // SEQUENTIAL, each with a toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own toast.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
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
        }
    }

    /**
     * An item id of -1 carries no row, so it goes to super. The default label is first in the
     * switch, but Java matches cases by value, so only unknown groups reach it. Handled groups
     * return true whether or not their action ran.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) return super.onContextItemSelected(item);

        boolean consumed = true;
        switch(item.getGroupId()) {
            default:
                return super.onContextItemSelected(item);
            case CONTEXT_MENU_GROUP_RINGTONE:
                // Sound actions first get the write-settings grant when needed, then go through
                // the storage permission step; the row index is carried through the pending
                // fields.
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        requestStorageThenSetSound(REQUEST_SET_RINGTONE, index);
                    } else {
                        requestSettingsThenSetSound(REQUEST_SET_RINGTONE, index);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_NOTIFICATION:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        requestStorageThenSetSound(REQUEST_SET_NOTIFICATION, index);
                    } else {
                        requestSettingsThenSetSound(REQUEST_SET_NOTIFICATION, index);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_ALARM:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        requestStorageThenSetSound(REQUEST_SET_ALARM, index);
                    } else {
                        requestSettingsThenSetSound(REQUEST_SET_ALARM, index);
                    }
                }
                break;
            // Shares the row's title text as plain text through ACTION_SEND, with toasts for a
            // missing playlist or item.
            case CONTEXT_MENU_GROUP_SHARE:
                if (showShareOption) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            String nowPlayingText = buildNowPlayingText(selectedItem);

                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to,
                                        MenuActionHandler.getTitle(this, currentIndex));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Only records the item and shows the progress dialog; the fetch itself starts in
            // onPrepareDialog, which reads pendingItem.
            case CONTEXT_MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        pendingItem = track;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            // The play intent carries the row, the playlist id, the manager action prefix, the
            // title and a PendingIntent that reloads the saved playlist, so playback can start
            // after the download even if this activity is gone. Each PendingIntent gets a fresh
            // IdGenerator request code so it is not merged with an earlier one built from a
            // matching intent.
            case CONTEXT_MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        PendingIntent playPendingIntent = null;

                        Playlist autoPlaylist = this.playlist;
                        String uri = selectedItem.uri;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev609878.app582424.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra(TRACK_INDEX_EXTRA, index);
                        playIntent.putExtra(PLAYER_TYPE_EXTRA, 0);
                        if (autoPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_ID",
                                    autoPlaylist.id);
                        }
                        String prefix = Audio623154_PlaylistManager.getActionPrefix();
                        playIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev609878.app582424.extra.TITLE", title);
                        }
                        String playlistFileName = "Audio623154_playlist.json";
                        Intent loadIntent = Audio623154_PlaylistManager.createLoadIntent(this, playlistFileName);
                        PendingIntent loader = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_LOAD_INTENT", loader);
                        playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (playPendingIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent starts it with autoplay on and the play PendingIntent
                            // attached.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(uri, false, true, playPendingIntent);
                            } else {
                                boolean autoPlay = true;

                                Intent cacheIntent = new Intent("com.mivorio.dev609878.app582424.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", uri);
                                cacheIntent.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY", autoPlay);
                                cacheIntent.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getString(R.string.Audio623154_activity_title);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;
            // Queues a download without autoplay, through the bound cache service or, when
            // unbound, a DOWNLOAD intent with AUTOPLAY false.
            case CONTEXT_MENU_GROUP_QUEUE:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            String uri = selectedItem.uri;
                            boolean autoPlay = false;

                            Intent cacheIntent = new Intent("com.mivorio.dev609878.app582424.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", uri);
                            cacheIntent.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY", autoPlay);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.download(selectedItem.uri);
                        }
                    }
                }
                break;
            // Needs the bound cache service; when it is not bound the choice does nothing.
            case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_PLAY:
            case CONTEXT_MENU_GROUP_TRACK_LISTEN:
                playTrack(index);

                getEventName();
                getString(R.string.Audio623154_activity_title);
                break;
            // Pause and stop act only when the service holds this playlist and the chosen row is
            // its current track; the start position and auto-resume are reset first.
            case CONTEXT_MENU_GROUP_PAUSE:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case CONTEXT_MENU_GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            // On the playing row the service seeks to 0 and the cached progress is zeroed; on any
            // other row only the cached progress is zeroed, which needs the cache service. The
            // list redraws only when something was reset.
            case CONTEXT_MENU_GROUP_RESET_POSITION:
                if (audioService != null && playlist != null) {
                    boolean stopped = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        stopped = true;
                    } else if (audioCacheService != null) {
                        // Not playing this playlist
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        stopped = true;
                    }

                    if (stopped) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file for the row's URI through the bound cache service, or
            // through a DELETE intent when it is not bound.
            case CONTEXT_MENU_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev609878.app582424.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", selectedItem.uri);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                        }
                    }
                }
                break;
        }

        return consumed;
    }

    /**
     * Inflates the controls, wires every button to onClick, sets up the list, restores saved
     * state, takes the autoplay row from the launching intent on a fresh start, then either asks
     * the manager to load the playlist or builds it directly. Services and receivers are not
     * touched here; onStart binds and registers them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio623154_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of giving it
            // a new one.
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // No null check, so audio_main must contain the recycler view; setHasFixedSize tells
        // RecyclerView that item changes never resize the list view itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore saved instance state
        boolean firstLaunchOrPlaylist = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            // True when the track info dialog was showing or a fetch was pending at save time; it
            // makes the load below ask for a max age of 0.
            firstLaunchOrPlaylist = showingTrackInfo || pendingItem != null;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            refreshActionNeeded = savedInstanceState.getBoolean(REFRESH_ACTION_NEEDED_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        }

        final Intent launchingIntent = getIntent();
        // Extras are read only on a fresh start, so a rotated or recreated activity does not
        // autoplay the same row again.
        if (launchingIntent != null && savedInstanceState == null) {
            autoPlayTrack = launchingIntent.getIntExtra(AUTOPLAY_TRACK_KEY, /* default = */-1);
            launchingIntent.getBooleanExtra("fromNotification", /* default = */false);
        }

        // Get list content
        playlistRefreshPending = false;
        // When the manager is idle, an expandable playlist is loaded asynchronously and a plain
        // one is built from the resource arrays here and shown at once.
        if (!Audio623154_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio623154_track_types,
                    R.array.Audio623154_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day.
                long maxAge = (showingTrackInfo || firstLaunchOrPlaylist) ? 0 : 86400000L; // ms
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio623154/playlist_582424_609878_623154";
                builder = builder.addTracks(this, R.array.Audio623154_track_files,
                        R.array.Audio623154_track_titles,
                        R.array.Audio623154_track_descriptions,
                        R.array.Audio623154_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                refreshPlaylistAdapter();
            }
        } else {// Operation is already in progress
            // A load or expansion is already running, so only the flags are recomputed on a fresh
            // start; its result broadcast reaches the receiver registered in onStart.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio623154_track_types,
                        R.array.Audio623154_track_files);
                refreshActionNeeded = playlistExpandable;
            }

            if (Audio623154_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // White makes applyThemeColors take both control colours from the toolbar theme.
        applyThemeColors(0xffffffff);
    }

    /**
     * Managed dialogs are created once per id and reused; onPrepareDialog runs before every show,
     * and removeDialog drops the instance so the next showDialog calls this again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Both dismissing with OK and cancelling clear showingTrackInfo,
                                // so the dialog is not reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_PROGRESS:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running fetch task and drops the pending item, so a
                        // late result does not open the track info dialog.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is shown as a toolbar action with its own icon, or removed when the
        // action item is turned off.
        if (showShareActionItem) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when the playlist needs refreshing, and an animation
        // requested before the menu existed is started now.
        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Returns the result of the parent's createOptionsMenu with the inflater and the filled
        // menu.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // The fetch task is cancelled and its item dropped so nothing refers to this activity's
        // dialogs after it is destroyed.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        // Only the reference is dropped here; unbinding happens in onStop.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Both mode groups use switch fall-through: an earlier case sets its mode and falls into the
     * later ones, whose null checks keep the value already set. Example: repeat_mode_single skips
     * the OFF line, sets ONE_TRACK and passes the ALL_TRACKS check untouched.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.refresh:
                saveListState();
                expandPlaylist();

                getEventName();
                getString(R.string.Audio623154_activity_title);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            case R.id.shuffle_mode_on:
                if (shuffleMode == null) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                }

                // Passes a null message, so choosing from the menu changes the mode without a
                // toast.
                setShuffleMode(shuffleMode, null);
                consumed = super.onOptionsItemSelected(item);
                break;
            case R.id.repeat_mode_off:
                repeatMode = Playlist.RepeatMode.OFF;
            case R.id.repeat_mode_single:
                if (repeatMode == null) repeatMode = Playlist.RepeatMode.ONE_TRACK;
            case R.id.repeat_mode_all:
                if (repeatMode == null) repeatMode = Playlist.RepeatMode.ALL_TRACKS;

                // Without a playlist the repeat mode is neither stored nor sent to the service,
                // and the item goes to super.
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                } else {
                    consumed = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Uses the service's now playing text when a track is prepared and appends the URI for
            // URL tracks; otherwise builds text from the local current item; an empty result falls
            // back to the title from MenuActionHandler.
            case R.id.share:
                String nowPlayingText = "";

                if (audioService != null && audioService.isPrepared()) {
                    String metadata = audioService.getNowPlayingText();
                    if (metadata != null && metadata.length() > 0) {
                        if (!metadata.equals(getString(R.string.no_track))) {
                            nowPlayingText = getString(R.string.listening_to, metadata);
                        }
                    }

                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            MenuActionHandler.getTitle(this, currentIndex));
                }

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }

        return consumed;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position and current track are saved each time the activity leaves the
        // foreground, so restoreListScroll has a fresh row after any restart.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Each section's heading, divider and text are shown or hidden together, depending on
            // whether its field is non-empty; the title alone falls back to a fixed string.
            if (showingTrackInfo && trackInfoView != null) {
                String message = "";
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        message = trackInfoTitle;
                    } else {
                        message = getString(R.string.track_has_no_title);
                    }

                    textView.setText(message);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View headingLine = trackInfoView.findViewById(R.id.artist_line);
                TextView sectionText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (headingLine != null) headingLine.setVisibility(View.VISIBLE);
                    if (sectionText != null) {
                        sectionText.setText(trackInfoArtist);
                        sectionText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (headingLine != null) headingLine.setVisibility(View.GONE);
                    if (sectionText != null) sectionText.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                headingLine = trackInfoView.findViewById(R.id.album_line);
                sectionText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (headingLine != null) headingLine.setVisibility(View.VISIBLE);
                    if (sectionText != null) {
                        sectionText.setText(trackInfoAlbum);
                        sectionText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (headingLine != null) headingLine.setVisibility(View.GONE);
                    if (sectionText != null) sectionText.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                headingLine = trackInfoView.findViewById(R.id.year_line);
                sectionText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (headingLine != null) headingLine.setVisibility(View.VISIBLE);
                    if (sectionText != null) {
                        sectionText.setText(trackInfoYear);
                        sectionText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (headingLine != null) headingLine.setVisibility(View.GONE);
                    if (sectionText != null) sectionText.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                headingLine = trackInfoView.findViewById(R.id.shoutcast_line);
                sectionText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (headingLine != null) headingLine.setVisibility(View.VISIBLE);
                    if (sectionText != null) {
                        sectionText.setText(trackInfoShoutcast);
                        sectionText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (headingLine != null) headingLine.setVisibility(View.GONE);
                    if (sectionText != null) sectionText.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                headingLine = trackInfoView.findViewById(R.id.description_line);
                sectionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (headingLine != null) headingLine.setVisibility(View.VISIBLE);
                    if (sectionText != null) {
                        sectionText.setText(trackInfoDescription);
                        sectionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog has laid out the text,
                            // restoring the offset saved before recreation or 0 for a new dialog.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (headingLine != null) headingLine.setVisibility(View.GONE);
                    if (sectionText != null) sectionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // Picks the fetch by item kind: live streams get ShoutcastInfoTask unless isNewBadHtml
            // rules the URL out, assets get AssetInfoTask on an opened file descriptor, and
            // anything else gets StreamInfoTask on the URI. The task is stored in pendingTask so
            // the progress dialog's cancel can stop it.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;

                        final ShoutcastInfoTask.LoadListener callback = new Audio623154ShoutcastLoadListener(this, item);
                        final ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        // For a URL already recorded in lastBadHtml no request is made, and the
                        // dialog opens with only the item's title.
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                    return;
                }

                pendingItem = item;
                // The tags arrive in onTrackInfo, which shows them in the track info dialog.
                final TrackInfoListener tagCallback = new Audio623154TrackInfoListener(this, item);

                boolean isAsset = item.isAsset();
                if (isAsset) {
                    final AssetInfoTask assetTask = new AssetInfoTask(tagCallback);
                    pendingTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // Example: folder "sounds" and uri "a.mp3" give "sounds/a.mp3"; a null or
                        // empty folder leaves the uri as the asset path.
                        String path = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;

                        // openFd throws IOException for a missing asset or one stored compressed
                        // in the package; the catch below then shows the dialog with the title
                        // alone.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                    }
                    return;
                }

                final StreamInfoTask urlTask = new StreamInfoTask(tagCallback);
                pendingTask = urlTask;
                urlTask.execute(new String[]{item.uri});
            } else {
                // There is nothing to fetch, so the progress dialog is removed by a posted call
                // that runs after the current showDialog has finished, and the "unable to get
                // track info" toast is shown.
                if (handler != null) {
                    handler.post(new Audio623154TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entry that matches the current stored shuffle and repeat modes each time
     * the menu is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu m = item.getSubMenu();
            if (m != null) {
                int modeId;

                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    modeId = R.id.shuffle_mode_off;
                } else {
                    modeId = R.id.shuffle_mode_on;
                }

                item = m.findItem(modeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu m = item.getSubMenu();
            if (m != null) {
                // OFF is the preset and also covers any other value, so only ONE_TRACK and
                // ALL_TRACKS change the checked entry.
                int modeId = R.id.repeat_mode_off;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                item = m.findItem(modeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only the first result is checked, since each request asks for a single permission; a denied
     * grant or an empty array sets nothing. The pending request is cleared after any result,
     * including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_SET_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_SET_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed on return: an EXPANDED status expands again from the
     * resources and a SAVED status reloads the file if it is no older than one day (86400000 ms).
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio623154_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L /* Max age in milliseconds */);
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
        // Marks that the activity is being kept across a configuration change; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info text, the pending fetch item and the refresh flags so onCreate can
     * restore the dialogs and menu. The scroll offset is read from the live dialog view only while
     * it is showing; otherwise the last stored offset is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (pendingItem != null) {
            bundle.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }

        bundle.putString(LAST_BAD_7_HTML_KEY, lastBadHtml);
        bundle.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt(TRACK_INFO_SCROLL_KEY, trackInfoScrollY);
            }
        }

        bundle.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        bundle.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        bundle.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        bundle.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        bundle.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        bundle.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        bundle.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
        bundle.putBoolean(REFRESH_ACTION_NEEDED_KEY, refreshActionNeeded);
        bundle.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        bundle.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds the audio service with a START intent and the cache service, registers the four local
     * receivers, each only if not already registered, and redraws the playback bar from whatever
     * service state is already known.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Skipped while a bind from playTrack or an earlier onStart is still pending, so one
        // connection is not bound twice.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.mivorio.dev609878.app582424.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra(PLAYER_TYPE_EXTRA, 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // The null checks pair with onStop, which unregisters each receiver and nulls its field,
        // so a start after a stop registers fresh ones.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev609878.app582424.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev609878.app582424.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev609878.app582424.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev609878.app582424.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev609878.app582424.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev609878.app582424.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev609878.app582424.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev609878.app582424.Audio623154.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev609878.app582424.Audio623154.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev609878.app582424.Audio623154.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev609878.app582424.Audio623154.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev609878.app582424.Audio623154.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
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

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters every receiver and drops view references that
     * onStart or later lookups find again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save playlist state
        if (playlistExpandable && !Audio623154_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);

            serviceBound = false;
            serviceBinding = false;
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

        // Dropped so refreshPlaybackUi and setTrackTitleText look the views up again after the
        // next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Runs off the main thread to bring cache records in line with the files on disk and with the
     * service's playback state, and returns a Boolean that tells onPostExecute whether to redraw
     * the list. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio623154 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean cacheChanged = false;

            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                boolean useCachedFiles = CachePolicy.isCacheEnabled();
                boolean resumeDownloads = CachePolicy.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean playingThisPlaylist =
                            (playlist.isSamePlaylist(activity.audioService.getPlaylist()));

                    // When another playlist is playing, each row is compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentTrack = playingThisPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = playlist.size();
                    for (int j = 0; j < trackCount; j++) {
                        if (isCancelled()) break;

                        AudioItem playlistItem = playlist.getItem(j);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            boolean isCurrentTrack = playlistItem.isSameAs(currentTrack);
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem item = activity.audioCacheService.getItem(uri);
                                // A marked record stays marked only while caching is enabled and
                                // its file exists; otherwise the mark is removed.
                                if (item.marked) {
                                    boolean fileExists = useCachedFiles
                                            && activity.isCachedFileAvailable(item.fileName);

                                    if (!fileExists) {
                                        activity.audioCacheService.setMarked(uri, false);
                                        cacheChanged = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = useCachedFiles
                                            && activity.isCachedFileAvailable(item.fileName);

                                    if (fileExists) {
                                        activity.audioCacheService.setMarked(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    cacheChanged = true;
                                }

                                CacheItem.CacheState state = item.state;
                                // QUEUED records restart their download only when downloads are
                                // allowed and the row is a downloadable non-live track.
                                if (resumeDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() &&
                                            !playlistItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(playlistItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playingThisPlaylist || !isCurrentTrack) {
                                        // Playback must have ended while the activity
                                        // was not in the foreground
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }

                            // The playing row's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (playingThisPlaylist && isCurrentTrack) {
                                boolean playing = activity.audioService.isPlaying();
                                if (playing) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    cacheChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service only the file checks run; playback states are left as
                    // they are.
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) break;

                        AudioItem playlistItem = playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;

                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem item = activity.audioCacheService.getItem(uri);
                                if (item.marked) {
                                    boolean fileExists = useCachedFiles
                                            && activity.isCachedFileAvailable(item.fileName);

                                    if (!fileExists) {
                                        activity.audioCacheService.setMarked(uri, false);
                                        cacheChanged = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = useCachedFiles
                                            && activity.isCachedFileAvailable(item.fileName);

                                    if (fileExists) {
                                        activity.audioCacheService.setMarked(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                // Cache service is not yet bound
            }

            return cacheChanged;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread; a cancelled task does not touch the list, since a newer sync
         * may already be running.
         */
        @Override
        protected void onPostExecute(Object obj) {
            Boolean cacheChanged = (Boolean) obj;
            if (!isCancelled() && cacheChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * On connect it takes the service instance, redraws the bar, starts the pause blink if needed,
     * then settles which playlist object both sides use and starts any pending autoplay. The
     * indicators are updated last from the stored modes.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            // Refresh UI in case receiver missed an event
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one receives this activity's playlist.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Send playlist to service
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(servicePlaylist);
                    // When both hold the same playlist the activity adopts the service's instance
                    // and gives it to the adapter, so index and state changes made by the service
                    // show in the list.
                    if (playingThisPlaylist) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Runs only when the service was not bound yet while the playlist was ready;
                // refreshPlaylistAdapter handles the case where the playlist arrives after the
                // service.
                if (autoPlayTrack >= 0) {
                    final int index = autoPlayTrack;
                    playTrack(index);

                    autoPlayTrack = -1;
                    playlistRefreshPending = false;
                } else if (playlistRefreshPending) {
                    playTrack(0);
                    playlistRefreshPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Copies the position to the bar and label, then reposts itself one second later while the
     * service still plays, so the updates stop on their own after a pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);

                        String text = TimeFormatter.format(seekPosition);
                        setCurrentTimeText(text);
                    } else {
                        seekBar.setProgress(seekPosition);

                        String text = "0:00";
                        setCurrentTimeText(text);
                    }

                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        seekBar.postDelayed(progressRunnable, 1000 /*ms*/);
                    }
                }
            }
        }
    };

    {
        // Blinks the current time while playback is paused
        titleBlinker = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                // Each tick flips the current-time view between VISIBLE and INVISIBLE. The toggle
                // starts false, so the first tick hides the time and the second shows it.
                if (currentTimeView != null) {
                    int visibility = titleVisibleToggle ? View.VISIBLE : View.INVISIBLE;
                    currentTimeView.setVisibility(visibility);
                    titleVisibleToggle = !titleVisibleToggle;
                }
            }
        });
    }

    /**
     * Field initializers and instance blocks run in textual order, so this false is assigned after
     * the blinker above is created and before any tick can read it.
     */
    private boolean titleVisibleToggle = false;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev609878.app582424.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev609878.app582424.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the manager's outcomes: a loaded or expanded playlist replaces the field and goes to
     * the service, a missing saved file leads to an expansion, and an expansion error stops the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev609878.app582424.Audio623154.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist, before the field is replaced: the service is
                // switched only if it has no playlist or already holds this one.
                boolean changePlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        changePlaylist = true;
                    }
                }

                // Restore repeat and shuffle state
                final Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio623154_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is saved back through the manager right away.
                    savePlaylist();

                    // changePlaylist can be true only when audioService was non-null above, so
                    // this call has a service.
                    if (changePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev609878.app582424.Audio623154.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev609878.app582424.Audio623154.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean changePlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        changePlaylist = true;
                    }
                }

                // Restore repeat and shuffle state
                final Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio623154_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (changePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs whether or not a playlist came back, so a finished expansion never leaves
                // the spinner running.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev609878.app582424.Audio623154.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev609878.app582424.Audio623154.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Any cache broadcast cancels the running sync and starts a new one, so only the latest pass
     * redraws the list.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio623154.this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Last text put in the title view; it is saved across recreation and compared with no_track to
     * decide whether the title may be replaced or cleared.
     */
    private String statusText;
    /**
     * Broadcasts are ignored unless the service holds this playlist, so another activity's
     * playback does not change this bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev609878.app582424.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.STATE");
                intent.getIntExtra(PLAYER_TYPE_EXTRA, 0);
                // valueOf throws for an unknown name, and a missing state extra makes it throw as
                // well.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // While preparing, the bar already shows pause, the time resets to 0:00 and
                    // the title comes from the service.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitleText(title);
                        }

                        updatePlayPauseButtons(true);
                        resetTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;
                    // The seek bar is looked up again because onStop may have dropped it; the
                    // title is blanked only when it shows something other than no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTitleBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    // refreshPlaybackUi also restarts the once-a-second progress updates for the
                    // new playback.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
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
                    int seekPosition = intent.getIntExtra("com.mivorio.dev609878.app582424.extra.SEEK_POSITION",
                            /* default = */0);
                    seekBar.setProgress(seekPosition);

                    String currentTime = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(currentTime);
                }
            } else if ("com.mivorio.dev609878.app582424.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String metadata = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a non-empty one received while stopped blanks the
                // title when it currently shows something other than no_track.
                if (metadata == null || metadata.length() == 0) {
                    metadata = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            metadata = "";
                        }
                    }
                }
                setTrackTitleText(metadata);
            } else if ("com.mivorio.dev609878.app582424.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev609878.app582424.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the track title; a missing message leaves
                // the title as it is.
                String message = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }
}
