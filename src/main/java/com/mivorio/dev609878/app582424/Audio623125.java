/*
 * An Android activity that shows one audio playlist in a RecyclerView, with play, pause, previous,
 * next, shuffle and repeat controls and a seek bar. onStart binds AudioService for playback and
 * AudioCacheService for downloads, and registers four local broadcast receivers; onStop unbinds
 * both services and unregisters the receivers. The playlist is built directly from resource
 * arrays, or, when it is expandable, Audio623125_PlaylistManager loads, expands or saves it
 * through a static shared playlist and replies by broadcast. Long-pressing a row offers track
 * info, setting ringtones, sharing and downloads, with the permission steps these need. Shuffle
 * and repeat modes persist in SharedPreferences, and PlaylistCacheTask matches cache entries
 * against the playlist after each cache broadcast.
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
import android.content.res.Resources;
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
import android.widget.AdapterView;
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
 * Coordinates the list adapter, the two bound services and the playlist manager service.
 * currentPlaylist is the state they share, and the order of lifecycle calls decides when playback,
 * autoplay and list refreshes can run.
 */
public class Audio623125
        extends MivorioActivity
        implements PlaylistAdapter.PlaylistAdapterCallback,
                   PlaylistAdapter.ContextMenuListener,
                   View.OnClickListener {

    /**
     * Ringtone request waiting on a permission answer: the type (1 ringtone, 2 notification, 3
     * alarm) and the playlist index. Both are -1 when nothing is pending. They outlive the trip to
     * the system settings screen and the runtime permission prompt, and onActivityResult,
     * onRequestPermissionsResult or a declined dialog set them back to -1.
     */
    private int pendingPermType = -1;
    private int pendingItemIndex = -1;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created on first use by showToast and reused after that, with only its text changed for each
     * message.
     */
    private Toast toast = null;

    /**
     * Background colour from applyColors, painted onto the music controls layout.
     */
    private int themeColor;
    /**
     * Both start at a fixed ARGB default until applyTheme replaces them. accentColor tints play,
     * pause, prev, next and the time and title text. dimColor tints the shuffle and repeat
     * indicators in their inactive state.
     */
    private int accentColor = 0xDFFFFFFF;
    private int dimColor = 0xDFFFFFFF;

    /**
     * True when Playlist.isExpandable says the track resources must be expanded by the playlist
     * manager service. In that case the playlist is loaded, expanded and saved through that
     * service, and onRestart and onStop act on it. Saved across recreation in instance state.
     */
    private boolean playlistExpandable;
    /**
     * The playlist the list shows. It is null until onCreate builds it or a PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED broadcast delivers it. onServiceConnected swaps in the service's own
     * instance when both describe the same playlist, so the two then share one object.
     */
    private Playlist currentPlaylist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set back to null when the cache service disconnects.
     */
    private PendingTask activeLoader;
    /**
     * bindPending is set before bindService so onStart and playTrack don't bind a second time
     * while a connection is on its way. onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * These flags decide which context menu entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them. All start as true.
     */
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    /**
     * When true, onCreateOptionsMenu pins the share entry to the action bar with an icon; when
     * false it removes the entry.
     */
    private boolean showShareAction = true;
    /**
     * Records that the refresh spinner was asked for before the refresh menu item existed.
     * onCreateOptionsMenu then starts it. Saved in instance state so a recreated activity keeps
     * spinning.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * Asks for track 0 to be played once both the playlist and the service are ready. onCreate
     * sets it to false; refreshList and onServiceConnected clear it after they act on it.
     */
    private boolean pendingFirstTrack;
    /**
     * Set in cacheConnection.onServiceConnected. Every use checks for null, and the download
     * actions fall back to starting the service with an intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private AudioService audioService;
    /**
     * Views cached by lazy lookup. titleView is set to null after playTrack and in onStop so the
     * next setTrackTitle or updateControls finds it again and rewrites the title.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Text shown in track info dialog 2. An empty or null field hides its heading, line and text.
     * All are saved in instance state so a recreated dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the description ScrollView. It is read from the live view in
     * onSaveInstanceState and applied again in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Inflated in onCreateDialog(2) and read by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Compared against a stream URI by isNewHtml. It is restored from and saved under the
     * "LastBad7Html" key, and it is volatile because lookup callbacks may read it off the main
     * thread.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched while progress dialog 3 is shown. It is saved in instance
     * state so onPrepareDialog starts the lookup again after recreation. showTrackInfo, a cancel
     * or onDestroy clears it.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * At most one reconciliation task is kept. Each cache broadcast cancels the previous task and
     * starts a new one, and onStop cancels it.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * The running track info lookup. The progress dialog's cancel listener calls cancel(true) on
     * it, and so does onDestroy.
     */
    TrackInfoTask trackInfoTask;
    private boolean blinkVisible = false;
    /**
     * Created during construction on the main thread. Lookup callbacks use it to move dialog
     * changes onto the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Each tick flips the current time label between visible and invisible, so the elapsed time
     * blinks while playback is paused. The Paused state starts the timer and startBlink stops it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * All four receivers are created and registered in onStart, and unregistered and set to null
     * in onStop, so a null field means "not registered".
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Passed to MenuActionHandler.getTitle when building share text, as the fallback when no
     * listening text can be made.
     */
    int currentTrackIndex = -1;

    /**
     * True while track info dialog 2 should be open. The dialog's OK button and cancel set it to
     * false. Saved in instance state, and onCreate uses it to pass a max age of 0 when loading the
     * playlist.
     */
    boolean showingTrackInfo;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retaining;

    /**
     * Static, so every instance of this activity shares one gate.
     */
    private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();
    private static boolean firstRun = true;

    /**
     * The refresh menu item, or null before the menu is created or when the refresh entry was
     * removed. The spinner is shown by expanding this item's action view.
     */
    private MenuItem refreshItem;

    /**
     * True for any non-null string that differs from lastBadHtml. onPrepareDialog uses this to
     * decide whether to fetch metadata for a live stream or show the item without it.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    // True when the cache service knows the file and it exists on disk.
    private boolean isCachedFileAvailable(String fileName) {
        // getFilePath turns the cache service's file name into a path. A null or empty name
        // returns false before any disk access.
        return audioCacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * If the menu is not created yet, the request is kept in startProgressWhenReady, and
     * onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The flag is cleared even when there is no menu item, so a later onCreateOptionsMenu does not
     * start the spinner again.
     */
    private void stopRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the player strip from the service's state. If there is no service, or the service
     * is playing another playlist, everything is reset to 0:00 and the "no track" title. Otherwise
     * the seek bar range and position follow the service, and progressRunnable is scheduled while
     * it plays. The seek bar is looked up again on every call because onStop sets it to null.
     */
    private void updateControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlink();
                // The list is redrawn so its rows match the reset player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);

                // Duration and position are used only once the service reports prepared; before
                // that the bar stays at 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only while it is missing or still shows "no track".
                    // This keeps a status or error text set by a broadcast. playTrack sets
                    // titleView to null so this branch rewrites the title after a new track
                    // starts.
                    if (titleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getCurrentPosition();
                    // -1 is the service's value for "no position" and is shown as 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1
                            ? TimeFormatter.format(duration)
                            : "0:00");

                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progress loop; progressRunnable reposts itself
                        // only while the service keeps playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Installed again on each call. A user drag seeks the service only when it is
                // playing this playlist, but the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser && audioService != null) {
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The playlist goes to the manager through its static shared slot, which is set before
     * startService so the SAVE action finds it. The service writes it to
     * Audio623125_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev609878.app582424.Audio623125.PlaylistManager.action.SAVE", null, this, Audio623125_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", "Audio623125_playlist.json");
        Audio623125_PlaylistManager.setSharedPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Builds the share text for an item. Title "Song" with artist "Band" and year "1999" gives
     * "Song (Band, 1999)". Adding album "LP" gives "Song (LP, Band, 1999)", and year alone gives
     * "Song (1999)". URL items also get a space and the URI. With no title the URI alone is used,
     * and a null item gives an empty item string. The result is always passed through the
     * listening_to string.
     */
    private String getListeningText(AudioItem item) {
        String itemString = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year  != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    String extra = title + " (";
                    if (hasAlbum) {
                        extra += album;
                        if (hasArtist) {
                            extra += ", " + artist;
                        }
                        if (hasYear) {
                            extra += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            extra += artist;
                            if (hasYear) {
                                extra += ", " + year;
                            }
                        }
                        else if (hasYear) {
                            extra += year;
                        }
                    }
                    extra += ")";
                    title = extra;
                }

                if (item.isUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                itemString = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    itemString = item.uri;
                }
            }
        }
        String listeningText = getString(R.string.listening_to, itemString);
        return listeningText;
    }

    /**
     * Asks the manager service to load the saved JSON playlist no older than maxAgeMillis. The
     * answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
     * PlaylistManagerReceiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev609878.app582424.Audio623125.PlaylistManager.action.LOAD", null, this, Audio623125_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", "Audio623125_playlist.json");
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called by lookup listeners when their result is ready. It clears the pending item and task
     * at once and posts the dialog swap to the main thread. With metadata, item title "Radio" and
     * song title "Tune" become "Radio", two line breaks, then "Tune". Below that come the listener
     * counts, peak, max and bitrate lines.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {
        pendingTrackInfoItem = null;
        trackInfoTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Takes down progress dialog 3 and drops it, so the next showDialog(3) builds
                    // a new one.
                    removeDialog(3);
                    String title;
                    String shoutcast;
                    // The metadata is checked by reference against the value of
                    // ShoutcastInfo.empty(); that object, like null, means "no stream metadata".
                    if (metadata != null && metadata != ShoutcastInfo.empty()) {
                        String endLine = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            title = item.title + endLine + endLine + metadata.getSongTitle();
                        } else {
                            title = item.title;
                        }
                        // A non-zero status is shown as online and zero as offline.
                        String status = getString(metadata.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        shoutcast = status + endLine;
                        shoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + endLine;
                        shoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + endLine;
                        shoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + endLine;
                        shoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        title = item.title;
                        shoutcast = "";
                    }

                    trackInfoTitle = title;
                    // Artist, album and year are set to empty so onPrepareDialog hides those
                    // sections for stream-style info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) builds the dialog on first use, and onPrepareDialog then fills
                    // it from the fields just set.
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Null or empty messages are ignored.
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

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A named preference file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from
     * getPreferences(), the activity-private file that saveListState and restoreListIndex use.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev609878.app582424.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * With no saved value the list scrolls to position 0.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (NO_POSITION), as
     * listIndex. It also stores the player state name and the current track. restoreListIndex
     * reads back listIndex. onPause and the refresh action call this.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    // commit() writes at once, so the values are on disk before the activity goes
                    // on pausing.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on the first call and otherwise only swaps the playlist, then scrolls
     * back to the saved row. It then handles any autoplay. autoPlayTrack from the launch intent
     * wins over pendingFirstTrack. Playback starts only if the service is stopped, or paused on a
     * different playlist, so a paused session of this same playlist is kept. Without a service
     * nothing plays yet, and onServiceConnected handles the request instead.
     */
    private void refreshList() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio623125));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        restoreListIndex();

        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

                // Example: the service is paused on this same playlist, so isCurrent is true and
                // nothing restarts. Paused on another playlist, isCurrent is false and the
                // requested track plays.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(autoPlayTrack);
                }

                // Set to -1 after one attempt, whether or not playback started, so a later refresh
                // doesn't play it again.
                autoPlayTrack = -1;
            } else if (pendingFirstTrack) {
                boolean isCurrent = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            pendingFirstTrack = false;
        }
    }

    /**
     * Stores the pending request and then takes one of three paths. If storage permission is
     * already granted, setRingtone runs at once. If a rationale should be shown, a dialog whose OK
     * asks for the permission is shown first. Otherwise the permission is asked for directly. The
     * request code is the type (1, 2 or 3), so onRequestPermissionsResult can map it back to a
     * ringtone type.
     */
    private void requestStoragePermission(final int permissionRequestTypeOrResult, final int itemIndex) {
        pendingPermType = permissionRequestTypeOrResult;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain asynchronously, then request the permission if the user agrees.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads pendingPermType at click time, which is the value stored
                                // when this dialog was opened.
                                ActivityCompat.requestPermissions(Audio623125.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermType = -1;
                                pendingItemIndex = -1;
                                break;
                            default:
                                pendingPermType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermType = -1;
                        pendingItemIndex = -1;
                    }
                };
                showConfirmDialog(message, clickListener, cancelListener);
            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestTypeOrResult);
            }
        } else {
            // Storage permission already OK.
            switch (permissionRequestTypeOrResult) {
                // Types map to RingtoneManager constants: 1 ringtone, 2 notification, 3 alarm. Any
                // other value does nothing except clear the pending fields.
                case 1:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Before Android M the permission is granted at install time, so the method returns true
     * there. From M on, Settings.System.canWrite gives the answer.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Changing system sounds needs WRITE_SETTINGS, which apps can only get from the system screen.
     * After the user agrees, that screen is opened with request code 50, and onActivityResult
     * checks the permission again and goes on to requestStoragePermission.
     */
    private void requestWriteSettingsPermission(final int permissionRequestTypeOrResult, final int itemIndex) {
        pendingPermType = permissionRequestTypeOrResult;
        pendingItemIndex = itemIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this app's entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev609878.app582424"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermType = -1;
                        pendingItemIndex = -1;
                        break;
                    default:
                        pendingPermType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermType = -1;
                pendingItemIndex = -1;
            }
        };
        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * Stops the blink timer and leaves the current time label visible. The Playing, Stopped and
     * Preparing states call this, while Paused starts the timer instead.
     */
    private void startBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows exactly one of play and pause. isPlaying is forced to false when the service is not
     * playing this playlist, so playback of another playlist shows the play button here.
     */
    private void updatePlayButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The same listener is used for both buttons and tells them apart by the which argument. Back
     * or a touch outside the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Throws IllegalArgumentException for any type other than the three RingtoneManager constants.
     * setRingtone is only called with those.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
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

    /**
     * Defaults to true when no TelephonyManager is returned. It is false only when the phone type
     * is PHONE_TYPE_NONE, and then the ringtone option is hidden and refused.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE ) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    /**
     * Checks, in order: external storage is mounted, a playlist exists, the index is valid and
     * gives an item, the item is not a live stream, and, for ringtones, the device has telephony.
     * The first failed check shows a long toast. If all pass, SetRingtoneService is started with
     * the item, the playlist folder and the type. Its result broadcasts reach SetRingtoneReceiver.
     */
    private void setRingtone(int itemIndex, int type) {
        if (isExternalStorageMounted()) {
            if (currentPlaylist != null) {
                AudioItem item = null;
                boolean valid = currentPlaylist.isValidIndex(itemIndex);
                if (valid) {
                    item = currentPlaylist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Audio623125.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        intent.putExtra("com.mivorio.dev609878.app582424.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both time setters look their view up lazily and do nothing if the layout lacks it.
     */
    private void setTotalTime(String title) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(title);
        }
    }

    private void setCurrentTime(String title) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(title);
        }
    }

    /**
     * Applies the mode to the service and to the playlist, redraws the icon, stores the mode under
     * REPEAT_MODE and shows the optional message. getRepeatMode reads the preference first, so the
     * stored value is what later reads return.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Falls back to OFF when the key is absent, so with a preference file it never returns null.
     * valueOf throws if the stored string is not a RepeatMode name.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * Sets the mode on both the activity's and the service's playlist. The activity's playlist is
     * shuffled first. The service's playlist is shuffled only if its order then differs from the
     * activity's, which skips a second shuffle when both share one instance. The mode is stored
     * under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = currentPlaylist != null
                        ? !servicePlaylist.hasSameOrder(currentPlaylist)
                        : true;
                if (shuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Falls back to SEQUENTIAL when the key is absent; valueOf throws on an unknown stored name.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * The stored preference comes first. The playlist, the service or OFF are used only when
     * loadRepeatMode gives null, which happens only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: the preference first, then the playlist, the service, and last
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * SEQUENTIAL shows the shuffle icon in dimColor, and SHUFFLE tints the current drawable with
     * accentColor. Any other value sets the dim icon and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = dimColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon dimmed. ONE_TRACK shows the repeat-one icon and ALL_TRACKS
     * the plain icon, both in accentColor. The SRC_IN filter after the switch sets the final tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = dimColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the playlist's current index, then looks up the item through the adapter, so index is a
     * list position. With an item and a service, it hands the playlist to the service and starts
     * it with the play action and TRACK_INDEX. It then binds if not yet bound, or refreshes the
     * controls. recyclerView must already exist (onCreate sets it).
     */
    private void playTrack(int index) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null
                ? adapter.getItem(index)
                : null;
        if (item != null) {

            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                // startPosition is set to 0 and auto-resume turned off, so the track starts from
                // the beginning.
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX", index);
                startService(intent);

                // Forces the next updateControls to look up the title again and write the new
                // now-playing text.
                titleView = null;

                if (!serviceBound) {
                    bindPending = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    /**
     * Builds an empty playlist shell with the fixed id, modes and owner class and puts it in the
     * manager's shared slot. The four resource array ids go in the intent for the service to fill
     * in the tracks. SAVE_AFTER_EXPANDING makes the service write the JSON afterwards. The spinner
     * starts here and stops on PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev609878.app582424.Audio623125.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio623125_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio623125/playlist_582424_609878_623125";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio623125_PlaylistManager.setSharedPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILES_RES_ID", R.array.Audio623125_track_files);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio623125_track_titles);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio623125_track_descriptions);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio623125_track_types);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", "Audio623125_playlist.json");
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshing();
    }

    /**
     * Runs after bindService from onStart or playTrack. Gets the service through the binder's
     * serviceRef and syncs the controls. It then either takes over the service's playlist (same
     * playlist) or gives ours to a service that has none. After that it runs any deferred autoplay
     * and redraws the shuffle and repeat icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateControls();
            // Playback paused on this playlist makes the elapsed time blink at once.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (currentPlaylist != null && audioService != null ) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A null or empty service playlist gets ours instead; a non-empty different
                // playlist is left in the service as it is.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
                        // Taking the service's instance means the current index and shuffle order
                        // the service changes are the ones this list shows.
                        currentPlaylist = servicePlaylist;

                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // Autoplay waits here when refreshList ran before the service connected.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingFirstTrack = false;
                } else if (pendingFirstTrack) {
                    playTrack(0);
                    pendingFirstTrack = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * The check behind most UI updates: true only when a service and a playlist exist and the
     * service holds the same playlist as this screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null
                && currentPlaylist != null
                && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Calls switchCache with the shared cache file first, then mergeCache with this
            // activity's own cache file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio623125_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            activeLoader = null;
        }
    };

    /**
     * The last text passed to setTrackTitle. It is kept even when no title view exists, saved
     * across recreation and compared with the "no track" text.
     */
    private String statusText;

    /**
     * Track to play on launch, from the "AutoPlayTrack" intent extra on a fresh start only; -1
     * means none. refreshList or onServiceConnected uses it, whichever first has both a playlist
     * and a service.
     */
    private int autoPlayTrack = -1;

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio623125_activity_title);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final boolean shouldShowAds() {
        // Asks the shared static gate with the key "none".
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void refreshAds() {
        // After the base refresh, reloads the banner into contentAdLayout.
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * The menu item id carries the playlist index and the group id selects the action, as added in
     * onCreateItemContextMenu. Handled groups return true; an unknown group, or an invalid index,
     * goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != AdapterView.INVALID_POSITION ) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Track info: stores the item and shows progress dialog 3. Its onPrepareDialog
                // starts the lookup.
                case 6 :
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Pause and stop act only when the long-pressed row is the service's current track
                // on this same playlist.
                case 16 :
                    if (audioService != null && currentPlaylist != null) {
                        boolean isCurrentItem = currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                                ? currentPlaylist.isCurrentIndex(index)
                                : false;
                        if (isCurrentItem) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17 :
                    if (audioService != null && currentPlaylist != null) {
                        boolean isCurrentItem = currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                                ? currentPlaylist.isCurrentIndex(index)
                                : false;
                        if (isCurrentItem) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 14 :
                case 15:
                    // Plays the chosen row through the same path as a tap.
                    playTrack(index);
                    getEventName();
                    getString(R.string.Audio623125_activity_title);
                    break;

                // Download and play, only for downloadable items that are not live streams. The
                // service PLAY intent is wrapped in a PendingIntent that the cache service
                // receives with the download request.
                case 11:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator.
                            // PendingIntents that differ only in extras count as equal, and with
                            // flags 0 an existing one would be reused with its old extras.
                            int playRequestCode = IdGenerator.next();
                            Playlist playlist = currentPlaylist;
                            String title = audioItem.title;

                            Intent playIntent = new Intent("com.mivorio.dev609878.app582424.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                // The play intent carries the track index, player type 0, the
                                // playlist id, the manager prefix, the title if there is one, and
                                // a PendingIntent that starts a load of the saved playlist JSON.
                                playIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_MANAGER_PREFIX", Audio623125_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev609878.app582424.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio623125_PlaylistManager.createLoadIntent(this, "Audio623125_playlist.json");
                            playIntent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // A bound cache service is called directly. Otherwise a DOWNLOAD
                                // intent with AUTOPLAY and the same PendingIntent starts the
                                // service.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev609878.app582424.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getString(R.string.Audio623125_activity_title);
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Download only, with the same downloadable and not-live checks. If the cache
                // service is not bound, it is started with AUTOPLAY false.
                case 12 :
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev609878.app582424.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev609878.app582424.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13 :
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (currentPlaylist != null && audioCacheService != null) {
                        AudioItem audioItem = currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Deletes the cached file directly or, when not bound, through a DELETE intent.
                case 19 :
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev609878.app582424.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Resets the stored position of a track. If it is the service's current track, the
                // player also seeks to 0. The cache's saved progress for its URI is reset whenever
                // the cache service is bound. The list is redrawn only if something changed.
                case 18 :
                    if (audioService != null && currentPlaylist != null) {
                        boolean needRefresh = false;
                        boolean isCurrentItem = currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                                ? currentPlaylist.isCurrentIndex(index)
                                : false;
                        if (isCurrentItem) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(currentPlaylist.getUri(index), 0);
                            }
                            needRefresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(currentPlaylist.getUri(index), 0);
                            needRefresh = true;
                        }
                        if (needRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Ringtone, notification and alarm share one flow: WRITE_SETTINGS first, then
                // storage permission, then setRingtone. The group number is carried along as the
                // permission request type.
                case 1 :
                    if (allowRingtone) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                case 2:
                    if (allowNotification) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;

                case 3 :
                    if (allowAlarm) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                // Shares the row's listening text as plain text through ACTION_SEND. A missing
                // playlist or item shows an error toast instead.
                case 4 :
                    if (allowShare) {

                        Intent shareIntent = null;
                        String itemText = "";
                        if (currentPlaylist != null) {
                            AudioItem audioItem = currentPlaylist.getItem(index);
                            if (audioItem != null) {
                                itemText = getListeningText(audioItem);
                                if (itemText.length() == 0) {
                                    itemText = getString(R.string.listening_to, MenuActionHandler.getTitle(this, currentTrackIndex));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, itemText);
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
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs in this order: inflate the controls stub, wire the buttons, set up the list,
        // restore saved state, read the launch intent, build or load the playlist, then set up
        // audio, ads, rotation and theme.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio623125_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the root id from the music_controls layout, which applyColors looks
            // up.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // If inflation gives no view, the stub is hidden.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play, pause, prev, next, shuffle and repeat all send their clicks to onClick, which
        // tells them apart by view id.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when a track info dialog was showing or a lookup was pending at save time.
        // loadPlaylist then gets a max age of 0.
        boolean restoring = false;
        if (savedInstanceState != null) {
            restoring = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoring;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoring = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved status text goes back into the title at once, before any service data
            // arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent mainIntent = getIntent();
        // Launch extras are read only on a fresh start, so recreating the activity does not
        // autoplay again.
        if (mainIntent != null && savedInstanceState == null) {
            autoPlayTrack = mainIntent.getIntExtra("AutoPlayTrack", -1);

            mainIntent.getBooleanExtra("fromNotification", false);
        }

        pendingFirstTrack = false;

        // When the manager is already loading, no second load starts; its broadcast will deliver
        // the playlist.
        if (!Audio623125_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio623125_track_types, R.array.Audio623125_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A normal start passes 86400000 ms as the maximum age of the saved playlist; a
                // restored dialog state passes 0.
                long maxAge = !showingTrackInfo && !restoring ? 86400000 : 0;
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built here from the resource arrays and shown at
                // once, with no service round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio623125/playlist_582424_609878_623125";
                expander = expander.addTracks(this, R.array.Audio623125_track_files,
                        R.array.Audio623125_track_titles,
                        R.array.Audio623125_track_descriptions,
                        R.array.Audio623125_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                currentPlaylist = expander.build();
                refreshList();
            }
        } else {
            // Only a fresh start works out expandability again; a restored activity keeps the
            // value saved in its state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio623125_track_types, R.array.Audio623125_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the manager is still expanding, the spinner starts again.
            if (Audio623125_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyTheme take the colours from the toolbar theme.
        applyTheme(-1);
    }

    private void applyTheme(int foregroundColor) {
        // -1 means "derive": accentColor becomes the contrast colour of the toolbar theme colour,
        // or keeps its current value when no toolbar theme resolves. -1 is also the int for opaque
        // white, so a white foreground takes this path.
        if (foregroundColor == -1) {
            int toolBarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolBarTheme != 0) {
                accentColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, toolBarTheme));
            }
        } else {
            accentColor = foregroundColor;
        }

        // dimColor is a blend of the toolbar colour and accentColor; without a toolbar theme it
        // equals accentColor.
        dimColor = accentColor;
        int toolBarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolBarTheme != 0) {
            dimColor = ThemeUtils.blendColors(ThemeUtils.getThemeColor(this, toolBarTheme), accentColor);
        }

        // Transport buttons and text use accentColor, while the shuffle and repeat indicators
        // start dimmed until their update methods run.
        ImageView playButtonImage = (ImageView)findViewById(R.id.play);
        if (playButtonImage != null) {
            playButtonImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButtonImage = (ImageView)findViewById(R.id.pause);
        if (pauseButtonImage != null) {
            pauseButtonImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(accentColor);
        }

        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(accentColor);
        }

        ImageView prevButtonImage = (ImageView)findViewById(R.id.prev);
        if (prevButtonImage != null) {
            prevButtonImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButtonImage = (ImageView)findViewById(R.id.next);
        if (nextButtonImage != null) {
            nextButtonImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButtonImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButtonImage != null) {
            shuffleButtonImage.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButtonImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButtonImage != null) {
            repeatButtonImage.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(accentColor);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog 2 is the track info view and dialog 3 the indeterminate "getting track info"
        // progress. The activity's managed dialogs keep both across recreation.
        switch (id) {
            case 2:
                LayoutInflater dialogInflater = LayoutInflater.from(this);
                trackInfoView = dialogInflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder dialogBuilder =
                        new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info);
                dialog = dialogBuilder
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the info dialog clears the flag, so a recreated activity
                                // does not open it again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running lookup and drops the pending item.
                        // removeDialog makes the next request build a new progress dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Called before every show. Case 2 fills the info view from the trackInfo fields, and case
        // 3 starts the lookup for pendingTrackInfoItem.
        switch (id) {
            case 2:
                // Runs only while showingTrackInfo is set and the view has been inflated.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty title shows the "track has no title" text instead.
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title);
                        titleTextView.setText(title);
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each section (artist, album, year, stream status, description) shows its
                    // heading, line and text only when its field is non-empty, and is hidden
                    // otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }


                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout has measured the new
                            // description; an earlier scrollTo would have no content height to
                            // use.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0,trackInfoScrollY);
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
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3 :
                if (pendingTrackInfoItem != null) {
                    AudioItem item = pendingTrackInfoItem;

                    // Live streams fetch stream metadata unless isNewHtml rejects the URI, and
                    // then show with the empty metadata object. Other items use AssetInfoTask for
                    // bundled assets and StreamInfoTask for the rest.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            ShoutcastInfoTask.LoadListener callbacks = new Audio623125ShoutcastLoadListener(this, item);
                            trackInfoTask = new ShoutcastInfoTask(callbacks);
                            trackInfoTask.execute(new String[] { item.uri });

                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        TrackInfoListener callbacks = new Audio623125TrackInfoListener(this, item);

                        if (item.isAsset()) {
                            trackInfoTask = new AssetInfoTask(callbacks);
                            try {
                                String assetName = item.uri;
                                String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                                if (folder != null  && !"".equals(folder)) {
                                    // Example: folder "tracks" and URI "a.mp3" open the asset
                                    // "tracks/a.mp3".
                                    assetName = folder + "/" + assetName;
                                }
                                trackInfoTask.execute(new android.content.res.AssetFileDescriptor[] { getAssets().openFd(assetName) });
                            } catch (IOException e) {
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoTitle = item.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            trackInfoTask = new StreamInfoTask(callbacks);
                            trackInfoTask.execute(new String[] { item.uri });
                        }
                    }
                } else {
                    // Nothing to look up, so dismiss the progress dialog and say so.
                    if (handler != null) {
                        // Posted so the dialog change runs on the main thread after
                        // onPrepareDialog returns.
                        handler.post(new Audio623125TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    @Override
    public final void onCreateItemContextMenu(final android.view.ContextMenu menu, int index) {
        // Entries use the action as group id and the playlist index as item id, matching
        // onContextItemSelected. An invalid index adds nothing.
        if (currentPlaylist != null && currentPlaylist.isValidIndex(index)) {
            AudioItem item = currentPlaylist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0,R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with telephony, the same check
            // setRingtone makes.
            if (allowRingtone && hasTelephony()) {
                menu.add(1,index, 0,R.string.audio_context_menu_ringtone);
            }

            if (allowNotification) {
                menu.add(2,index, 0,R.string.audio_context_menu_notification_sound);
            }

            if (allowAlarm) {
                menu.add(3,index, 0,R.string.audio_context_menu_alarm_sound);
            }

            if (allowShare) {
                menu.add(4,index, 0,R.string.audio_context_menu_share);
            }

            // Download and play, download, cancel download and delete download are offered only
            // for downloadable items.
            if (item != null && item.isDownloadable()) {
                menu.add(11,index, 0,R.string.audio_context_menu_download_and_play);
                menu.add(12,index, 0,R.string.audio_context_menu_download);
                menu.add(13,index, 0,R.string.audio_context_menu_cancel_download);
                menu.add(19,index, 0,R.string.audio_context_menu_delete_download);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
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

        // Keeps the refresh item for expandable playlists and starts a spinner that was asked for
        // before the menu existed. Otherwise the item is removed and the field cleared.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshing();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Returns the base class's createOptionsMenu with the same inflater and menu.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current shuffle and repeat modes each time the
        // menu opens.
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu modeMenu = modeItem.getSubMenu();
            if (modeMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem checkItem = modeMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // repeat_mode_off stays the checked entry for any mode the switch does not list.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem checkItem = repeatMenu.findItem(id);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // With a prepared service, uses its now-playing text (unless it is the "no track"
            // text) and appends the URI of a URL item. Otherwise uses the playlist's current item.
            // If the text is still empty, falls back to MenuActionHandler's title.
            case R.id.share :
                String listeningText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }
                        listeningText += currentItem.uri;
                    }
                } else {
                    if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                        listeningText = getListeningText(currentPlaylist.getCurrentItem());
                    }
                }
                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, MenuActionHandler.getTitle(this, currentTrackIndex));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop :
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh :
                // The scroll position is saved before expandPlaylist replaces the list content.
                saveListState();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio623125_activity_title);
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The shuffle entries leave handled false, so the base class is also asked about them.
            case R.id.shuffle_mode_off:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on :
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat entries change the mode only when a playlist exists; otherwise they go to the
            // base class.
            case R.id.repeat_mode_off :
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single :
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }
        return  handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            // Back from the write-settings screen (request 50). If granted and a request is
            // pending, go on to storage permission; otherwise clear the pending request.
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermType != -1 && pendingItemIndex != -1) {
                        requestStoragePermission(pendingPermType, pendingItemIndex);
                    }
                } else {
                    pendingPermType = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults) {
        // The request code is the ringtone type from requestStoragePermission. A grant runs
        // setRingtone for the stored index. Both pending fields are then reset for every code,
        // granted or not.
        switch (requestCode) {
            case 1 :
                // An empty grantResults array, which happens when the request is interrupted,
                // counts as denied.
                if  (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if  (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3 :
                if  (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermType = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public final String[] getActivityClasses() {
        // The activity classes come from the activity_000_classes string array resource.
        Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    public final void onTrackSelected(int position) {
        // The adapter's tap callback; negative positions are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getString(R.string.Audio623125_activity_title);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play hands the playlist to the service and plays its current index (0 without a
            // playlist) with player type 0. startService keeps the service running apart from the
            // binding.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev609878.app582424.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getString(R.string.Audio623125_activity_title);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // Prev and next go through the service only when it is playing this playlist.
                // Otherwise they only move the playlist's current index and redraw the list, with
                // no playback.
                boolean isCurrent = isPlayingCurrentPlaylist();
                if (isCurrent) {
                    // isPlayingCurrentPlaylist returned true, so audioService is non-null here.
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                boolean isCurrent = isPlayingCurrentPlaylist();
                if (isCurrent) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle switches between its two modes and shows a toast with the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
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

    /**
     * Set from the display's rotation in onCreate.
     */
    private int lastRotation = -1;

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause, so coming back or refreshing restores it.
        saveListState();
        retaining = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping this instance's data; onPause resets the
        // flag.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The pending item is saved only while a lookup is running, so onCreate can tell a
        // restored lookup apart.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html",lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The description scroll offset is read from the live view at save time; otherwise the
        // earlier value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Keys must match those read in onCreate; they include the existing "LastBad7Html"
        // spelling.
        savedInstanceState.putString("TrackInfoTitle",trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum",trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist",trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear",trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast",trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription",trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists only: an EXPANDED status expands again, and SAVED reloads the
        // JSON with a max age of 86400000 ms. Any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio623125_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void attachPlaylistToService(Playlist playlist) {
        // If the service already holds an identical playlist, only the player state is copied. If
        // it holds a different playlist, the method returns and the service keeps its own.
        // Otherwise the new playlist's current index is set to the service's playing item and the
        // playlist is handed over.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isIdenticalTo(currentPlaylist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // Example: the service playlist's index 3 holds a different item from the one
                    // the service is playing, as after reordering. The playing item is then looked
                    // up in the new playlist, first as an item and then by URI.
                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentTrack = playlist.indexOf(item);
                            if (currentTrack == -1) {
                                currentTrack = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An item not found (-1) leaves the new playlist's index unchanged.
                    if (playlist.isValidIndex(currentTrack)) {
                        playlist.setCurrentIndex(currentTrack);
                    }
                }
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    private void setTrackTitle(String title) {
        // statusText is set even when there is no title view, so the text is still saved and
        // compared later.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    protected final void applyColors(int backgroundColor, int foregroundColor) {
        // A backgroundColor of -1 leaves the controls' background as it is; the foreground is
        // always passed to applyTheme.
        if (backgroundColor != -1) {
            themeColor = backgroundColor;
            LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(themeColor);
            }
        }
        applyTheme(foregroundColor);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves an expandable playlist unless the manager is already saving one.
        if (playlistExpandable && !Audio623125_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding here pairs with the binds in onStart; the flags are cleared so the next
        // onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (cacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        // Views are dropped so the next start looks them up again, and the spinner stops so it
        // doesn't stay on screen.
        titleView = null;
        seekBar = null;
        stopRefreshing();
    }

    @Override
    public void onDestroy() {

        // A running lookup is cancelled and the service reference dropped before the base
        // teardown.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Each run copies the service position into the seek bar and time label. It posts
            // itself again one second later only while the service is still playing. A position of
            // -1 shows 0:00, and setProgress clamps the bar to its minimum of 0.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPos = audioService.getCurrentPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(currentPos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };


    @Override
    public void onStart() {
        // playerType is read again, then the player service is bound with the START action unless
        // it is already bound or a bind is in flight. The cache service and the four receivers are
        // set up next, and updateControls runs last.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev609878.app582424.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Receivers are registered only when their field is null, and onStop sets them back to
        // null, so each start registers one of each.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev609878.app582424.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev609878.app582424.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev609878.app582424.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev609878.app582424.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev609878.app582424.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev609878.app582424.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev609878.app582424.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev609878.app582424.Audio623125.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev609878.app582424.Audio623125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev609878.app582424.Audio623125.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev609878.app582424.Audio623125.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev609878.app582424.Audio623125.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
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

        updateControls();
    }

    /**
     * Receives the ringtone service's result broadcasts; neither action changes anything here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev609878.app582424.SetRingtoneService.RINGTONE_SET".equals(action)) {
                //NOP
            } else if ("com.mivorio.dev609878.app582424.SetRingtoneService.ERROR".equals(action)) {
                //NOP
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this playlist, so another
            // playlist's playback leaves this screen alone.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev609878.app582424.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.STATE");
                intent.getIntExtra("com.mivorio.dev609878.app582424.extra.PLAYER_TYPE", 0);
                // valueOf throws if STATE is missing or not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Playing refreshes everything, which restarts the progress loop, and stops
                    // the blink.
                    case Playing:
                        updateControls();
                        updatePlayButtons(true);
                        startBlink();
                        break;
                    // Paused shows the play button and starts the blink timer.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // Stopped resets the bar and time. The title is blanked unless it still shows
                    // "no track".
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        startBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the now-playing text, the pause button and a zeroed
                    // position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        startBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                }
                // The list is redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev609878.app582424.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position extra defaults to 0 when missing.
                    int position = intent.getIntExtra("com.mivorio.dev609878.app582424.extra.SEEK_POSITION",0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev609878.app582424.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.NOW_PLAYING_TEXT");
                // An empty text becomes "no track". When the service is stopped, any other text
                // becomes an empty title unless the current title is already "no track".
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
           } else if ("com.mivorio.dev609878.app582424.broadcast.TRACK_CHANGED".equals(action)) {
           } else if ("com.mivorio.dev609878.app582424.broadcast.ERROR".equals(action)) {
                // Error messages go in the title slot; a null message leaves the title as it is.
                String message = intent.getStringExtra("com.mivorio.dev609878.app582424.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each cache broadcast cancels the previous reconciliation and starts a new one for
            // the current playlist.
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Audio623125.this;
            cacheTask.execute();
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // LOADED and EXPANDED both take over the manager's shared playlist, apply the stored
            // shuffle and repeat modes, attach it to the service and redraw. LOADED also saves
            // again and refreshes the controls; EXPANDED stops the spinner.
            if ("com.mivorio.dev609878.app582424.Audio623125.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before currentPlaylist is replaced: true when the service has no
                // playlist or holds the old one, so it should be given the new one.
                boolean isCurrent = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(currentPlaylist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist manPlaylist = Audio623125_PlaylistManager.getSharedPlaylist();
                if (manPlaylist != null) {
                    currentPlaylist = manPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode  =shuffleMode;

                    attachPlaylistToService(currentPlaylist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (isCurrent) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }

                    updateControls();

                    // A paused session of this playlist starts the blink again after the reload.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev609878.app582424.Audio623125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so a fresh expansion is started.
                expandPlaylist();
            } else if ("com.mivorio.dev609878.app582424.Audio623125.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrent = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(currentPlaylist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist manPlaylist = Audio623125_PlaylistManager.getSharedPlaylist();
                if (manPlaylist != null) {
                    currentPlaylist = manPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode  =shuffleMode;

                    attachPlaylistToService(currentPlaylist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isCurrent) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshing();
            } else if ("com.mivorio.dev609878.app582424.Audio623125.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // NOP
            } else if ("com.mivorio.dev609878.app582424.Audio623125.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws if the status extra is not a PlaylistStatus name; only
                    // ERROR_EXPANDING stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Walks the playlist on a background thread and brings each cache entry into line with the
     * cache policy and the live player. doInBackground returns whether anything changed, and
     * onPostExecute then redraws the list. activity must be set before execute().
     */
    final class PlaylistCacheTask
            extends AsyncTask<Void,Void,Boolean> {

        Audio623125 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean foundFile = false;

            Playlist playlist = activity.currentPlaylist;
            if (playlist != null && activity.audioCacheService != null ) {
                // saveAllFiles decides whether downloaded files stay marked; retryFiles allows
                // queued downloads to start again.
                boolean saveAllFiles = CachePolicy.isCacheEnabled();
                boolean retryFiles = CachePolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isCurrent = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() is the comparison
                    // item for isSameAs.
                    AudioItem currentItem = isCurrent
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fileUrl = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.containsItem(fileUrl)) {
                                CacheItem listItem = activity.audioCacheService.getItem(fileUrl);
                                // A marked entry stays marked only while saving is on and its file
                                // still exists; otherwise the mark is cleared.
                                if (listItem.marked) {
                                    boolean saving = saveAllFiles && activity.isCachedFileAvailable(listItem.fileName);
                                    if (!saving) {
                                        activity.audioCacheService.setMarked(fileUrl, false);
                                        foundFile = true;
                                    }
                                } else if (listItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean saving = saveAllFiles && activity.isCachedFileAvailable(listItem.fileName);
                                    if (saving) {
                                        activity.audioCacheService.setMarked(fileUrl, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fileUrl, CacheItem.CacheState.NONE);
                                    }
                                    foundFile = true;
                                }

                                CacheItem.CacheState state = listItem.state;

                                // Queued entries are downloaded again when retrying is allowed and
                                // the item is downloadable and not live. A PLAYING or STREAMING
                                // entry that is not the service's current item is set to STOPPED.
                                if (retryFiles && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrent || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(fileUrl, CacheItem.CacheState.STOPPED);
                                        foundFile = true;
                                    }
                                }
                            }
                            // The service's current item gets its state from the live player:
                            // STREAMING or PLAYING while playing, PAUSED while paused.
                            if (isCurrent && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState state = activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                    activity.audioCacheService.setStatus(fileUrl, state);
                                    foundFile = true;
                                } else if (activity.audioService.isPaused()) {
                                    CacheItem.CacheState state = CacheItem.CacheState.PAUSED;
                                    activity.audioCacheService.setStatus(fileUrl, state);
                                    foundFile = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the saved/downloaded state is checked.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fileUrl = item.uri;
                            if (activity.audioCacheService.containsItem(fileUrl)) {
                                CacheItem listItem = activity.audioCacheService.getItem(fileUrl);
                                if (listItem.marked) {
                                    boolean saving = saveAllFiles && activity.isCachedFileAvailable(listItem.fileName);
                                    if (!saving) {
                                        activity.audioCacheService.setMarked(fileUrl, false);
                                        foundFile = true;
                                    }
                                } else if (listItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean saving = saveAllFiles && activity.isCachedFileAvailable(listItem.fileName);
                                    if (saving) {
                                        activity.audioCacheService.setMarked(fileUrl, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fileUrl, CacheItem.CacheState.NONE);
                                    }
                                    foundFile = true;
                                }
                            }
                        }
                    }
                }
            }
            return foundFile;
        }

        @Override
        protected void onPostExecute(Boolean foundFile) {
            // A cancelled task skips the redraw; a newer task will do it.
            if (!isCancelled()) {
                if (foundFile && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }
}
