/*
 * Binds the tracks of one Playlist to RecyclerView rows and passes taps and long presses on to the
 * screen. Each row's text comes from getItem, and its marker and selected state follow the
 * playlist's current index, so rows only change after setPlaylist or a change notification.
 * Listeners are attached once per holder in onCreateViewHolder and read the holder's adapter
 * position when they fire, so they stay correct as rows are recycled.
 */
package com.callerio.twicelyricswallpaper;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a playlist's tracks in the row layout the screen names (ids row_title, row_description and
 * row_marker); the marker shows on the playlist's current track. A tap selects a track, a long
 * press opens its context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface OnItemSelectListener {
        void onItemSelected(int index);
    }

    public interface OnContextMenuListener {
        /** Fills the menu for the track at itemId. */
        void onCreateContextMenuItem(ContextMenu menu, int itemId);
    }

    /**
     * Looks the row's views up once, so binding does not search the view tree again.
     */
    static final class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final View marker;

        RowHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            marker = view.findViewById(R.id.row_marker);
        }
    }

    private final LayoutInflater inflater;
    private final OnItemSelectListener selectListener;
    private final OnContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null, and then the list is empty.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, OnItemSelectListener selectListener,
                            OnContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.selectListener = selectListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the new playlist may differ in size and current track.
        notifyDataSetChanged();
    }

    /** The track at index, or null without one. */
    public AudioItem getItem(int index) {
        // Guards against both a missing playlist and an index outside it, so a stale position
        // yields null.
        return playlist != null && playlist.isValidIndex(index) ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectListener.onItemSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // The position is NO_POSITION while the row is being removed or the data is
                // changing, and then no menu entries are added.
                int index = holder.getAdapterPosition();
                if (index != RecyclerView.NO_POSITION) {
                    contextMenuListener.onCreateContextMenuItem(menu, index);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");
        String description = item != null ? item.description : null;
        // A null or empty description is hidden with GONE, so the title takes the row's space.
        holder.description.setText(description);
        holder.description.setVisibility(description != null && description.length() > 0
                ? View.VISIBLE : View.GONE);
        // Binding only happens while getItemCount is above zero, which needs a playlist, so
        // playlist is not null here.
        boolean current = position == playlist.getCurrentIndex();
        // INVISIBLE rather than GONE keeps the marker's space, so titles line up whether or not
        // the row is current.
        holder.marker.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        // The selected state lets a state-list background highlight the current row.
        holder.itemView.setSelected(current);
    }
}
