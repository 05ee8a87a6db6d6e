/*
 * Binds a Playlist to RecyclerView rows and builds each row's context menu. onBindViewHolder reads
 * the item, its cache entry from the map named by cacheFile, and the playlist's current index and
 * playback state. Rows therefore show new state only after setPlaylist or a notify call. A tap
 * passes the adapter position to the listener. A long press lets the screen's callback add its
 * items first, then appends the adapter's actions with the row position as item id. Cache state is
 * looked up anew on every bind and every menu and never kept in the adapter.
 */
package com.mp3.master.kicau.burung.lengkap;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's rows: title, description with the cache state of a remote track, and an
 * indicator on the current track. A tap goes to the listener; a long press builds the context menu
 * through the callback and adds the play and cache actions (groups 11 to 19) that fit the row.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

  public interface AudioListAdapterListener {
    void onItemClick(int position);
  }

  public interface AudioListAdapterCallback {
    void onCreateItemContextMenu(ContextMenu menu, int position);
  }

  private final Context context;
  private final AudioListAdapterListener listener;
  private final AudioListAdapterCallback callback;
  private final int rowLayout;
  /** The cache map a screen selects is named after it, e.g. "Audio448540_cache.dat". */
  private final String cacheFile;
  private Playlist playlist;

  public PlaylistAdapter(Context context, AudioListAdapterListener listener, AudioListAdapterCallback callback, Playlist playlist, int rowLayout) {
    this.context = context;
    this.listener = listener;
    this.callback = callback;
    this.playlist = playlist;
    this.rowLayout = rowLayout;
    // Keyed by the context's class, so each screen reads its own cache map, and the same adapter
    // built with another screen reads another map.
    this.cacheFile = context.getClass().getSimpleName() + "_cache.dat";
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    // Rebinds every row; a null playlist empties the list, since getItemCount then returns 0.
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
    return new ViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, int position) {
    AudioItem item = getItem(position);
    holder.title.setText(item != null ? item.title : null);
    holder.description.setText(describe(item));
    // A null playlist means no row is current, so the indicator stays hidden.
    boolean current = playlist != null && playlist.isCurrentIndex(position);
    holder.itemView.setSelected(current);
    holder.indicator.setVisibility(current ? View.VISIBLE : View.GONE);
    if (current) {
      AudioService.PlaybackState state = playlist.playbackState;
      // Playing shows the equalizer and Paused shows pause; any other state, null included, shows
      // the play arrow.
      holder.indicator.setImageResource(state == AudioService.PlaybackState.Playing ? R.drawable.ic_equalizer_black_24dp
          : state == AudioService.PlaybackState.Paused ? R.drawable.ic_pause_black_24dp : R.drawable.ic_play_arrow_black_24dp);
    }
  }

  /**
   * The cache entry of a remote track; an empty entry for any other track.
   */
  private CacheItem cacheItem(AudioItem item) {
    AudioCacheMap map = AudioCacheService.getCacheMap(cacheFile);
    // A map that isn't loaded, a null item or a track that can't be cached all give the empty
    // entry, so callers never test for null.
    return map != null && item != null && item.isCacheable() ? map.getItem(item.uri) : CacheItem.empty();
  }

  private static boolean isPending(CacheItem entry) {
    return entry.state == CacheItem.CacheItemState.QUEUED || entry.state == CacheItem.CacheItemState.DOWNLOADING;
  }

  private CharSequence describe(AudioItem item) {
    if (item == null) return null;
    CacheItem entry = cacheItem(item);
    int label = 0;
    // Pending wins over pinned, and pinned wins over error: a pinned track that is being
    // downloaded again shows as downloading.
    if (isPending(entry)) label = R.string.status_downloading;
    else if (entry.pinned) label = R.string.audio_list_row_cached;
    else if (entry.state == CacheItem.CacheItemState.ERROR) label = R.string.audio_list_row_download_failed;
    // A label of 0 means the entry has no state to show, so the plain description is used,
    // possibly null.
    if (label == 0) return item.description;
    if (TextUtils.isEmpty(item.description)) return context.getString(label);
    // Both the description and the status are shown through the two-argument format string.
    return context.getString(R.string.audio_list_row_description_and_cache, item.description, context.getString(label));
  }

  /**
   * Adds the actions the screens handle as groups 11 to 19, with the position as item id.
   */
  private void addActions(ContextMenu menu, int position) {
    AudioItem item = getItem(position);
    if (item == null) return;
    // Reached only when getItem returned an item, which needs a non-null playlist.
    boolean current = playlist.isCurrentIndex(position);
    boolean playing = current && playlist.playbackState == AudioService.PlaybackState.Playing;
    boolean paused = current && playlist.playbackState == AudioService.PlaybackState.Paused;
    // Live streams can be cacheable but never get download actions.
    boolean downloadable = item.isCacheable() && !item.type.isLiveStream();
    CacheItem entry = cacheItem(item);
    boolean pending = isPending(entry);
    boolean cached = entry.pinned;

    // Actions are added in this order. A current, paused, pinned track gets groups 14, 15, 17, 18
    // and 19: play, play cached, stop, rewind and delete.
    if (!playing) menu.add(14, position, 0, R.string.audio_context_menu_play);
    if (cached && !playing) menu.add(15, position, 0, R.string.audio_context_menu_play_cached);
    if (playing) menu.add(16, position, 0, R.string.audio_context_menu_pause);
    if (playing || paused) menu.add(17, position, 0, R.string.audio_context_menu_stop);
    // Rewind is also offered when the track isn't current but its cache entry's value is above
    // zero.
    if (playing || paused || entry.value > 0) menu.add(18, position, 0, R.string.audio_context_menu_rewind);
    // Download actions appear only when there is no download under way and no pinned copy, so they
    // never sit beside cancel or delete.
    if (downloadable && !pending && !cached) {
      menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
      menu.add(12, position, 0, R.string.audio_context_menu_download);
    }
    if (pending) menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
    if (cached) menu.add(19, position, 0, R.string.audio_context_menu_delete_cached_copy);
  }

  /**
   * Inner class, so that it can reach the adapter's listener, callback and addActions.
   */
  public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
    final TextView title;
    final TextView description;
    final ImageView indicator;

    ViewHolder(View row) {
      super(row);
      title = (TextView) row.findViewById(R.id.title);
      description = (TextView) row.findViewById(R.id.description);
      indicator = (ImageView) row.findViewById(R.id.indicator);
      row.setOnClickListener(this);
      row.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onClick(View v) {
      listener.onItemClick(getAdapterPosition());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      int position = getAdapterPosition();
      // The callback runs first, so the screen's own items come before the adapter's.
      callback.onCreateItemContextMenu(menu, position);
      addActions(menu, position);
    }
  }
}
