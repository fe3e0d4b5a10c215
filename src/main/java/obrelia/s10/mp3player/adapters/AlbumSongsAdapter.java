/*
 * Lists an album's songs in a RecyclerView, one row per Song, and highlights the row for the song
 * that PlayerBroadcasts reports as current. A parallel array of song ids is rebuilt whenever the
 * list is replaced or the sections are updated. Row clicks pass that whole array, plus the clicked
 * position, to MusicController, so playback covers the full album. Each row also opens a bottom
 * sheet whose choices play, queue, add to a playlist, share, edit tags, set as ringtone, delete or
 * show info for that one song.
 */
package obrelia.s10.mp3player.adapters;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.appthemeengine.Config;

import obrelia.mp3player.MusicController;
import obrelia.mp3player.R;
import obrelia.s10.mp3player.bottomsheet.BottomSheetMenu;
import obrelia.s10.mp3player.delete.DeleteRequest;
import obrelia.s10.mp3player.concurrency.BackgroundExecutor;
import obrelia.s10.mp3player.model.Song;
import obrelia.s10.mp3player.model.ThemeHelper;
import obrelia.mp3player.utils.MpUtils;
import obrelia.mp3player.utils.NavigationHelper;
import obrelia.mp3player.utils.PlayerBroadcasts;
import obrelia.mp3player.utils.PlaylistBackup;
import obrelia.s10.mp3player.widgets.MusicVisualizer;
import obrelia.s10.mp3player.widgets.indexScroller.SectionItem;

import java.util.Collections;
import java.util.List;

public class AlbumSongsAdapter extends SectionedAdapter {

  private List<Song> songs;
  private Activity activity;
  /**
   * Holds song ids in the same order as songs. onClick indexes it by adapter position and
   * MusicController receives it whole, so it must be rebuilt whenever songs changes.
   */
  private long[] songIds;
  private long albumId;
  // 主题
  private String themeKey;
  private int titleColor;
  private int durationColor;
  private int highlightColor;
  private int menuColor;

  public AlbumSongsAdapter(Activity activity, List<Song> songs, long albumId) {
    this.songs = songs;
    this.activity = activity;
    // collectSongIds reads this.songs, so the list must be assigned first. A null list fails here,
    // even though getItemCount tolerates null.
    songIds = collectSongIds();
    this.albumId = albumId;
    themeKey = obrelia.mp3player.utils.ThemeHelper.getThemeKey(activity);
    // Theme colors are looked up once and kept in fields, so a later theme change reaches only a
    // newly built adapter.
    titleColor = Config.n(this.activity, themeKey);
    durationColor = Config.p(this.activity, themeKey);
    // Used for both the title and the visualizer of the row that matches the current song.
    highlightColor = ThemeHelper.getThemeColor(this.activity);
    menuColor = Config.D(this.activity, themeKey);
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return createItemHolder(parent, viewType);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
    bindItem((ItemHolder) viewHolder, position);
  }

  public ItemHolder createItemHolder(ViewGroup parent, int viewType) {
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    View view = inflater.inflate(R.layout.item_album_song, parent, false);
    return new ItemHolder(view);
  }

  public void bindItem(ItemHolder viewHolder, int position) {
    Song song = songs.get(position);
    viewHolder.title.setText(song.title);
    // The duration is divided by 1000 before formatting; for example, 215000 is passed on as 215.
    viewHolder.duration.setText(MpUtils.formatDuration(activity, song.duration / 1000));

    int trackNumber = song.trackNumber;
    // A track number of 0 is shown as a dash instead of the digit.
    if (trackNumber == 0) viewHolder.trackNumber.setText("-");
    else viewHolder.trackNumber.setText(String.valueOf(trackNumber));

    // 加载图像
    song.bindArtwork(viewHolder.bitRate);
    // 高亮正在播放的歌曲
    if (PlayerBroadcasts.songId == song.id) {
      // 设置标题为高亮颜色
      viewHolder.title.setTextColor(highlightColor);
      // 如果为播放，显示条状均衡器图标
      if (PlayerBroadcasts.isPlaying) {
        viewHolder.visualizer.setColor(highlightColor);
        viewHolder.visualizer.setVisibility(View.VISIBLE);
      } else {
        viewHolder.visualizer.setVisibility(View.GONE);
      }
    } else {
      // Both branches set the title color and the visualizer visibility. Holders are recycled, so
      // a row would otherwise keep the highlight it had for a previous song.
      viewHolder.title.setTextColor(titleColor);
      viewHolder.visualizer.setVisibility(View.GONE);
    }
  }

  @Override
  public int getItemCount() {
    // Reports zero rows when the list is null.
    return songs != null ? songs.size() : 0;
  }

  public long[] collectSongIds() {
    // Builds a new array on each call; an empty list yields an empty array.
    long[] ids = new long[songs.size()];
    for (int i = 0; i < songs.size(); i++) {
      ids[i] = songs.get(i).id;
    }
    return ids;
  }

  /**
   * Replaces the list and its id array together. Notifying the RecyclerView of the change is left
   * to the caller.
   */
  public void setSongs(List<Song> songs) {
    this.songs = songs;
    this.songIds = collectSongIds();
  }

  public class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    @BindView(R.id.song_title) protected TextView title;
    @BindView(R.id.song_duration) protected TextView duration;
    @BindView(R.id.iv_bitrate) protected ImageView bitRate;
    @BindView(R.id.trackNumber) protected TextView trackNumber;
    @BindView(R.id.visualizer) protected MusicVisualizer visualizer;
    @BindView(R.id.popup_menu) protected ImageView menu;
    @BindView(R.id.header_layout) protected LinearLayout headerLayout;
    /**
     * Non-null while this row's bottom sheet is open. The menu click handler ignores taps during
     * that time, and onDismiss clears the field.
     */
    private BottomSheetMenu popupMenu;

    public ItemHolder(View view) {
      super(view);
      ButterKnife.bind(this, view);
      trackNumber.setTextColor(Config.n(activity, themeKey));
      menu.setColorFilter(Config.D(activity, themeKey), PorterDuff.Mode.SRC_ATOP);
      duration.setTextColor(durationColor);
      // 设置 Menu
      setupMenu();
      // Only the song_layout area starts playback; the menu icon gets its own listener in
      // setupMenu.
      view.findViewById(R.id.song_layout).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
      // A holder with no adapter position, for example one being removed, drops the click.
      if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
      int position = getAdapterPosition();
      // 如果点击高亮歌曲则跳转到正在播放界面
      if (PlayerBroadcasts.songId == songIds[position] && PlayerBroadcasts.isPlaying) {
        // Tapping the song that is already playing opens the now-playing screen instead of
        // restarting it. A current song that is paused falls through to the else branch and is
        // played again from the album list, with albumId and the Album category.
        NavigationHelper.openNowPlaying(activity, false);
      } else {
        // 否则播放歌曲
        BackgroundExecutor.execute(() -> MusicController.playTracks(activity, songIds, position, albumId, MpUtils.MediaCategory.Album, false));
      }
    }

    private void setupMenu() {
      menu.setOnClickListener(view -> {
        if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
        // Prevents a second sheet from opening while one is already shown for this row.
        if (popupMenu != null) return;
        int position = getAdapterPosition();
        //弹出底部菜单
        final Song song = songs.get(position);
        // The song is read when the menu icon is tapped, for the sheet title. handleMenuItem reads
        // the adapter position again when an item is chosen.
        popupMenu = new BottomSheetMenu.Builder(activity, new BottomSheetMenu.Listener() {
          @Override
          public void onCreateMenu(MenuInflater inflater, Menu menu) {
            inflater.inflate(R.menu.popup_song, menu);
            // 显示菜单
            menu.findItem(R.id.popup_song_share).setVisible(true);
            menu.findItem(R.id.edit_tags).setVisible(true);
            menu.findItem(R.id.set_as_ringtone).setVisible(true);
            menu.findItem(R.id.popup_song_delete).setVisible(true);
            menu.findItem(R.id.song_info).setVisible(true);
          }

          @Override
          public void onMenuItemSelected(MenuItem item) {
            handleMenuItem(item);
          }

          @Override
          public void onDismiss() {
            // Clearing the reference on dismiss is what allows the next tap to open a new sheet.
            popupMenu = null;
          }
        }).setTitle(song.title).show();
      });
    }

    private void handleMenuItem(MenuItem item) {
      if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
      int position = getAdapterPosition();
      // 播放菜单事件
      switch (item.getItemId()) {
        case R.id.popup_song_play:
          // Unlike a row click, this path plays the list with album id -1 and the NA category
          // instead of albumId and Album.
          BackgroundExecutor.execute(() -> MusicController.playTracks(activity, songIds, position, -1, MpUtils.MediaCategory.NA, false));
          break;
        case R.id.popup_song_play_next:
          // Play next and add to queue both pass a one-element id array, so only this song is
          // queued, again with the -1 and NA source.
          MusicController.enqueueNext(activity, new long[] { songs.get(position).id }, -1, MpUtils.MediaCategory.NA);
          break;
        case R.id.popup_song_addto_queue:
          MusicController.enqueueEnd(activity, new long[] { songs.get(position).id }, -1, MpUtils.MediaCategory.NA);
          break;
        case R.id.popup_song_addto_playlist:
          PlaylistBackup.showAddToPlaylistDialog((FragmentActivity) activity, Collections.singletonList(songs.get(position).path));
          break;
        case R.id.set_as_ringtone:
          MpUtils.setRingtone((FragmentActivity) activity, songs.get(position));
          break;
        case R.id.popup_song_share:
          MpUtils.shareSong(activity, songs.get(position).path);
          break;
        case R.id.edit_tags:
          NavigationHelper.openSongTagEditor(activity, songs.get(position));
          break;
        case R.id.popup_song_delete:
          // The song is not deleted here. A DeleteRequest for this one song is published on the
          // shared player event subject, and a subscriber acts on it.
          PlayerBroadcasts.playerEventSubject.onNext(new DeleteRequest(activity, Collections.singletonList(songs.get(position))));
          break;
        case R.id.song_info:
          MpUtils.showSongInfoDialog(activity, songs.get(position)).show();
          break;
      }
    }
  }

  @Override
  protected List<? extends SectionItem> getItems() {
    // Gives the song list to the sectioned base class.
    return songs;
  }

  @Override
  protected void onSectionsUpdated() {
    // Rebuilding here keeps songIds aligned with songs after the base class updates its sections.
    songIds = collectSongIds();
  }
}
