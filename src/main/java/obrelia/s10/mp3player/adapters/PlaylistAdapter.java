/*
 * Shows playlists, each row with cover art, a song-count line, a type badge and an overflow button
 * that opens a bottom-sheet menu to play, queue, add to a playlist, rename or delete. Row 0 also
 * hosts a single shared header view and, on one tab, a banner ad. Type 0 playlists resolve their
 * songs through Playlist.getSongs and go to MusicController. Other types load track lists from the
 * playlist database and refresh them from the video store on an IO thread, then open a sheet or
 * the floating player on the main thread.
 */
package obrelia.s10.mp3player.adapters;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import io.reactivex.functions.Function;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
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

import com.annimon.stream.function.ToLongFunction;
import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.afollestad.appthemeengine.Config;
import com.bumptech.glide.Glide;

import obrelia.mp3player.MusicController;
import obrelia.mp3player.R;
import obrelia.s10.mp3player.ads.BannerAdManager;
import obrelia.s10.mp3player.bottomsheet.BottomSheetMenu;
import obrelia.s10.mp3player.concurrency.BackgroundExecutor;
import obrelia.s10.mp3player.model.Playlist;
import obrelia.s10.mp3player.model.Song;
import obrelia.s10.mp3player.model.ThemeHelper;
import obrelia.mp3player.provider.PlaylistDatabase;
import obrelia.mp3player.utils.Analytics2;
import obrelia.mp3player.utils.AppPreferences;
import obrelia.mp3player.utils.MpUtils;
import obrelia.mp3player.utils.NavigationHelper;
import obrelia.mp3player.utils.PermissionUtils;
import obrelia.mp3player.utils.PlayerBroadcasts;
import obrelia.mp3player.utils.PlaylistBackup;
import obrelia.mp3player.utils.ViewUtils;
import obrelia.s10.mp3player.youtube.dao.DataRepositories;
import obrelia.s10.mp3player.youtube.media.PlayerLauncher;
import obrelia.s10.mp3player.youtube.model.Tracker;
import obrelia.mp3player.youtube.playback.FloatPlayerManager;
import obrelia.mp3player.youtube.playback.YoutubePlayerManager;
import obrelia.s10.mp3player.youtube.sheet.PlaylistMenuSheet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class PlaylistAdapter extends RecyclerView.Adapter {

  private FragmentActivity activity;
  /**
   * Backing list; setPlaylists refills this same object rather than replacing it, so callers that
   * hold it see the new contents.
   */
  private List<Playlist> playlists;
  /**
   * A single view that is moved into whichever holder is bound at position 0; it can sit in only
   * one parent at a time.
   */
  private View headerView;

  private int artistColor;

  private int accentColor;

  private int titleColor;
  private String themeName;
  private Drawable defaultArt;
  private int artSize;

  private String favouriteTitle;
  private String favouriteOnlineTitle;

  private boolean useBlurIcons;

  int[] transparentColors = {R.color.pink_transparent, R.color.green_transparent, R.color.blue_transparent, R.color.red_transparent, R.color.purple_transparent};

  public class ItemHolder extends RecyclerView.ViewHolder {


    @BindView(R.id.album_title) protected TextView title;
    @BindView(R.id.album_artist) protected TextView artist;
    @BindView(R.id.album_art) protected ImageView albumArt;
    @BindView(R.id.popup_menu) protected ImageView popupMenu;
    @BindView(R.id.ad_layout) protected LinearLayout adWrapper;
    @BindView(R.id.header_layout) protected LinearLayout headerLayout;
    @BindView(R.id.playlist_type_icon) protected ImageView playlistTypeIcon;

    /**
     * The sheet opened from this row's overflow button; it is reset to null when that sheet is
     * dismissed.
     */
    private BottomSheetMenu popupHelper;

    public ItemHolder(View view) {
      super(view);

      ButterKnife.bind(this, view);
      // The accent tint is set once per holder because it is the same for every row.
      popupMenu.setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Runs on every bind, so both listeners are replaced and act on the playlist this holder now
     * shows. A click opens local details for type 0, YouTube playlist details for type 1, and does
     * nothing for any other type.
     */
    public void bindPlaylist(Playlist playlist) {
      itemView.setOnClickListener((v) -> {
        if (playlist.type == 0) {
          // The pair's name is built from the click-time adapter position, the same suffix
          // bindItemHolder uses for albumArt's transition name, so the shared-element animation
          // can find its view.
          NavigationHelper.showPlaylistDetail(activity, playlist, new Pair<View, String>(albumArt, "transition_playlist_art" + getAdapterPosition()));
        }
        else if (playlist.type == 1) {
          // The playlist id is narrowed to int for the YouTube model, and the local song count
          // carries over as its tracker count.
          obrelia.s10.mp3player.youtube.model.Playlist ytPlayist = new obrelia.s10.mp3player.youtube.model.Playlist((int) playlist.playlistId, playlist.name);
          ytPlayist.setTrackerCount(playlist.songCount);
          PlayerLauncher.showYoutubePlaylistDetails(activity, ytPlayist);
        }
      });

      setupPopupMenu(playlist);
    }

    private void setupPopupMenu(Playlist playlist) {
      popupMenu.setOnClickListener((v) -> {
        Analytics2.trackEvent(activity, "Playlist\u66f4\u591a", "\u70b9\u51fb");
        popupHelper = new BottomSheetMenu.Builder(activity, new BottomSheetMenu.Listener() {
          @Override
          public void onCreateMenu(MenuInflater inflater, Menu menu) {
            inflater.inflate(R.menu.popup_song, menu);

            // Delete and rename become visible only for playlists whose id maps to NativeList and
            // whose row is beyond the first three; this is the only place in this code that sets
            // them visible.
            int position = getAdapterPosition();
            if (Playlist.PlaylistType.fromId(playlists.get(position).playlistId) == Playlist.PlaylistType.NativeList && position > 2) {
              menu.findItem(R.id.popup_delete).setVisible(true);
              menu.findItem(R.id.popup_rename).setVisible(true);
            }

            int updateSongsType = AppPreferences.getInstance(activity).getPlayerType();
            // Play next and add to queue are hidden for every non-local playlist, and for a local
            // one whenever the player-type preference is nonzero; only type 0 with preference 0
            // keeps them.
            if ((playlist.type == 0 && updateSongsType != 0) || playlist.type != 0) {
              menu.findItem(R.id.popup_song_play_next).setVisible(false);
              menu.findItem(R.id.popup_song_addto_queue).setVisible(false);
            }

            // Playlist id -4 gets no add-to-playlist entry. The same id is played from the
            // history store below.
            if (playlist.playlistId == -4L) {
              menu.findItem(R.id.popup_song_addto_playlist).setVisible(false);
            }
          }

          @Override
          public void onMenuItemSelected(MenuItem item) {
            onPopupItemSelected(item);
          }

          @Override
          public void onDismiss() {
            popupHelper = null;
          }
        })
         .setTitle(playlist.name)
         .show();

      });
    }

    private void onPopupItemSelected(MenuItem item) {
      // The position is read again when an item is picked because rows may have moved while the
      // sheet was open; a row already removed gives NO_POSITION and nothing happens.
      int position = getAdapterPosition();
      if (position == RecyclerView.NO_POSITION) {
        return;
      }

      final Playlist playlist = playlists.get(position);
      switch (item.getItemId()) {
        case R.id.popup_delete:
          Analytics2.trackEvent(activity, "Playlist\u66f4\u591a", "Delete");
          MpUtils.confirmDeletePlaylist(activity, playlist);
          break;

        case R.id.popup_rename:
          Analytics2.trackEvent(activity, "Playlist\u66f4\u591a", "Rename");
          MpUtils.showRenamePlaylistDialog(activity, playlist);
          break;

        case R.id.popup_song_addto_playlist:
          Analytics2.trackEvent(activity, "Playlist\u66f4\u591a", "Add to playlist");
          if (playlist.type == 0) {
            // If getSongs emits nothing, first supplies an empty list, so the dialog still opens,
            // with no paths; otherwise each song contributes its file path.
            playlist.getSongs()
             .first(Collections.emptyList())
             .map((Function<List<Song>, List>) songs -> Stream.of(songs).map((com.annimon.stream.function.Function<Song, String>) song -> song.path).toList())
             .observeOn(AndroidSchedulers.mainThread())
             .subscribe(tracks -> {
               PlaylistBackup.showAddToPlaylistDialog(activity, tracks);
             }, com.google.devtools.build.android.desugar.runtime.ThrowableExtension::printStackTrace);
          }
          else {
            // The callable runs on the IO scheduler, which is why blockingFirst is acceptable
            // here. Stored tracks are matched by id against one batch query of the video store. A
            // match overwrites artist, title and duration; with no match the stored track stays as
            // it is. Example: with stored tracks a and b and only b in the store, a is unchanged
            // and b takes the store's metadata.
            io.reactivex.Single.fromCallable(() -> {
              List<Tracker> trackers = (List<Tracker>) PlaylistDatabase.loadPlaylistYoutubeTracks((int) playlist.playlistId).blockingFirst(Collections.emptyList());
              List<String> idList = new ArrayList<>();
              for (Tracker tracker : trackers) {
                idList.add(tracker.getId());
              }

              List<Tracker> trackersFromDB = DataRepositories.getInstance().getVideoDao().queryByIds(idList);

              return Stream.of(trackers)
                           .map((com.annimon.stream.function.Function<Tracker, Tracker>) track -> {
                             Optional tracker = Stream.of(trackersFromDB)
                                                        .filter((com.annimon.stream.function.Predicate<Tracker>) t -> t.getId().equals(track.getId()))
                                                        .findFirst();

                             if (tracker != null && tracker.isPresent()) {
                               Tracker t = (Tracker) tracker.get();
                               track.setArtist(t.getArtist());
                               track.setTitle(t.getTitle());
                               track.setDuration(t.getDuration());
                             }

                             return track;
                           })
                           .toList();
            })
             .subscribeOn(Schedulers.io())
             .observeOn(AndroidSchedulers.mainThread())
             .subscribe(trackers -> {
               new PlaylistMenuSheet.Builder(activity)
                .setTitle(activity.getString(R.string.add_to_playlist))
                .setSongs(trackers)
                .showSheet();

             }, com.google.devtools.build.android.desugar.runtime.ThrowableExtension::printStackTrace);
          }

          break;

        case R.id.popup_song_play_next:
          Analytics2.trackEvent(activity, "Playlist\u66f4\u591a", "PlayNext");
          // loadTrackIds already subscribes on IO; observeOn brings the enqueue call back to the
          // main thread.
          loadTrackIds(playlist).observeOn(AndroidSchedulers.mainThread()).subscribe((long[] tracks) -> {
            MusicController.enqueueNext(activity, tracks, -1L, MpUtils.MediaCategory.NA);
          }, com.google.devtools.build.android.desugar.runtime.ThrowableExtension::printStackTrace);
          break;

        case R.id.popup_song_play:
          Analytics2.trackEvent(activity, "Playlist\u66f4\u591a", "Play");
          if (playlist.type == 0) {
            loadTrackIds(playlist).observeOn(AndroidSchedulers.mainThread()).subscribe((long[] tracks) -> {
              // The ids arrive on the main thread, and the start of playback is then handed to the
              // background executor.
              BackgroundExecutor.execute(() -> {
                MusicController.playTracks(activity, tracks, 0, -1L, MpUtils.MediaCategory.NA, false);
              });
            }, com.google.devtools.build.android.desugar.runtime.ThrowableExtension::printStackTrace);
          }
          else {
            // The floating player needs overlay permission; without it only the permission dialog
            // appears and no tracks are loaded.
            if (!PermissionUtils.canDrawOverlays(activity)) {
              PermissionUtils.showOverlayPermissionDialog(activity);
              return;
            }

            io.reactivex.Single.fromCallable(() -> {
              // Id -4 (YouTube history) is read from the history store instead of the playlist
              // tables. Its tracks skip the refresh from the video store.
              if (playlist.playlistId == -4L) {
                return DataRepositories.getInstance()
                                       .getHistory()
                                       .getTrackers(-1);
              }

              List<Tracker> trackers = (List<Tracker>) PlaylistDatabase.loadPlaylistYoutubeTracks((int) playlist.playlistId).blockingFirst(Collections.emptyList());
              List<String> idList = new ArrayList<>();
              for (Tracker tracker : trackers) {
                idList.add(tracker.getId());
              }

              List<Tracker> trackersFromDB = DataRepositories.getInstance().getVideoDao().queryByIds(idList);

              return Stream.of(trackers)
                           .map((com.annimon.stream.function.Function<Tracker, Tracker>) track -> {
                             Optional tracker = Stream.of(trackersFromDB)
                                                        .filter((com.annimon.stream.function.Predicate<Tracker>) t -> t.getId().equals(track.getId()))
                                                        .findFirst();

                             if (tracker != null && tracker.isPresent()) {
                               Tracker t = (Tracker) tracker.get();
                               track.setArtist(t.getArtist());
                               track.setTitle(t.getTitle());
                               track.setDuration(t.getDuration());
                             }

                             return track;
                           })
                           .toList();
            })
             .subscribeOn(Schedulers.io())
             .observeOn(AndroidSchedulers.mainThread())
             .subscribe(xiamiSongs -> {
               // An empty result, such as a playlist with no stored tracks, starts nothing and
               // skips the second analytics event.
               if (xiamiSongs.size() == 0) {
                 return;
               }

               Analytics2.trackEvent(activity, "Online歌曲播放方式", "Shuffle All");
               YoutubePlayerManager.getInstance().setPlaylist(xiamiSongs);
               FloatPlayerManager.getInstance().show();
               PlayerLauncher.resumePlayback(activity);
             }, com.google.devtools.build.android.desugar.runtime.ThrowableExtension::printStackTrace);
          }

          break;


        case R.id.popup_song_addto_queue:
          Analytics2.trackEvent(activity, "Playlist\u66f4\u591a", "Add to queue");
          loadTrackIds(playlist).observeOn(AndroidSchedulers.mainThread()).subscribe((long[] tracks) -> {
            MusicController.enqueueEnd(activity, tracks, -1L, MpUtils.MediaCategory.NA);
          }, com.google.devtools.build.android.desugar.runtime.ThrowableExtension::printStackTrace);
          break;

      }
    }

    /**
     * The banner is shown only if the manager has one ready; otherwise the row falls back to
     * hideAd, so a recycled row does not keep a stale banner.
     */
    public void showAd() {
      if (BannerAdManager.getInstance().hasBanner()) {
        adWrapper.setVisibility(View.VISIBLE);
        BannerAdManager.getInstance().showBanner(activity, adWrapper);
      }
      else {
        hideAd();
      }
    }

    public void hideAd() {
      adWrapper.setVisibility(View.GONE);
      // Emptying the wrapper matters for recycled holders that showed a banner while bound at
      // position 0.
      if (adWrapper.getChildCount() > 0) {
        adWrapper.removeAllViews();
      }
    }
  }

  @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    bindItemHolder((ItemHolder) holder, position);
  }

  @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return createItemHolder(parent, viewType);
  }

  /**
   * Resolves the theme-dependent values once; later binds read these fields instead of querying
   * the theme for each row.
   */
  public PlaylistAdapter(FragmentActivity activity, List<Playlist> playlists, View headerView) {
    this.playlists = playlists;
    this.activity = activity;
    this.headerView = headerView;

    new Random().nextInt(transparentColors.length);

    themeName = obrelia.mp3player.utils.ThemeHelper.getThemeKey(activity);
    defaultArt =
     AppCompatResources.getDrawable(activity, ThemeHelper.resolveSongIcon(this.activity, themeName, false, false));
    accentColor = Config.D(this.activity, themeName);
    titleColor = Config.n(this.activity, themeName);
    artistColor = Config.p(this.activity, themeName);
    // Cover art is decoded at 50dp converted to pixels, the size passed to Glide's override in
    // bindItemHolder.
    artSize = com.obrobex.funnyad.effects.DensityUtils.dpToPx(this.activity, 50.0F);
    // Light themes select the blur variants of the favourite icons in bindItemHolder.
    useBlurIcons = ThemeHelper.isLightTheme(this.activity);

    // Favourite playlists are recognised by comparing each playlist's name with these localised
    // strings.
    favouriteTitle = activity.getString(R.string.my_favourite_title);
    favouriteOnlineTitle = activity.getString(R.string.my_favourite_online_title);
  }

  public ItemHolder createItemHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_playlist, parent, false);
    ItemHolder holder = new ItemHolder(view);
    return holder;
  }

  public void bindItemHolder(ItemHolder holder, int position) {
    Playlist playlist = playlists.get(position);
    // A matching name gets a fixed title and a built-in icon instead of loaded art. For example, a
    // playlist named favouriteOnlineTitle shows the online-favourite icon, in its blur or white
    // variant depending on the theme.
    if (favouriteTitle.equals(playlist.name)) {
      holder.title.setText(activity.getString(R.string.my_favourite));
      holder.albumArt.setImageDrawable(AppCompatResources.getDrawable(activity, useBlurIcons ? R.drawable.ic_my_favourite_blur : R.drawable.ic_my_favourite_white));
    }
    else if (favouriteOnlineTitle.equals(playlist.name)) {
      holder.title.setText(R.string.my_favourite_online_title);
      holder.albumArt.setImageDrawable(AppCompatResources.getDrawable(activity, useBlurIcons ? R.drawable.favorite_online_blur : R.drawable.favorite_online_white));
    }
    else {
      holder.title.setText(playlist.name);
      // A custom icon wins over the cover song; both loads show defaultArt while loading and on
      // error.
      if (playlist.icon != null) {
        Glide.with(activity.getApplicationContext())
         .load(playlist.icon)
         .asBitmap()
         .placeholder(defaultArt)
         .error(defaultArt)
         .centerCrop()
         .override(artSize, artSize)
         .into(holder.albumArt);
      }
      else {
        Glide.with(activity.getApplicationContext())
         .load(playlist.coverSong)
         .asBitmap()
         .placeholder(defaultArt)
         .error(defaultArt)
         .centerCrop()
         .override(artSize, artSize)
         .into(holder.albumArt);
      }
    }

    // The badge depends on type: 0 hides it, 1 shows a cloud tinted with the primary colour, 2
    // shows it with whatever image it already holds, and any other value leaves its visibility
    // unchanged.
    switch (playlist.type) {
      case 0:
        holder.playlistTypeIcon.setVisibility(View.GONE);
        break;

      case 1:
        holder.playlistTypeIcon.setVisibility(View.VISIBLE);
        holder.playlistTypeIcon.setImageResource(R.drawable.icon_cloud);
        com.afollestad.appthemeengine.util.TintHelper.setTint(holder.playlistTypeIcon.getDrawable(), ThemeHelper.getPrimaryColor(activity));
        break;

      case 2:
        holder.playlistTypeIcon.setVisibility(View.VISIBLE);
        break;

    }

    String songCountText = MpUtils.getQuantityText(activity, R.plurals.Nsongs, playlist.songCount);
    holder.artist.setText(songCountText);
    holder.title.setTextColor(titleColor);
    holder.artist.setTextColor(artistColor);

    // Transition names exist only from Lollipop on; the position suffix keeps each row's art name
    // distinct.
    if (MpUtils.isLollipopOrLater()) {
      holder.albumArt.setTransitionName("transition_playlist_art" + position);
    }

    // Show banner ad
    if (position == 0 && PlayerBroadcasts.currentTab == (PlayerBroadcasts.playerTypeListening ? 1 : 0) + 1) {
      holder.showAd();
    }
    else {
      holder.hideAd();
    }

    // Show the header
    if (position == 0) {
      // The shared header may still sit in another holder's layout from an earlier bind; detaching
      // it first avoids the exception addView throws for a view that already has a parent.
      ViewUtils.removeFromParent(headerView);

      holder.headerLayout.addView(headerView);
      holder.headerLayout.setVisibility(View.VISIBLE);
    }
    else {
      // A holder that once served position 0 may still hold the header, so every other row drops
      // it.
      if (holder.headerLayout.getChildCount() > 0) {
        holder.headerLayout.removeAllViews();
      }

      holder.headerLayout.setVisibility(View.GONE);
    }

    // Listeners are attached last, after all views for this position are set.
    holder.bindPlaylist(playlist);
  }


  /**
   * Maps the playlist's songs to their ids in order; when the source emits nothing, the result is
   * an empty array. The chain subscribes on IO, so callers add observeOn for the thread that uses
   * the ids.
   */
  public io.reactivex.Single<long[]> loadTrackIds(Playlist playlist) {
    return playlist.getSongs()
                   .first(Collections.emptyList())
                   .map((Function<List<Song>, long[]>) songs -> Stream.of(songs).mapToLong((ToLongFunction<Song>) song -> song.id).toArray())
                   .subscribeOn(Schedulers.io());
  }

  @Override
  public int getItemCount() {
    // A null list shows no rows rather than failing.
    return playlists != null ? playlists.size() : 0;
  }

  /**
   * Copies into the existing list and does not notify the adapter, so callers must request a
   * redraw. The argument must not be the backing list itself, since clear runs before addAll.
   */
  public void setPlaylists(List<Playlist> playlists) {
    this.playlists.clear();
    this.playlists.addAll(playlists);
  }

  /**
   * Returns the live backing list, not a copy; changes made through it reach the adapter without
   * any notification.
   */
  public List<Playlist> getPlaylists() {
    return playlists;
  }

}
