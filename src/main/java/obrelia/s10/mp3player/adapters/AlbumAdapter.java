/*
 * Binds a list of AlbumArt items to a two-column grid of cards that show the album's name, source
 * text and cover art, which Glide loads with a themed placeholder. The theme colors, placeholder
 * and card width are worked out once in the constructor and then applied by each holder as it is
 * created. The card at adapter position 2 also hosts an ad from AlbumCardAdManager. Tapping a card
 * opens the album detail with a shared-element transition named by position. The popup button
 * opens a bottom sheet whose actions first load the album's songs from DataManager on an io thread
 * and then play, queue or add them to a playlist on the main thread.
 */
package obrelia.s10.mp3player.adapters;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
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

import com.annimon.stream.function.ToLongFunction;
import com.annimon.stream.Stream;
import com.afollestad.appthemeengine.Config;
import com.bumptech.glide.Glide;
import com.obrobex.funnyad.effects.DensityUtils;

import obrelia.mp3player.R;
import obrelia.mp3player.MusicController;
import obrelia.s10.mp3player.concurrency.BackgroundExecutor;
import obrelia.s10.mp3player.ads2.AdConfig;
import obrelia.s10.mp3player.repository.DataManager;
import obrelia.mp3player.utils.Analytics2;
import obrelia.mp3player.utils.MpUtils;
import obrelia.mp3player.utils.NavigationHelper;
import obrelia.mp3player.utils.PlaylistBackup;
import obrelia.s10.mp3player.ads.AlbumCardAdManager;
import obrelia.s10.mp3player.bottomsheet.BottomSheetMenu;
import obrelia.s10.mp3player.model.AlbumArt;
import obrelia.s10.mp3player.model.Song;
import obrelia.s10.mp3player.model.ThemeHelper;
import obrelia.s10.mp3player.widgets.SectionIndexer2;
import obrelia.s10.mp3player.widgets.indexScroller.SectionItem;

import java.util.Collections;
import java.util.List;

public class AlbumAdapter extends SectionedAdapter<AlbumAdapter.AlbumViewHolder> implements SectionIndexer2 {

    /**
     * These colors are applied in each holder's constructor, not on each bind, so a holder keeps
     * the colors it was created with.
     */
    private int titleColor;
    private int subtitleColor;
    private int popupMenuColor;
    private Drawable placeholder;
    private int itemWidth;
    private final int albumArtSize;
    private Activity activity;
    private String themeKey;
    /**
     * Held by reference; after setAlbums replaces it, the caller must notify the adapter itself,
     * because the setter only swaps the field.
     */
    private List<AlbumArt> albums;

    public AlbumAdapter(Activity activity, List<AlbumArt> data) {
        this.albums = data;
        this.activity = activity;
        this.themeKey = obrelia.mp3player.utils.ThemeHelper.getThemeKey(activity);

        placeholder = AppCompatResources.getDrawable(this.activity, ThemeHelper.getAlbumsIcon(this.activity));

        titleColor = Config.n(this.activity, this.themeKey);
        subtitleColor = Config.p(this.activity, this.themeKey);
        popupMenuColor = Config.D(this.activity, this.themeKey);

        albumArtSize = AdConfig.getBannerInterval(activity);
        // two columns: screen width minus 15dp spacing, halved
        itemWidth = (DensityUtils.getScreenWidth(activity) - DensityUtils.dpToPx(activity, 15.0F)) / 2;
    }

    public List<AlbumArt> getAlbums() {
        return albums;
    }

    @Override
    public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_album_grid, parent, false);
        return new AlbumViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AlbumViewHolder holder, int position) {
        // Title comes from name and the subtitle from source; the same list index is used by
        // onClick and the popup through getAdapterPosition.
        AlbumArt album = albums.get(position);
        holder.titleView.setText(album.name);
        holder.artistView.setText(album.source);

        // The AlbumArt object itself is the Glide model, and the same placeholder is shown while
        // loading and on failure; using the application context ties the request to the
        // application rather than to this activity's lifecycle.
        Glide.with(activity.getApplicationContext())
                .load(album)
                .placeholder(placeholder)
                .error(placeholder)
                .centerCrop()
                .dontAnimate()
                .into(holder.albumArt);

        // the third card hosts an ad
        if (position == 2) {
            // When no ad is ready, the container is hidden only if it is currently shown, so an
            // already hidden layout is left alone.
            if (AlbumCardAdManager.getInstance().hasAd()) {
                AlbumCardAdManager.getInstance().showAd(activity, holder.adLayout);
            } else if (holder.adLayout.isShown()) {
                holder.adLayout.setVisibility(View.GONE);
            }
        } else {
            // Holders are recycled, so one that showed the ad at position 2 can be rebound to
            // another position; clearing its children keeps the ad on the third card only.
            if (holder.adLayout.getChildCount() > 0) {
                holder.adLayout.removeAllViews();
            }
        }

        if (MpUtils.isLollipopOrLater()) {
            // The name includes the position, which makes it unique per card and the same as the
            // name paired with the view in onClick.
            holder.albumArt.setTransitionName("transition_album_art" + position);
        }
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return albums != null ? albums.size() : 0;
    }

    public void setAlbums(List<AlbumArt> albums) {
        this.albums = albums;
    }

    @Override
    public String getSectionName(int position) {
        if (albums == null || albums.size() == 0) {
            return "";
        }
        // The section is the first character of the album name, e.g. "Abbey Road" gives "A".
        return Character.toString(albums.get(position).name.charAt(0));
    }

    @Override
    protected List<? extends SectionItem> getItems() {
        // The same album list also backs the section handling in SectionedAdapter.
        return albums;
    }

    public class AlbumViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected TextView titleView;
        protected TextView artistView;
        protected ImageView albumArt;
        private LinearLayout adLayout;
        protected View footer;

        private final ImageView popupButton;
        private BottomSheetMenu popupMenu;

        public AlbumViewHolder(View view) {
            super(view);

            titleView = (TextView) view.findViewById(R.id.album_title);
            artistView = (TextView) view.findViewById(R.id.album_artist);
            albumArt = (ImageView) view.findViewById(R.id.album_art);
            // The width is set on the art's parent container, not on the ImageView; e.g. on a
            // 1080px screen at density 3, 15dp is 45px, so each card gets (1080 - 45) / 2 = 517px.
            ViewGroup p = (ViewGroup)albumArt.getParent();
            ViewGroup.LayoutParams params = p.getLayoutParams();
            params.width = itemWidth;
            p.setLayoutParams(params);

            adLayout = (LinearLayout) view.findViewById(R.id.ad_layout);

            footer = view.findViewById(R.id.footer);
            // The whole card is clickable; the popup button gets its own listener below.
            view.setOnClickListener(this);


            titleView.setTextColor(titleColor);
            artistView.setTextColor(subtitleColor);

            // The button is tinted with the popup color through SRC_ATOP, which keeps the icon's
            // shape and replaces its color.
            popupButton = (ImageView) itemView.findViewById(R.id.popup_menu);
            popupButton.setColorFilter(popupMenuColor, PorterDuff.Mode.SRC_ATOP);
            setupPopupMenu();
        }

        @Override
        public void onClick(View v) {
            int pos = getAdapterPosition();
            // getAdapterPosition returns -1 while the holder is being removed or its data is
            // changing, so indexing the list then would fail.
            if (pos < 0) {
                return;
            }

            NavigationHelper.showAlbumDetail(
                    activity, albums.get(pos),
                    new Pair<>((View) albumArt, "transition_album_art" + pos)
            );
        }

        private void setupPopupMenu() {
            popupButton.setOnClickListener(v -> {
                if (getAdapterPosition() == -1) {
                    return;
                }

                // A non-null popupMenu means this holder's sheet is already open; onDismiss clears
                // it, so repeated taps do not stack more sheets.
                if (popupMenu != null) {
                    return;
                }

                int pos = getAdapterPosition();
                AlbumArt album = albums.get(pos);

                Analytics2.trackEvent(activity, "Album更多", "点击");
                popupMenu = new BottomSheetMenu.Builder(activity, new BottomSheetMenu.Listener() {
                    @Override
                    public void onCreateMenu(MenuInflater inflater, Menu menu) {
                        inflater.inflate(R.menu.popup_song, menu);
                        // The song popup menu resource is reused here, with edit_tags forced
                        // visible.
                        menu.findItem(R.id.edit_tags).setVisible(true);
                    }

                    @Override
                    public void onMenuItemSelected(MenuItem item) {
                        handlePopupItem(item);
                    }

                    @Override
                    public void onDismiss() {
                        popupMenu = null;
                    }
                })
                        .setTitle(album.name)
                        .show();
            });
        }


        private void handlePopupItem(MenuItem item) {
            // The position is read again when an item is chosen, because it can change between
            // opening the sheet and picking an entry.
            if (getAdapterPosition() == -1) {
                return;
            }

            int pos = getAdapterPosition();
            AlbumArt album = albums.get(pos);

            switch (item.getItemId()) {
                case R.id.edit_tags:
                    Analytics2.trackEvent(activity, "Album更多", "Rename");
                    NavigationHelper.openAlbumEditor(activity, album);
                    break;

                case R.id.popup_song_play_next:
                    Analytics2.trackEvent(activity, "Album更多", "PlayNext");
                    // Each loading action follows the same pattern: load on an io thread, switch
                    // to the main thread, then hand the ids or paths to the player or dialog;
                    // errors are only printed.
                    loadSongIds(album.id)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(songIds -> {
                                Log.e("AlbumAdapter", "Play next");
                                MusicController.enqueueNext(activity, songIds, -1L, MpUtils.MediaCategory.NA);
                            }, error -> error.printStackTrace());
                    break;

                case R.id.popup_song_play:
                    Analytics2.trackEvent(activity, "Album更多", "Play");
                    loadSongIds(album.id)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(songIds -> {
                                // playTracks is sent on to BackgroundExecutor instead of running
                                // on the main thread, starting from index 0, the album's first
                                // song.
                                BackgroundExecutor.execute(() -> MusicController.playTracks(activity, songIds, 0, -1L, MpUtils.MediaCategory.NA, false));
                            }, error -> error.printStackTrace());
                    break;

                case R.id.popup_song_addto_queue:
                    Analytics2.trackEvent(activity, "Album更多", "Add to queue");
                    loadSongIds(album.id)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(songIds -> {
                                MusicController.enqueueEnd(activity, songIds, -1L, MpUtils.MediaCategory.NA);
                            }, error -> error.printStackTrace());
                    break;

                case R.id.popup_song_addto_playlist:
                    Analytics2.trackEvent(activity, "Album更多", "Add to playlist");
                    loadSongPaths(album.id)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(paths -> {
                                // The activity must be a FragmentActivity here, or the cast
                                // throws.
                                PlaylistBackup.showAddToPlaylistDialog((FragmentActivity) activity, paths);
                            }, error -> error.printStackTrace());

            }
        }
    }

    /**
     * Keeps only the songs whose albumId matches and maps them to their ids; first() takes just
     * the first list emitted, so later library updates are ignored, and it yields an empty array
     * if the source ends without emitting.
     */
    private io.reactivex.Single<long[]> loadSongIds(long albumId) {
        return DataManager.getInstance()
                .getFilteredSongs(song -> song.albumId == albumId)
                .map(songs -> {
                    return Stream.of(songs)
                            .mapToLong((ToLongFunction<Song>) song -> song.id)
                            .toArray();
                })
                .first(new long[0])
                .subscribeOn(Schedulers.io());


    }

    /**
     * Same flow as loadSongIds, but it collects each matching song's file path, with an empty list
     * as the fallback.
     */
    private io.reactivex.Single<List<String>> loadSongPaths(long albumId) {
        return DataManager.getInstance()
                .getFilteredSongs(song -> song.albumId == albumId)
                .map(songs -> {
                    return Stream.of(songs)
                            .map((com.annimon.stream.function.Function<Song, String>) song -> song.path)
                            .toList();
                })
                .first(Collections.emptyList())
                .subscribeOn(Schedulers.io());
    }
}
