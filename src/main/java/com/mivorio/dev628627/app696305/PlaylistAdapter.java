/*
 * Adapts a Playlist to a RecyclerView: each row is inflated from the row layout given to the
 * constructor, then bound with the track's title, its description (collapsed when empty), and a
 * mark plus selected state when the row is the playlist's current index. Taps and context-menu
 * creation on a row are forwarded to the two listeners with the row's adapter position. The
 * playlist can be swapped through setPlaylist, which rebinds every row; a null playlist shows as
 * an empty list.
 */
package com.mivorio.dev628627.app696305;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each from the given row layout (title, description and a
 * mark on the current track). A tap and a long-press's context menu go to the two listeners with
 * the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface TrackClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null: getItem and getItemCount treat null as empty, so with a count of 0 the
     * RecyclerView never calls onBindViewHolder, which reads the playlist without a check.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, @LayoutRes int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound because no difference between the old and new playlist is worked
        // out, which also moves the current-track mark.
        notifyDataSetChanged();
    }

    /**
     * The track at the position, or null when there is none.
     */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // Example: if getCurrentIndex returns 2, only row 2 shows the playing view and is
        // selected; INVISIBLE keeps that view's layout space in every other row.
        boolean current = position == playlist.getCurrentIndex();
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // A null or zero-length description is set to GONE so the row takes no space for it.
        holder.description.setVisibility(item.description != null && item.description.length() > 0
                ? View.VISIBLE : View.GONE);
        holder.playing.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        holder.itemView.setSelected(current);
    }

    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final View playing;

        TrackViewHolder(View itemView) {
            super(itemView);
            // The row layout must contain views with the ids title, description and playing, or
            // these fields are null and binding fails.
            title = (TextView) itemView.findViewById(R.id.title);
            description = (TextView) itemView.findViewById(R.id.description);
            playing = itemView.findViewById(R.id.playing);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition returns NO_POSITION while the row is being removed or a data
            // change has not yet been laid out; the check keeps -1 from reaching the listener.
            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Same guard as onClick; the listener fills the menu for the row's current adapter
            // position.
            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
