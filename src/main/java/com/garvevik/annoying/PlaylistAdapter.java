/*
 * Shows each track of a playlist as a plain text row built in code, with no layout file. Rows pass
 * taps and context-menu requests to the two listeners, along with the row's adapter position. The
 * current-track mark is drawn at bind time, so a moved cursor shows only after the rows are
 * rebound, e.g. through setPlaylist.
 */
package com.garvevik.annoying;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of the playlist. A tap plays the track, a long press opens its context menu,
 * and the current track's row is marked.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    static class TrackHolder extends RecyclerView.ViewHolder {
        final TextView titleView;

        TrackHolder(TextView titleView) {
            super(titleView);
            this.titleView = titleView;
        }
    }

    private final Context context;
    private final OnTrackClickListener clickListener;
    private final OnTrackMenuListener menuListener;
    private Playlist playlist;

    PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackMenuListener menuListener,
                    Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // A null playlist shows no rows, so onBindViewHolder is not asked for a row of it.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView row = new TextView(context);
        // 16 dp turned into pixels for this screen, e.g. 32 px at a density of 2.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                context.getResources().getDisplayMetrics());
        row.setPadding(padding, padding, padding, padding);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        final TrackHolder holder = new TrackHolder(row);
        // The position is read at tap time rather than captured, since rows are reused. It can be
        // NO_POSITION (-1) while the adapter is updating.
        row.setOnClickListener(view -> clickListener.onTrackClick(holder.getAdapterPosition()));
        row.setOnCreateContextMenuListener((menu, view, menuInfo) ->
                menuListener.onCreateTrackMenu(menu, holder.getAdapterPosition()));
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = position == playlist.getCurrentIndex();
        // The current row gets a play sign, bold text and an opaque highlight. Other rows are
        // reset to plain text on a transparent background, since rows are reused.
        holder.titleView.setText(current ? "\u25B6 " + item.title : item.title);
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.titleView.setBackgroundColor(current ? 0xFFFFE082 : 0x00000000);
        holder.titleView.setTextColor(0xFF212121);
    }
}
