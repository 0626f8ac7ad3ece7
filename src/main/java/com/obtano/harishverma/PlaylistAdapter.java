/*
 * Binds a Playlist to RecyclerView rows. The adapter counts and fills rows from the playlist, and
 * each RowHolder, inflated from the layout id passed in, forwards its taps and context-menu
 * requests to the two listeners along with its current adapter position. The playlist may be null,
 * which shows an empty list. setPlaylist is the only place here that redraws every row.
 */
package com.obtano.harishverma;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks as rows (title and description, the current track in bold). A tap on
 * a row selects it; a long press opens the row's context menu, whose entries the
 * {@link OnItemContextMenuListener} adds.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface OnItemSelectedListener {
        void onItemSelected(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemSelectedListener selectedListener;
    private final OnItemContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * Not final, so setPlaylist can replace it; null stands for "no playlist" in getItem and
     * getItemCount.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemSelectedListener selectedListener,
            OnItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.selectedListener = selectedListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Without this, the RecyclerView keeps showing the old playlist's rows and old count.
        notifyDataSetChanged();
    }

    /** The track at the position, or null. */
    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        // A count of 0 for a null playlist means onBindViewHolder, which reads playlist without a
        // null check, is never called then.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; passing the parent
        // still applies the layout's own layout params.
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // The typeface is set both ways because a recycled holder keeps whatever the last row
        // bound to it set.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
    }

    /** One row; it passes its taps and context-menu requests on with its position. */
    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.audio_row_title);
            description = (TextView) row.findViewById(R.id.audio_row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's position at the time of the tap, so the index
            // stays right after rows above it have moved.
            selectedListener.onItemSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Called on a long press because the holder registered itself as the row's
            // context-menu listener; the listener fills the menu for this position.
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
