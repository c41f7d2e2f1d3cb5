/*
 * Binds each row to the playlist item at the same index, so an adapter position is an item index,
 * and that index is what the click and menu callbacks receive. The current track's row gets a bold
 * title, the row_current background and the selected state; every other row gets a normal title, a
 * transparent background (color 0) and no selection. setPlaylist swaps the whole list and redraws
 * all rows.
 */
package com.Cydelor.Musicofflineeminem;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The track list: a row shows a track's title and description and marks the current track. A tap
 * plays the track; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

	public interface OnTrackClickListener {
		void onTrackClicked(int index);
	}

	public interface ContextMenuProvider {
		void buildContextMenu(ContextMenu menu, int position);
	}

	public Playlist playlist;
	private final LayoutInflater inflater;
	private final OnTrackClickListener clickListener;
	private final ContextMenuProvider menuProvider;
	private final int currentColor;

	public PlaylistAdapter(Context context, OnTrackClickListener clickListener, ContextMenuProvider menuProvider,
			Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuProvider = menuProvider;
		this.playlist = playlist;
		this.currentColor = ContextCompat.getColor(context, R.color.row_current);
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		// A null playlist gives zero rows, so onBindViewHolder never reads a null playlist.
		return (playlist == null) ? 0 : playlist.size();
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TrackHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		boolean current = playlist.isCurrent(position);
		holder.title.setText(item.title);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(item.description);
		// An empty description is set to GONE, so the row shrinks to the title instead of keeping
		// a blank line.
		holder.description.setVisibility(item.description.isEmpty() ? View.GONE : View.VISIBLE);
		// Background and selection are set on every bind, both on and off, because a recycled
		// holder still carries the look of the row it showed before.
		holder.itemView.setBackgroundColor(current ? currentColor : 0);
		holder.itemView.setSelected(current);
	}

	class TrackHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {

		final TextView title;
		final TextView description;

		TrackHolder(View view) {
			super(view);
			title = (TextView) view.findViewById(R.id.row_title);
			description = (TextView) view.findViewById(R.id.row_description);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			// NO_POSITION means the holder maps to no item at the moment, for instance while its
			// row is being removed, so the tap is dropped.
			if (getAdapterPosition() != RecyclerView.NO_POSITION) {
				clickListener.onTrackClicked(getAdapterPosition());
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			// Same guard as onClick: a holder without a position adds no menu entries.
			if (getAdapterPosition() != RecyclerView.NO_POSITION) {
				menuProvider.buildContextMenu(menu, getAdapterPosition());
			}
		}
	}
}
