/*
 * Binds a playlist's tracks to recycler rows and keeps the rows in step with the download cache.
 * The adapter holds one Playlist at a time, which setPlaylist replaces, and getItemCount and
 * getItem both treat a null playlist as empty. While attached to a RecyclerView, the adapter
 * listens for the cache's local broadcasts and redraws every row on each one. Each bind asks the
 * cache afresh for the track's state. onCreateViewHolder sets the click and context-menu listeners
 * once per holder, and they look up the holder's current position only when they fire, so they
 * stay right after rows move.
 */
package com.mivorio.dev609878.app582424;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of an audio screen's track list, one per track of its playlist, drawn from the screen's
 * row layout. The current track's row is marked activated, and its status line tells the track's
 * state in the shared download cache (downloaded, downloading, queued). A tap on a row goes to the
 * PlaylistAdapterCallback, a long press opens the row's context menu through the
 * ContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    /** Fills the context menu of the row at position. */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /** Hears that the row at position was tapped. */
    public interface PlaylistAdapterCallback {
        void onTrackSelected(int position);
    }

    /**
     * Holds the row's three text views. Any of them is null when the row layout lacks that id, so
     * onBindViewHolder checks each one before use.
     */
    static final class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView descriptionView;
        final TextView statusView;

        TrackViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView)itemView.findViewById(R.id.row_title);
            descriptionView = (TextView)itemView.findViewById(R.id.row_description);
            statusView = (TextView)itemView.findViewById(R.id.row_status);
        }
    }

    private final LayoutInflater inflater;
    private final ContextMenuListener contextMenuListener;
    private final PlaylistAdapterCallback callback;
    private final int rowLayoutId;
    /**
     * Not final because setPlaylist swaps it; null means an empty list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ContextMenuListener contextMenuListener,
                           PlaylistAdapterCallback callback, Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.contextMenuListener = contextMenuListener;
        this.callback = callback;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    /** Redraws the rows when the download cache reports a change, so each shows its track's state. */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            notifyDataSetChanged();
        }
    };

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // These four actions cover status changes, finished downloads, deletions and a loaded
        // cache. The intent is never read, so each of them triggers a full redraw rather than a
        // per-row update.
        IntentFilter filter = new IntentFilter("com.mivorio.dev609878.app582424.AudioCache.broadcast.STATUS_CHANGE");
        filter.addAction("com.mivorio.dev609878.app582424.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.mivorio.dev609878.app582424.AudioCache.broadcast.DELETED");
        filter.addAction("com.mivorio.dev609878.app582424.AudioCache.broadcast.LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Paired with onDetachedFromRecyclerView, which unregisters the same receiver, so the
        // adapter hears the cache only while a list shows it.
        LocalBroadcastManager.getInstance(recyclerView.getContext()).registerReceiver(cacheReceiver, filter);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        LocalBroadcastManager.getInstance(recyclerView.getContext()).unregisterReceiver(cacheReceiver);
    }

    /** Shows another playlist (or none) and redraws the list. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track at position, or null when there is none. */
    public AudioItem getItem(int position) {
        // The index check goes through the playlist, so an out-of-range position gives null
        // instead of an exception.
        return (playlist != null && playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent only supplies
        // layout params.
        final TrackViewHolder holder = new TrackViewHolder(inflater.inflate(rowLayoutId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time, not captured at creation, because a holder
                // is reused for other rows. NO_POSITION, given while the row is being removed or
                // the data reset, is ignored.
                int position = holder.getAdapterPosition();
                if (callback != null && position != RecyclerView.NO_POSITION)
                    callback.onTrackSelected(position);
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // As with the click, the current position is used and the listener is skipped
                // while it is NO_POSITION, so no menu is filled for a row that is leaving.
                int position = holder.getAdapterPosition();
                if (contextMenuListener != null && position != RecyclerView.NO_POSITION)
                    contextMenuListener.onCreateItemContextMenu(menu, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // The empty defaults make a missing track bind as a blank row instead of leaving the
        // former row's text on a reused holder.
        String title = "";
        String description = "";
        if (item != null) {
            // A track with a null or empty title shows its uri instead; for example, title "" with
            // uri "a.mp3" shows "a.mp3".
            title = (item.title != null && item.title.length() > 0) ? item.title : item.uri;
            description = item.description != null ? item.description : "";
        }
        if (holder.titleView != null)
            holder.titleView.setText(title);
        if (holder.descriptionView != null) {
            holder.descriptionView.setText(description);
            // An empty description is set GONE, so the row closes up instead of keeping a blank
            // line.
            holder.descriptionView.setVisibility(description.length() > 0 ? View.VISIBLE : View.GONE);
        }
        if (holder.statusView != null) {
            int status = getCacheStatus(item);
            // status is a string resource id. 0 means no status, so setText is skipped and the
            // view is hidden below.
            if (status != 0)
                holder.statusView.setText(status);
            holder.statusView.setVisibility(status != 0 ? View.VISIBLE : View.GONE);
        }
        // Set on every bind so that a reused holder loses the activated mark of its former row.
        holder.itemView.setActivated(playlist != null && playlist.isCurrentIndex(position));
    }

    /**
     * The string naming the track's state in the shared download cache: downloaded while its file
     * is held there, downloading, queued; 0 for none of these.
     */
    private static int getCacheStatus(AudioItem item) {
        // The cache is looked up by file name on every call. When findCache gives null, no status
        // is shown.
        AudioCacheMap cache = AudioCacheService.findCache("audio_cache.dat");
        if (cache == null || item == null || !cache.containsItem(item.uri))
            return 0;
        CacheItem cacheItem = cache.getItem(item.uri);
        // The checks run in order, so a downloading or queued track shows that state even when
        // marked. Marked and DOWNLOADED both read as downloaded.
        if (cacheItem.state == CacheItem.CacheState.DOWNLOADING)
            return R.string.status_downloading;
        if (cacheItem.state == CacheItem.CacheState.QUEUED)
            return R.string.status_queued;
        if (cacheItem.marked || cacheItem.state == CacheItem.CacheState.DOWNLOADED)
            return R.string.status_downloaded;
        return 0;
    }
}
