/*
 * Binds a Playlist to RecyclerView rows that are inflated from audio_list_row. Each row's text and
 * styling are read from the playlist at bind time. Each row holder is its own click and
 * context-menu listener, and it passes the row's adapter position to the two listeners given to
 * the constructor. The playlist can be swapped through setPlaylist, which rebinds every row. While
 * the playlist is null the list shows no rows.
 */
package com.zenmevik.gematakbirremix;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each track's title, and its description where it has one. The current
 * track's title is bold and the playing track's row is tinted. A tap plays the row's track; a
 * long press opens the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface OnItemClickListener {

        void onItemClick(int position);
    }

    public interface OnContextMenuCreateListener {

        void onCreateContextMenu(ContextMenu menu, int position);
    }

    /**
     * The high byte is the alpha, so the tint is partly transparent over the row.
     */
    private static final int PLAYING_ROW_COLOR = 0x331565C0;

    /**
     * May be null, in which case getItemCount reports zero rows and onBindViewHolder is never
     * reached.
     */
    Playlist playlist;
    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnContextMenuCreateListener menuListener;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                           OnContextMenuCreateListener menuListener, Playlist playlist) {

        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    /**
     * Rebinds every row, because the new playlist may differ anywhere and no finer change events
     * are sent.
     */
    public void setPlaylist(Playlist playlist) {

        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {

        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return new RowHolder(inflater.inflate(R.layout.audio_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {

        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // Bold is decided only when a row binds, so after the current index changes the rows must
        // be rebound for the bold to move.
        holder.title.setTypeface(null, (position == playlist.getCurrentIndex()) ? Typeface.BOLD : Typeface.NORMAL);
        boolean hasDescription = (item.description != null) && !item.description.isEmpty();
        // The text is set even when it will be hidden, so a recycled row never keeps an earlier
        // row's description.
        holder.description.setText(item.description);
        holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
        // Zero is a fully transparent color, which clears a tint left over from the recycled row's
        // previous track.
        holder.itemView.setBackgroundColor(playlist.isPlayingAt(position) ? PLAYING_ROW_COLOR : 0);
    }

    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;

        RowHolder(View itemView) {

            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title_text);
            description = (TextView) itemView.findViewById(R.id.description_text);
            // The holder serves as the listener, so each callback carries the position of whatever
            // item the holder currently shows, not the one it was created for.
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {

            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a row is being removed
            // or right after a data reset, and it is passed on as is.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {

            menuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
