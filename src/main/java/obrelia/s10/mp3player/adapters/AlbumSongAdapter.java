/*
 * Feeds a RecyclerView with two fixed header rows followed by one row per song. Adapter position 0
 * is a horizontal strip of albums built from the songs, position 1 is a shuffle row showing the
 * song count, and positions from 2 on map to songs.get(position - 2). The songs list is the source
 * for the derived songIds array and albums list: setSongs rebuilds both, and onSectionsUpdated
 * rebuilds only songIds. Row clicks and popup actions subtract getSectionOptions() from the
 * adapter position to index songs and songIds, then hand playback to MusicController on
 * BackgroundExecutor. Now-playing highlighting reads the shared PlayerBroadcasts state at bind
 * time.
 */
package obrelia.s10.mp3player.adapters;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.appthemeengine.Config;
import com.bumptech.glide.Glide;

import obrelia.mp3player.MusicController;
import obrelia.mp3player.R;
import obrelia.s10.mp3player.bottomsheet.BottomSheetMenu;
import obrelia.s10.mp3player.concurrency.BackgroundExecutor;
import obrelia.s10.mp3player.delete.DeleteRequest;
import obrelia.s10.mp3player.model.AlbumArt;
import obrelia.s10.mp3player.model.Song;
import obrelia.s10.mp3player.model.ThemeHelper;
import obrelia.mp3player.utils.MpUtils;
import obrelia.mp3player.utils.NavigationHelper;
import obrelia.mp3player.utils.PlayerBroadcasts;
import obrelia.mp3player.utils.PlaylistBackup;
import obrelia.s10.mp3player.widgets.MusicVisualizer;
import obrelia.s10.mp3player.widgets.indexScroller.SectionItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlbumSongAdapter extends SectionedAdapter {
    private Activity activity;
    private List<Song> songs;
    private String themeName;
    private long albumId;
    private Drawable defaultArt;
    private int primaryTextColor;
    private int secondaryTextColor;
    /**
     * Song ids in the same order as songs, so songIds[i] and songs.get(i) describe the same track;
     * the whole array goes to MusicController so playback can continue through the list.
     */
    private long[] songIds;
    private int popupTint;
    private int accentColor;
    /**
     * One AlbumArt entry per distinct album among the songs, shown in the header strip.
     */
    private List<AlbumArt> albums;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHolder is the only factory this adapter uses, and it always
        // returns a SongHolder.
        bindHolder((SongHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }


    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Every holder is a SongHolder, so the cast holds for every view type.
        releaseHolder((SongHolder) holder);
    }

    /**
     * Expects a non-null songs list, because collectSongIds reads its size. songs must be assigned
     * before that call. Theme colours are read once here, so later theme changes reach only a new
     * adapter.
     */
    public AlbumSongAdapter(Activity activity, List<Song> songs, long albumId) {
        this.songs = songs;
        this.activity = activity;
        this.albumId = albumId;
        songIds = collectSongIds();
        this.themeName = obrelia.mp3player.utils.ThemeHelper.getThemeKey(activity);
        defaultArt = AppCompatResources.getDrawable(this.activity, ThemeHelper.getSongIconRes(this.activity, themeName, false));
        primaryTextColor = Config.n(this.activity, themeName);
        secondaryTextColor = Config.p(this.activity, themeName);
        accentColor = ThemeHelper.getCurrentThemeColor(activity);
        popupTint = Config.D(this.activity, themeName);
        albums = groupByAlbum(songs);
    }

    @Override
    public int getItemViewType(int position) {
        // Positions 0 and 1 are the two header rows. Their negative types keep them apart from the
        // song type 0, and createHolder and SongHolder switch on the same three values.
        switch (position) {
            case 0: {
                return -2;
            }
            case 1: {
                return -1;
            }
        }
        return 0;
    }

    // Builds one entry per album, counting its songs
    public static List<AlbumArt> groupByAlbum(List<Song> songs) {
        // Keyed by album id, so songs of one album fold into one entry. HashMap keeps no order, so
        // the strip's order need not follow the song order.
        Map<Long, AlbumArt> albums = new HashMap<>();
        for (Song song : songs) {
            AlbumArt album = albums.get(song.albumId);
            if (album != null) {
                // The width field acts as the song counter here. For example, album ids 7, 7, 9
                // give two entries: album 7 with width 2 and album 9 with width 1.
                int w = album.width;
                album.width = w + 1;
            } else {
                // A new album is stored under its own id; later songs of the same album only bump
                // its width.
                album = new AlbumArt(song.albumId, song.albumName, "", -1, 1, -1);
                albums.put(album.id, album);
            }
        }
        return new ArrayList<>(albums.values());
    }

    public void setSongs(List<Song> songs) {
        // songIds and albums are rebuilt together with songs so the derived data stay aligned; no
        // notify method is called here.
        this.songs = songs;
        this.songIds = collectSongIds();
        this.albums = groupByAlbum(songs);
    }


    public SongHolder createHolder(ViewGroup parent, int viewType) {
        int id;
        // The layout follows the view type from getItemViewType: -1 is the shuffle header, -2 is
        // the album strip, and anything else is a song row. The type is also handed to SongHolder
        // so it looks up the matching views.
        switch (viewType) {
            case -1:
                id = R.layout.header_shuffle_songs;
                break;
            case -2:
                id = R.layout.artist_detail_albums_header;
                break;
            default:
                id = R.layout.item_artist_song;
        }

        View view = LayoutInflater.from(parent.getContext())
                .inflate(id, parent, false);
        return new SongHolder(view, viewType);
    }

    public void bindHolder(SongHolder holder, int position) {
        // Shifting by 2 turns position 0 into -2 (album strip), 1 into -1 (shuffle row), and 2
        // onward into song indexes 0 onward. For example, position 4 binds songs.get(2).
        switch (position - 2) {
            case -2:
                // Runs on every bind of the header and sets a fresh decoration and a fresh adapter
                // each time.
                setupAlbumRecycler(holder.albumRecycler);
                break;
            case -1:
                // Shows the number of songs only; the two header rows are not counted.
                String songText = String.valueOf(songs.size());
                holder.countText.setText(songText);
                break;
            default:
                Song song = songs.get(position - 2);
                holder.titleText.setText(song.title);
                holder.albumText.setText(song.albumName);
                song.bindArtwork(holder.bitrateIcon);
                // Placeholder and error both use the themed default icon, so a song without
                // artwork still shows an image; dontAnimate swaps images on recycled rows without
                // a transition.
                Glide.with(activity)
                        .load(song)
                        .centerCrop()
                        .placeholder(defaultArt)
                        .error(defaultArt)
                        .dontAnimate()
                        .into(holder.albumArt);
                // Compares against the global now-playing id. The title turns accent-coloured
                // whenever this song is current, and the visualizer appears only while it is also
                // playing. Every branch sets both colour and visibility because a recycled holder
                // keeps the previous row's state.
                if (PlayerBroadcasts.songId == song.id) {
                    holder.titleText.setTextColor(accentColor);


                    if (PlayerBroadcasts.isPlaying) {
                        holder.visualizer.setColor(accentColor);
                        holder.visualizer.setVisibility(View.VISIBLE);
                    } else {
                        holder.visualizer.setVisibility(View.GONE);
                    }
                } else {
                    holder.titleText.setTextColor(primaryTextColor);
                    holder.visualizer.setVisibility(View.GONE);
                }
                break;
        }
    }

    public void releaseHolder(SongHolder holder) {
        // Only the album-strip holder has albumRecycler. RecyclerView adds up the offsets of all
        // decorations, so this negative spacing cancels the left offset of the positive decoration
        // added at bind.
        if (holder.getItemViewType() == -2) {
            addHeaderSpacing(holder.albumRecycler);
        }
    }

    /**
     * One holder class serves all three view types. Only the views of its own type are looked up,
     * so the fields of the other types stay null.
     */
    public class SongHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        protected TextView titleText;
        protected TextView albumText;
        protected ImageView bitrateIcon;
        protected ImageView albumArt;
        protected ImageView popupButton;
        protected TextView countText;
        protected RecyclerView albumRecycler;
        private BottomSheetMenu popupMenu;
        private MusicVisualizer visualizer;
        /**
         * Kept so onClick can tell header rows from song rows.
         */
        int viewType;

        public SongHolder(View view, int viewType) {
            super(view);
            this.viewType = viewType;
            switch (viewType) {
                case -1:
                    countText = (TextView) view.findViewById(R.id.tv_count);
                    titleText = (TextView) view.findViewById(R.id.tv_title);
                    // Colours are applied once at creation because they are the same for every
                    // row.
                    countText.setTextColor(secondaryTextColor);
                    titleText.setTextColor(primaryTextColor);
                    ImageView shuffleImage = (ImageView) view.findViewById(R.id.shuffle_image_view);
                    shuffleImage.setColorFilter(ThemeHelper.getCurrentThemeColor(activity), PorterDuff.Mode.SRC_IN);
                    break;
                case -2:
                    albumRecycler = (RecyclerView) view.findViewById(R.id.recycler_view_album);
                    break;
                default:
                    titleText = (TextView) view.findViewById(R.id.song_title);
                    albumText = (TextView) view.findViewById(R.id.song_album);
                    bitrateIcon = (ImageView) view.findViewById(R.id.iv_bitrate);
                    albumArt = (ImageView) view.findViewById(R.id.albumArt);
                    popupButton = (ImageView) view.findViewById(R.id.popup_menu);
                    popupButton.setColorFilter(popupTint, PorterDuff.Mode.SRC_ATOP);
                    albumText.setTextColor(secondaryTextColor);
                    visualizer = (MusicVisualizer) view.findViewById(R.id.visualizer);
                    // Must come after popupButton is looked up, since it attaches the listener to
                    // that view.
                    setupPopupButton();
                    break;
            }
            // The whole row is clickable for every type, including the album strip, whose click
            // onClick ignores.
            view.setOnClickListener(this);
        }


        @Override
        public void onClick(View v) {
            // NO_POSITION occurs while the row is being removed or laid out, so there is no song
            // to act on.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;

            // Subtracting the two header rows turns the adapter position into an index into
            // songIds; for example, position 5 selects songIds[3]. For header rows the value is
            // negative and is never used as an index.
            int position = getAdapterPosition() - getSectionOptions();

            switch (viewType) {
                case -1: {
                    // Passes the whole songIds list with start index -1 and the last flag true,
                    // whereas a song row passes its own index and false; both pass the album id
                    // and the Genre category.
                    BackgroundExecutor.execute(() -> MusicController.playTracks(activity, songIds, -1, albumId, MpUtils.MediaCategory.Genre, true));
                    break;
                }
                case -2: {
                    break;
                }
                default:
                    // Tapping the song that is already current and playing opens the now-playing
                    // screen instead of restarting it; any other tap starts playback from this
                    // index on a background thread.
                    if (PlayerBroadcasts.songId == songIds[position] && PlayerBroadcasts.isPlaying) {
                        NavigationHelper.openNowPlaying(activity, false);
                    } else {
                        BackgroundExecutor.execute(() -> MusicController.playTracks(activity, songIds, position, albumId, MpUtils.MediaCategory.Genre, false));
                    }
            }
        }

        private void setupPopupButton() {
            popupButton.setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;

                // A non-null popupMenu means a sheet is already open for this row. onDismiss
                // clears it, so each holder opens at most one sheet at a time.
                if (popupMenu != null) return;

                // Same two-row offset as onClick, so songs.get(position) is the tapped song.
                position -= getSectionOptions();
                Song song = songs.get(position);

                popupMenu = new BottomSheetMenu.Builder(activity, new BottomSheetMenu.Listener() {
                    @Override
                    public void onCreateMenu(MenuInflater inflater, Menu menu) {
                        inflater.inflate(R.menu.popup_song, menu);
                        // After inflating the shared popup_song menu, these five entries are
                        // switched visible explicitly; DirectoryAdapter shows a different entry
                        // from the same menu.
                        menu.findItem(R.id.popup_song_share).setVisible(true);
                        menu.findItem(R.id.popup_song_delete).setVisible(true);
                        menu.findItem(R.id.edit_tags).setVisible(true);
                        menu.findItem(R.id.set_as_ringtone).setVisible(true);
                        menu.findItem(R.id.song_info).setVisible(true);
                    }

                    @Override
                    public void onMenuItemSelected(MenuItem item) {
                        onPopupItemSelected(item);
                    }

                    @Override
                    public void onDismiss() {
                        popupMenu = null;
                    }
                })
                        .setTitle(song.title)
                        .show();

            });
        }

        private void onPopupItemSelected(MenuItem item) {
            // The position is read again on selection because the row may have moved since the
            // sheet opened.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;

            position -= getSectionOptions();
            switch (item.getItemId()) {
                case R.id.popup_song_play: {
                    // Copied into p because position is reassigned above, so the lambda cannot
                    // capture it directly.
                    int p = position;
                    // Unlike a row tap, this passes -1 as the album id and the NA category.
                    BackgroundExecutor.execute(() -> MusicController.playTracks(activity, songIds, p, -1, MpUtils.MediaCategory.NA, false));
                    break;
                }
                case R.id.popup_song_delete: {
                    // Deletion is posted to the shared player event stream as a DeleteRequest for
                    // this one song; the adapter does not remove the row itself.
                    PlayerBroadcasts.playerEventSubject.onNext(new DeleteRequest(activity, Collections.singletonList(songs.get(position))));
                    break;
                }
                case R.id.popup_song_addto_queue: {
                    // MusicController takes an id array, so the single song is wrapped in a
                    // one-element array.
                    long[] id = {songs.get(position).id};
                    MusicController.enqueueEnd(activity, id, -1, MpUtils.MediaCategory.NA);
                    break;
                }
                case R.id.popup_song_play_next: {
                    long[] id = {songs.get(position).id};
                    MusicController.enqueueNext(activity, id, -1, MpUtils.MediaCategory.NA);
                    break;
                }
                case R.id.set_as_ringtone: {
                    MpUtils.setRingtone((FragmentActivity) activity, songs.get(position));
                    break;
                }
                case R.id.song_info: {
                    MpUtils.showSongInfoDialog(activity, songs.get(position))
                            .show();
                    break;
                }
                case R.id.popup_song_share: {
                    MpUtils.shareSong(activity, songs.get(position).path);
                    break;
                }
                case R.id.popup_song_addto_playlist: {
                    // The playlist dialog takes file paths, not ids.
                    List<String> ids = Collections.singletonList(songs.get(position).path);
                    PlaylistBackup.showAddToPlaylistDialog((FragmentActivity) activity, ids);
                    break;
                }
                case R.id.edit_tags:
                    NavigationHelper.openSongTagEditor(activity, songs.get(position));
                    break;

            }
        }
    }

    @Override
    public int getItemCount() {
        // A null or empty list gives 0 instead of 2, so the headers appear only when there is at
        // least one song. For example, 10 songs give 12 items.
        int count = 0;
        if (songs != null) {
            count = songs.size();
        }
        if (count != 0) {
            count += 2/* album header + shuffle header */;
        }
        return count;
    }

    @Override
    protected int getSectionOptions() {
        // This is the header offset the click handlers subtract: 2 while any row is shown, 0 when
        // the list is empty.
        if (getItemCount() > 0) return 2;
        return 0;
    }

    private void setupAlbumRecycler(RecyclerView recyclerView) {
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setHasFixedSize(true);

        int space = activity.getResources().getDimensionPixelSize(R.dimen.spacing_card);
        recyclerView.addItemDecoration(new SpacingDecoration(space));
        // Keeps the inner strip out of the outer list's nested scrolling.
        recyclerView.setNestedScrollingEnabled(false);
        // A new ArtistAlbumAdapter is built from the current albums on each bind, so albums
        // rebuilt by setSongs show up once the header is bound again.
        recyclerView.setAdapter(new ArtistAlbumAdapter(activity, albums));
    }

    private void addHeaderSpacing(RecyclerView recyclerView) {
        // Negated so this decoration offsets the positive one from setupAlbumRecycler.
        int space = -activity.getResources().getDimensionPixelSize(R.dimen.spacing_card);
        recyclerView.addItemDecoration(new SpacingDecoration(space));
    }

    @Override
    protected void onSectionsUpdated() {
        // Only songIds is rebuilt here; albums stays as it was.
        this.songIds = collectSongIds();
    }

    public long[] collectSongIds() {
        // The length equals songs.size() with no header slots, which is why every caller subtracts
        // getSectionOptions() before indexing.
        long[] trackIds = new long[this.songs.size()];
        for (int i = 0; i < songs.size(); i++) {
            trackIds[i] = this.songs.get(i).id;
        }
        return trackIds;
    }

    /**
     * Gives each child of the decorated list a left offset of spacing pixels. A negative spacing
     * reduces the total offset when stacked with other decorations.
     */
    public class SpacingDecoration extends RecyclerView.ItemDecoration {

        private int spacing;

        public SpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.left = spacing;
        }

    }

    @Override
    protected List<? extends SectionItem> getItems() {
        // The section-indexing base class works on the songs only, without the header rows.
        return songs;
    }
}
