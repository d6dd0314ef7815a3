/*
 * Binds a Playlist's tracks to RecyclerView rows and forwards row taps and context-menu requests
 * to two listeners. Row positions are the playlist's list indexes, not its play order, so getItem
 * and the current-track check both count in list order. The adapter reads the playlist it holds
 * without copying it. setPlaylist swaps the playlist and redraws every row.
 */
package com.mivorio.dev781143.app1014554;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with the track's title; the current track's row is
 * marked. A tap on a row and a long press on it are handed to the listeners with the row's
 * position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    final class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final View nowPlaying;

        TrackHolder(View row) {
            super(row);

            title = (TextView) row.findViewById(R.id.row_title);
            nowPlaying = row.findViewById(R.id.now_playing);

            // The holder handles taps itself and passes the row's current adapter position, not
            // one captured when the row was bound.
            row.setOnClickListener(this);
            // A long press opens the context menu that the listener fills in.
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public final void onClick(View row) {
            // getAdapterPosition is NO_POSITION (-1) while the row is being removed, and the
            // listener gets that value as it is.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public final void onCreateContextMenu(ContextMenu menu, View row,
                                              ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener itemClickListener;
    private final OnContextMenuListener contextMenuListener;
    private final int rowLayoutId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener itemClickListener,
                           OnContextMenuListener contextMenuListener, Playlist playlist,
                           int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public final void setPlaylist(Playlist playlist) {
        this.playlist = playlist;

        // No per-row changes are known, so every row is rebound against the new list.
        notifyDataSetChanged();
    }

    /**
     * The track at a position, or null when there is none.
     */
    public final AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public final int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public final TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public final void onBindViewHolder(TrackHolder holder, int position) {
        // A current index of -1 marks no row. A bind only happens when getItemCount is above zero,
        // which requires a playlist.
        boolean current = (position == playlist.getCurrentIndex());

        holder.title.setText(playlist.getItem(position).title);
        // INVISIBLE keeps the marker's space, so titles line up whether or not a row is current.
        holder.nowPlaying.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        holder.itemView.setActivated(current);
    }
}
