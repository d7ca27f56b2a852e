/*
 * Binds a Playlist to a RecyclerView. Each row is inflated from audio_list_row and shows an item's
 * title and description, the title bold when the playlist reports that index as current. The
 * adapter holds the playlist by reference and redraws only when setPlaylist or another notify call
 * tells it to, so a change of current track shows only after the caller notifies. Taps and context
 * menus pass the row's adapter position to the two listeners given at construction.
 */
package com.elrizo.RaftaarSongs;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks as rows, the current track in bold. A tap on a row and a row's context menu
 * are handed to the listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                           OnItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Replaces the list and redraws every row; null shows an empty list.
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        // Null when there is no playlist; otherwise whatever the playlist returns for the
        // position.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // Zero rows while the playlist is null, so RecyclerView asks for no bindings then.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With attachToRoot false, parent only supplies layout params, and RecyclerView adds the
        // view itself.
        return new TrackViewHolder(inflater.inflate(R.layout.audio_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        final AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // Set on every bind, bold or normal, because a recycled row keeps the typeface of the item
        // it showed before.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
    }

    final class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        /**
         * Each holder listens to its own row, so listeners are set once per inflated view, not on
         * each bind.
         */
        TrackViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.row_title);
            description = itemView.findViewById(R.id.row_description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at tap time, not saved at bind, so it stays right after inserts
            // and moves. It is NO_POSITION (-1) while the row is being removed, and the listener
            // receives that value as it is.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
