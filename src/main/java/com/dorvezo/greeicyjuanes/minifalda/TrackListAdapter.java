/*
 * RecyclerView adapter that reads rows straight from the Playlist it holds; setPlaylist swaps that
 * Playlist and redraws every row. Each ViewHolder finds its TextViews once, listens for taps and
 * context menus, and forwards the adapter position to whichever listener was given.
 */
package com.dorvezo.greeicyjuanes.minifalda;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a Playlist's tracks in rows of the given layout. A row layout holds a TextView
 * android:id="@android:id/text1" for the title and, where it has room, one
 * android:id="@android:id/text2" for the description. The current track's row is activated and
 * its title bold. A tap reports the row's position, a long press opens the context menu that the
 * OnTrackMenuListener fills.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.ViewHolder> {

	public interface OnTrackSelectedListener {
		void onTrackSelected(int position);
	}

	public interface OnTrackMenuListener {
		void onCreateTrackMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final OnTrackSelectedListener selectedListener;
	private final OnTrackMenuListener menuListener;
	private final int rowLayoutId;
	/**
	 * May be null; getItem and getItemCount then behave as for an empty list.
	 */
	private Playlist playlist;

	public TrackListAdapter(Context context, OnTrackSelectedListener selectedListener,
			OnTrackMenuListener menuListener, Playlist playlist, int rowLayoutId) {
		this.inflater = LayoutInflater.from(context);
		this.selectedListener = selectedListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// The whole list is rebound because the new playlist can differ in every row.
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView adds the row itself; parent is still passed
		// so the layout's params are kept.
		return new ViewHolder(inflater.inflate(rowLayoutId, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = getItem(position);
		// playlist is read without a null check; binding only happens for positions below
		// getItemCount, which is 0 without a playlist.
		boolean current = playlist.isCurrentItem(position);
		holder.title.setText(item != null ? item.title : null);
		// Rows are recycled, so the typeface and the activated state are set on every bind,
		// including back to normal for rows that are not current.
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		// findViewById gives null when the row layout has no text2.
		if (holder.description != null)
			holder.description.setText(item != null ? item.description : null);
		holder.itemView.setActivated(current);
	}

	public class ViewHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		ViewHolder(View view) {
			super(view);
			title = (TextView) view.findViewById(android.R.id.text1);
			description = (TextView) view.findViewById(android.R.id.text2);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			// NO_POSITION comes while the row is being removed or the data changed before the next
			// layout; such taps are dropped, as are taps with no listener set.
			int position = getAdapterPosition();
			if (position != RecyclerView.NO_POSITION && selectedListener != null)
				selectedListener.onTrackSelected(position);
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			int position = getAdapterPosition();
			if (position != RecyclerView.NO_POSITION && menuListener != null)
				menuListener.onCreateTrackMenu(menu, position);
		}
	}
}
