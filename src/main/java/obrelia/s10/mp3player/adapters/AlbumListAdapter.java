/*
 * Shows a list of named items as rows with a title, a song-count line and Glide-loaded artwork,
 * and puts a banner slot in some rows. The constructor resolves the theme key, a placeholder
 * drawable, three colors and the stripe interval once. AlbumViewHolder applies those colors when
 * it is built and reads the adapter's current albums list by adapter position on each tap. The
 * popup's play, queue and playlist actions pass the item's itemId to loadSongIds or loadSongPaths,
 * which query that genre's songs on an io thread, drop excluded songs, and deliver the result on
 * the main thread. SectionedAdapter builds fast-scroll sections from the same list through
 * getItems.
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

import com.annimon.stream.Stream;
import com.afollestad.appthemeengine.Config;
import com.bumptech.glide.Glide;

import io.reactivex.Single;

import obrelia.mp3player.MusicController;
import obrelia.mp3player.R;
import obrelia.s10.mp3player.ads.BannerAdManager;
import obrelia.s10.mp3player.bottomsheet.BottomSheetMenu;
import obrelia.s10.mp3player.concurrency.BackgroundExecutor;
import obrelia.s10.mp3player.ads2.AdConfig;
import obrelia.s10.mp3player.model.NamedItem;
import obrelia.s10.mp3player.model.Song;
import obrelia.s10.mp3player.model.ThemeHelper;
import obrelia.mp3player.provider.MusicDatabase;
import obrelia.s10.mp3player.repository.DataManager;
import obrelia.s10.mp3player.tagger.TaggerDialog;
import obrelia.mp3player.utils.Analytics2;
import obrelia.mp3player.utils.MpUtils;
import obrelia.mp3player.utils.NavigationHelper;
import obrelia.mp3player.utils.PlayerBroadcasts;
import obrelia.mp3player.utils.PlaylistBackup;
import obrelia.s10.mp3player.widgets.SectionIndexer2;
import obrelia.s10.mp3player.widgets.indexScroller.SectionItem;

import java.util.List;

public class AlbumListAdapter  extends SectionedAdapter implements SectionIndexer2 {

    /**
     * Read once from AdConfig in the constructor and used as a modulus in bindViewHolder, so later
     * config changes are not seen by this adapter.
     */
    private final int stripeInterval;

    /**
     * One list is shared by binding, taps, section names and getItems, so all of them index the
     * same rows.
     */
    private List<NamedItem> albums;
    private Activity activity;
    private String themeKey;
    private Drawable placeholderArt;

    /**
     * Resolved from the theme key in the constructor and applied when each holder is created, not
     * on every bind, so a theme change needs a new adapter.
     */
    private int artistColor;
    private int titleColor;
    private int iconColor;

    /**
     * The cast holds because onCreateViewHolder only ever returns AlbumViewHolder.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((AlbumViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    public AlbumListAdapter(Activity activity, List<NamedItem> albums) {
        this.albums = albums;
        this.activity = activity;
        this.themeKey = obrelia.mp3player.utils.ThemeHelper.getThemeKey(activity);
        // One drawable serves every row as both Glide's placeholder and its error image.
        this.placeholderArt = AppCompatResources.getDrawable(this.activity, ThemeHelper.getSongIconRes(this.activity, themeKey, false));
        this.titleColor = Config.n(activity, themeKey);
        this.artistColor = Config.p(activity, themeKey);
        this.iconColor = Config.D(activity, themeKey);
        this.stripeInterval = AdConfig.getBannerInterval(activity);
    }

    /**
     * viewType is ignored; every row inflates item_album_list, which contains the ad container
     * too.
     */
    public AlbumViewHolder inflateHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_album_list, parent, false);
        return new AlbumViewHolder(v);
    }

    public void bindViewHolder(AlbumViewHolder holder, int position) {
        final NamedItem item = albums.get(position);
        holder.titleView.setText(item.name);
        // item.order is passed as the quantity for the Nsongs plural resource, so it drives the
        // song-count line.
        holder.artistView.setText(MpUtils.getQuantityText(activity, R.plurals.Nsongs, item.order));

        // Artwork is loaded from item.song; dontAnimate keeps recycled rows from fading between
        // the old and new image.
        Glide.with(activity)
                .load(item.song)
                .centerCrop()
                .placeholder(placeholderArt)
                .error(placeholderArt)
                .dontAnimate()
                .into(holder.artView);

        // The slot is shown only on rows whose position is a multiple of stripeInterval, e.g.
        // interval 8 gives rows 0, 8, 16. It also needs currentTab to equal 5, or 6 while
        // playerTypeListening is set. Every other row hides the slot, because recycled holders may
        // still hold a banner from an earlier bind.
        if (position % stripeInterval == 0 && PlayerBroadcasts.currentTab == 5 + (PlayerBroadcasts.playerTypeListening ? 1 : 0)) {
            holder.showAdSlot();
        } else {
            holder.hideAdSlot();
        }

        // The name includes the position so each row is distinct, and onClick rebuilds the same
        // string for the shared-element Pair; transition names exist only from Lollipop on.
        if (MpUtils.isLollipopOrLater()) {
            holder.artView.setTransitionName("transition_genre_art" + position);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be built before data arrives.
        return albums != null ? albums.size() : 0;
    }

    /**
     * Only swaps the reference: the caller must send a notify call, and section starts stay those
     * of the old list until getSections runs again.
     */
    public void setAlbums(List<NamedItem> albums) {
        this.albums = albums;
    }

    @Override
    public String getSectionName(int position) {
        // Guards against indexing an empty or null list; otherwise the section is the first
        // character of the name, e.g. a name starting with R gives "R".
        if (albums == null || albums.size() == 0) {
            return "";
        }
        return Character.toString(albums.get(position).name.charAt(0));
    }

    @Override
    protected List<? extends SectionItem> getItems() {
        return albums;
    }

    public List<NamedItem> getAlbums() {
        return albums;
    }

    /**
     * Inner class so it can read the adapter's activity, colors and current list; it looks up its
     * item at tap time instead of keeping the bound item.
     */
    public class AlbumViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        protected TextView titleView;
        protected TextView artistView;
        protected ImageView artView;
        protected View footerView;
        /**
         * Container that BannerAdManager fills; showAdSlot and hideAdSlot set its visibility and
         * children on each bind.
         */
        private LinearLayout adLayout;

        private final ImageView popupButton;
        /**
         * Non-null while this row's bottom sheet is open; the popup listener refuses to open a
         * second one, and onDismiss clears it.
         */
        private BottomSheetMenu popupMenu;

        public AlbumViewHolder(View v) {
            super(v);
            titleView = (TextView) v.findViewById(R.id.album_title);
            artistView = (TextView) v.findViewById(R.id.album_artist);
            artView = (ImageView) v.findViewById(R.id.album_art);
            footerView = v.findViewById(R.id.footer);
            adLayout = (LinearLayout) v.findViewById(R.id.ad_layout);
            v.setOnClickListener(this);

            popupButton = (ImageView) itemView.findViewById(R.id.popup_menu);
            // Tinting happens once here because the colors are fixed for the adapter's lifetime.
            popupButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
            titleView.setTextColor(titleColor);
            artistView.setTextColor(artistColor);
            setupPopupListener();
        }

        @Override
        public void onClick(View view) {
            // A negative position means the holder is no longer tied to a row, e.g. while it is
            // being removed, so the tap is dropped.
            if (getAdapterPosition() < 0) return;

            NavigationHelper.showGenreDetail(activity, albums.get(getAdapterPosition()), new Pair<View, String>(artView, "transition_genre_art" + getAdapterPosition()));
        }

        private void setupPopupListener() {
            popupButton.setOnClickListener(view -> {
                Analytics2.trackEvent(activity, "Geners\u66f4\u591a", "\u70b9\u51fb");
                int position = getAdapterPosition();
                // Ignores taps on a detached row and repeat taps while a sheet is already showing.
                if (position == RecyclerView.NO_POSITION || popupMenu != null) return;

                final NamedItem item = albums.get(position);
                popupMenu = new BottomSheetMenu.Builder(activity, new BottomSheetMenu.Listener() {
                    @Override
                    public void onCreateMenu(MenuInflater inflater, Menu menu) {
                        inflater.inflate(R.menu.popup_song, menu);
                        // popup_edit_tag is forced visible after inflation; other entries keep the
                        // visibility set by the menu resource.
                        menu.findItem(R.id.popup_edit_tag).setVisible(true);
                    }

                    @Override public void onMenuItemSelected(MenuItem item) {
                        AlbumViewHolder.this.onMenuItemSelected(item);
                    }

                    @Override
                    public void onDismiss() {
                        popupMenu = null;
                    }
                }).setTitle(item.name).show();
            });
        }

        private void onMenuItemSelected(MenuItem item) {
            // The position is read again at selection time, since the list may have shifted while
            // the sheet was open.
            if (getAdapterPosition() == -1) return;

            final NamedItem namedItem = albums.get(getAdapterPosition());
            switch (item.getItemId()) {
                case R.id.popup_edit_tag:
                    Analytics2.trackEvent(activity, "Geners\u66f4\u591a", "Rename");
                    // The cast requires a FragmentActivity; the whole NamedItem is handed to the
                    // tag dialog.
                    TaggerDialog.newInstance(namedItem).showSafely(((FragmentActivity) activity).getSupportFragmentManager());
                    break;

                case R.id.popup_song_play:
                    Analytics2.trackEvent(activity, "Geners\u66f4\u591a", "Play");
                    // Ids load off the main thread, then playTracks runs on BackgroundExecutor
                    // starting at index 0 of those ids; load errors only print a stack trace.
                    loadSongIds(namedItem.itemId)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(ids -> BackgroundExecutor.execute(() -> MusicController.playTracks(activity, ids, 0, -1, MpUtils.MediaCategory.NA, false)),
                                    com.google.devtools.build.android.desugar.runtime.ThrowableExtension::printStackTrace);
                    break;

                case R.id.popup_song_play_next:
                    Analytics2.trackEvent(activity, "Geners\u66f4\u591a", "PlayNext");
                    // Same load as Play; the ids go to enqueueNext on the main thread.
                    loadSongIds(namedItem.itemId)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(ids -> MusicController.enqueueNext(activity, ids, -1, MpUtils.MediaCategory.NA),
                                    com.google.devtools.build.android.desugar.runtime.ThrowableExtension::printStackTrace);
                    break;

                case R.id.popup_song_addto_queue:
                    Analytics2.trackEvent(activity, "Geners\u66f4\u591a", "Add to queue");
                    // Same load again; enqueueEnd appends the ids after the existing queue.
                    loadSongIds(namedItem.itemId)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(ids -> MusicController.enqueueEnd(activity, ids, -1, MpUtils.MediaCategory.NA),
                                    com.google.devtools.build.android.desugar.runtime.ThrowableExtension::printStackTrace);
                    break;

                case R.id.popup_song_addto_playlist:
                    Analytics2.trackEvent(activity, "Geners\u66f4\u591a", "Add to playlist");
                    // The playlist dialog takes file paths, not ids, so the paths variant is
                    // loaded here.
                    loadSongPaths(namedItem.itemId)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(songs -> {
                                PlaylistBackup.showAddToPlaylistDialog((FragmentActivity) activity, songs);
                            }, com.google.devtools.build.android.desugar.runtime.ThrowableExtension::printStackTrace);
                    break;
            }
        }

        /**
         * Fills the slot only when BannerAdManager has a banner, and otherwise falls back to
         * hideAdSlot so no empty gap stays in the row.
         */
        public void showAdSlot() {
            if (BannerAdManager.getInstance().hasBanner()) {
                if (!adLayout.isShown()) adLayout.setVisibility(View.VISIBLE);
                BannerAdManager.getInstance().showBanner(activity, adLayout);
            } else {
                hideAdSlot();
            }
        }

        public void hideAdSlot()  {
            // Hiding alone would leave the banner view attached to this container, so its children
            // are also removed.
            if (adLayout.isShown())  adLayout.setVisibility(View.GONE);
            if (adLayout.getChildCount() > 0) adLayout.removeAllViews();
        }
    }

    /**
     * Lazy: the query runs only on subscribe, on the io scheduler. Exclusions are removed before
     * copying, e.g. 10 genre songs with 2 excluded give an 8-element id array in list order.
     */
    private Single<long[]> loadSongIds(int genreId) {
        return Single.fromCallable(() -> {
            List<Song> songs = MusicDatabase.getInstance().getSongsForGenre(activity, genreId);
            songs = DataManager.getInstance().removeExcluded(activity, songs);
            long[] ids = new long[songs.size()];
            for (int i = 0; i < songs.size(); i++) {
                ids[i] = songs.get(i).id;
            }
            return ids;

        }).subscribeOn(Schedulers.io());
    }

    /**
     * Same query and exclusion as loadSongIds, but maps each remaining song to its path, keeping
     * list order.
     */
    private Single<List<String>> loadSongPaths(int genreId) {
        return Single.fromCallable(() -> {
            List<Song> songs = MusicDatabase.getInstance().getSongsForGenre(activity, genreId);
            songs = DataManager.getInstance().removeExcluded(activity, songs);

            return Stream.of(songs).map((Song song) -> song.path).toList();

        }).subscribeOn(Schedulers.io());
    }
}
