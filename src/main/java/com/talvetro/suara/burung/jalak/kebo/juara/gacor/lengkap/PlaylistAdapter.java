/*
 * Shows a playlist's tracks as list rows and passes taps and long presses back as row positions.
 * onBindViewHolder fills a recycled row from the playlist and stores the bound position in its
 * ViewHolder. Each ViewHolder is set as its row's click and context-menu listener when it is
 * created, and hands that stored position to the adapter's listeners. setPlaylist swaps the data
 * and redraws every row; a null playlist shows as an empty list.
 */
package com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: title and description of each track, the current track highlighted. A
 * tap reports the row; a long press opens the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    /**
     * Not final because setPlaylist replaces it; it may be null, which getItemCount and getItem
     * treat as empty.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                           OnItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole set is marked changed because the new playlist may differ in size and order
        // from the old one.
        notifyDataSetChanged();
    }

    /** The AudioItem at the position, or null. */
    @Override
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = (AudioItem) getItem(position);
        boolean current = playlist != null && position == playlist.currentIndex();
        // Stored so the row's click and context-menu callbacks can report which track they belong
        // to.
        holder.position = position;
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");
        // The typeface and background are set on every bind, current or not, so a recycled row
        // that last showed the current track loses its highlight.
        holder.title.setTypeface(Typeface.defaultFromStyle(current ? Typeface.BOLD : Typeface.NORMAL));
        holder.itemView.setBackgroundColor(current ? context.getColor(R.color.current_track_background) : Color.TRANSPARENT);
    }

    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        /**
         * -1 until the row is first bound.
         */
        int position = -1;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.item_title);
            description = itemView.findViewById(R.id.item_description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // Either listener may be null; the tap or menu request is then ignored.
            if (clickListener != null) {
                clickListener.onItemClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                contextMenuListener.onCreateItemContextMenu(menu, position);
            }
        }
    }
}
