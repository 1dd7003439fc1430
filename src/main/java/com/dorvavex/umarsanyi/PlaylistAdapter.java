/*
 * Shows the tracks of a Playlist in a RecyclerView. Each row is inflated from audio_list_item and
 * filled from playlist.itemAt, and the row at playlist.currentIndex() gets a bold title and a
 * coloured background. Taps and context-menu requests are passed to the two listeners with the
 * row's adapter position, so the owner decides what plays or which menu entries appear.
 * setPlaylist swaps the whole data set and redraws every row.
 */
package com.dorvavex.umarsanyi;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** One row per track of the playlist, with its title and description; the playlist's current track is marked. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    public interface ItemClickListener {
        void onItemPlay(int index);
    }

    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    /**
     * May be null: getItemCount then reports 0 rows, so no row is bound against it.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextMenuListener contextMenuListener,
                           Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    /**
     * The whole list may differ, so every row is invalidated rather than diffing items.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // A missing item gets empty text, so a recycled row does not keep the previous track's
        // title.
        AudioItem item = playlist.itemAt(position);
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");
        // Both typeface and background are set in each case because holders are reused; setting
        // them only for the current row would leave the marking on rows that later show other
        // tracks.
        boolean current = position == playlist.currentIndex();
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.itemView.setBackgroundColor(current ? 0x331565C0 : Color.TRANSPARENT);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        /**
         * The holder is its own click and context-menu listener, registered once per inflated view
         * rather than on each bind.
         */
        RowHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.item_title);
            description = (TextView) view.findViewById(R.id.item_description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time, so it follows items that moved since the row was
            // bound.
            clickListener.onItemPlay(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
