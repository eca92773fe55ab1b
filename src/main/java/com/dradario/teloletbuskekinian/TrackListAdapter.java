/*
 * The adapter reads rows straight from its Playlist: getItemCount and getItem give 0 and null
 * while it is null, and setPlaylist swaps it and rebinds every row. Each holder listens for taps
 * and context menus itself and hands the row's current adapter position to the screen's two
 * listeners.
 */
package com.dradario.teloletbuskekinian;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of an audio screen's playlist: the title and description of each track, the current
 * track in bold. A tap plays the track; a long-press opens the screen's track menu.
 */
final class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    /**
     * index is the row's adapter position, the same index getItem and the playlist use.
     */
    interface OnTrackClickListener {
        void onItemPlay(int index);
    }

    interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    /**
     * Called without a null check from the holders, so both listeners must be supplied.
     */
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * Not final: setPlaylist replaces it, and it may be null.
     */
    private Playlist playlist;

    TrackListAdapter(Context context, OnTrackClickListener clickListener, OnTrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since the new playlist may differ in size and in its current track.
        notifyDataSetChanged();
    }

    /** The track at position, or null when there is no such row. */
    AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // Guards against a row whose playlist has been cleared, where getItem gives null.
        if (item == null) {
            return;
        }
        holder.title.setText(item.title);
        // Bold follows isCurrentIndex only at bind time, so a new current track shows once the
        // rows are bound again, for example after setPlaylist.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // A null or empty description is hidden rather than left blank, so the row shrinks to its
        // title.
        holder.description.setVisibility((item.description == null || item.description.length() == 0) ? View.GONE : View.VISIBLE);
    }

    final class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is NO_POSITION while the row is being removed or the data is
            // changing; such taps are dropped.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                clickListener.onItemPlay(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Same position rule as onClick; with NO_POSITION no menu items are added.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                contextMenuListener.onCreateTrackContextMenu(menu, position);
            }
        }
    }
}
