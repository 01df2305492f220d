package com.belvotor.lagublackpinklengkap;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each with title and description. The current track has
 * a bold title and the now-playing indicator, which is dimmed unless the track is playing.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

  /**
   * Receives clicks on rows
   */
  public interface ItemClickListener {

    void onItemClick(int position);
  }

  /**
   * Fills the context menu of a row
   */
  public interface ItemContextMenuListener {

    void onCreateItemMenu(ContextMenu menu, int position);
  }

  // Alpha of the indicator of a current track that is not playing
  private static final float     IDLE_INDICATOR_ALPHA = 0.4f;

  private final LayoutInflater   inflater;
  private final ItemClickListener clickListener;
  private final ItemContextMenuListener contextMenuListener;
  private Playlist               playlist;

  /**
   * Constructor
   * 
   * @param context              Context for inflating rows
   * @param clickListener        Receives row clicks, or null
   * @param contextMenuListener  Fills row context menus, or null
   * @param playlist             The playlist, or null
   */
  public PlaylistAdapter(Context context, ItemClickListener clickListener,
      ItemContextMenuListener contextMenuListener, Playlist playlist) {

    this.inflater = LayoutInflater.from(context);
    this.clickListener = clickListener;
    this.contextMenuListener = contextMenuListener;
    this.playlist = playlist;
  }

  /**
   * Show another playlist
   * 
   * @param playlist             The playlist, or null
   */
  public void setPlaylist(Playlist playlist) {

    this.playlist = playlist;
    notifyDataSetChanged();
  }

  /**
   * Get the item of a row
   * 
   * @param position             The row
   * @return Object the AudioItem, or null for an invalid position
   */
  public Object getItem(int position) {

    return this.playlist != null ? this.playlist.getItem(position) : null;
  }

  @Override
  public int getItemCount() {

    return this.playlist != null ? this.playlist.size() : 0;
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

    View view = this.inflater.inflate(R.layout.audio_list_row, parent, false);
    return new ViewHolder(view);
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, int position) {

    AudioItem item = (AudioItem) getItem(position);
    String title = item != null ? item.title : null;
    String description = item != null ? item.description : null;

    holder.title.setText(title != null ? title : "");
    holder.description.setText(description != null ? description : "");
    holder.description.setVisibility(description != null && description.length() > 0
        ? View.VISIBLE : View.GONE);

    boolean current = this.playlist != null && position == this.playlist.getCurrentIndex();
    boolean playing = current
        && this.playlist.playerState == AudioService.PlaybackState.Playing;

    holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
    holder.itemView.setActivated(current);
    if (holder.indicator != null) {
      holder.indicator.setVisibility(current ? View.VISIBLE : View.GONE);
      holder.indicator.setAlpha(playing ? 1f : IDLE_INDICATOR_ALPHA);
    }
  }

  /**
   * Holds the views of a row and forwards its clicks and context menu
   */
  public class ViewHolder extends RecyclerView.ViewHolder
                          implements View.OnClickListener, View.OnCreateContextMenuListener {

    final ImageView indicator;
    final TextView  title;
    final TextView  description;

    ViewHolder(View itemView) {

      super(itemView);
      this.indicator = (ImageView) itemView.findViewById(R.id.indicator);
      this.title = (TextView) itemView.findViewById(R.id.row_title);
      this.description = (TextView) itemView.findViewById(R.id.row_description);
      itemView.setOnClickListener(this);
      itemView.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onClick(View v) {

      if (clickListener != null) {
        clickListener.onItemClick(getAdapterPosition());
      }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

      if (contextMenuListener != null) {
        contextMenuListener.onCreateItemMenu(menu, getAdapterPosition());
      }
    }
  }
}
