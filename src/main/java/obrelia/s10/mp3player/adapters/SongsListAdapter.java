/*
 * Shows a list of songs in a RecyclerView, one row per song, with an optional header view attached
 * to the first row and banner ad slots on rows spaced by a configured interval. The adapter keeps
 * a songIds array parallel to songs, and each of its list-changing methods rebuilds it. Row taps,
 * the header and the play menu item pass that array plus a position to MusicController on a
 * background thread. Each row's overflow icon opens a bottom sheet menu whose items dispatch to
 * queue, tag, ringtone, playlist, share, delete and info actions. Theme colors and placeholder art
 * are resolved once in the constructor and read by every holder.
 */
package obrelia.s10.mp3player.adapters;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.appthemeengine.Config;
import com.bumptech.glide.Glide;

import obrelia.mp3player.MusicController;
import obrelia.mp3player.R;
import obrelia.mp3player.provider.PlaylistDatabase;
import obrelia.mp3player.utils.AppPreferences;
import obrelia.mp3player.utils.Analytics2;
import obrelia.mp3player.utils.MpUtils;
import obrelia.mp3player.utils.NavigationHelper;
import obrelia.mp3player.utils.PlayerBroadcasts;
import obrelia.s10.mp3player.activities.SetNewPlaylistActivity;
import obrelia.s10.mp3player.ads.BannerAdManager;
import obrelia.s10.mp3player.bottomsheet.BottomSheetMenu;
import obrelia.s10.mp3player.bottomsheet.PlaylistSheet;
import obrelia.s10.mp3player.concurrency.BackgroundExecutor;
import obrelia.s10.mp3player.ads2.AdConfig;
import obrelia.s10.mp3player.delete.DeleteRequest;
import obrelia.s10.mp3player.model.Playlist;
import obrelia.s10.mp3player.model.Song;
import obrelia.s10.mp3player.model.ThemeHelper;
import obrelia.s10.mp3player.widgets.MusicVisualizer;
import obrelia.s10.mp3player.widgets.SectionIndexer2;
import obrelia.s10.mp3player.widgets.indexScroller.SectionItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SongsListAdapter extends SectionedAdapter implements SectionIndexer2 {
    private int selectedPosition = -1;
    private FragmentActivity activity;
    private List<Song> songs;
    private Drawable placeholderArt;
    private int titleColor;
    private int artistColor;
    private int iconTint;
    private int highlightColor;
    private boolean playlistMode;
    private boolean editable;
    private String themeKey;
    /**
     * Song ids in the same order as songs, so songIds[i] is songs.get(i).id as long as the list is
     * changed only through this adapter's methods.
     */
    public long[] songIds;
    /**
     * Wraps headerView; stays null when no header view was passed in.
     */
    private HeaderHolder header;
    private View headerView;
    /**
     * When true, most menu actions also log an analytics event before running.
     */
    private boolean trackingEnabled;
    private PopupMenu activePopup = null;
    /**
     * Set through setPlaylistInfo; used when removing a track from the playlist and when the
     * header's add button is tapped.
     */
    private Playlist playlistInfo;
    /**
     * Read once from AdConfig; bindItemHolder uses it as the modulus that picks banner rows.
     */
    private final int adInterval;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // createItemHolder only ever builds SongItemHolder, so this cast holds for every row.
        bindItemHolder((SongItemHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createItemHolder(viewGroup, viewType);
    }

    public SongsListAdapter(final FragmentActivity context, List<Song> mSongs, View hView,
                            boolean isPlaylist, boolean trackEvents) {
        // Delegates with draggable false, so playlist rows hide the reorder handle and the menu
        // never shows remove-from-playlist.
        this(context, mSongs, hView, isPlaylist, trackEvents, false);
    }

    public SongsListAdapter(final FragmentActivity context, List<Song> mSongs, View hView,
                            boolean isPlaylist, boolean trackEvents, boolean draggable) {
        songs = mSongs;
        headerView = hView;
        activity = context;
        playlistMode = isPlaylist;
        // collectSongIds calls songs.size(), so mSongs must not be null here even though
        // getItemCount accepts a null list.
        songIds = collectSongIds();
        themeKey = obrelia.mp3player.utils.ThemeHelper.getThemeKey(context);
        editable = draggable;
        // Resolved once against themeKey; holders read these fields instead of querying the theme
        // themselves.
        placeholderArt = AppCompatResources.getDrawable(activity, ThemeHelper
                .getSongIconRes(activity, themeKey, false));
        titleColor = Config.n(activity, themeKey);
        highlightColor = ThemeHelper.getThemeColor(activity);
        artistColor = Config.p(activity, themeKey);
        iconTint = Config.D(activity, themeKey);
        adInterval = AdConfig.getBannerInterval(context);
        // Must run after the color fields are set, because the HeaderHolder constructor reads
        // titleColor, artistColor and iconTint.
        setupHeader();
    }

    public void setPlaylistInfo(Playlist playlistDetail) {
        playlistInfo = playlistDetail;
    }

    private void setupHeader() {
        if (headerView == null) {
            return;
        }

        header = new HeaderHolder(headerView);
    }

    public SongItemHolder createItemHolder(ViewGroup viewGroup, int viewType) {
        // The playlist layout is the one SongItemHolder probes for the reorder handle and the
        // blank view.
        int layout = playlistMode ? R.layout.item_song_playlist : R.layout.item_song;
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(layout, viewGroup, false);
        return new SongItemHolder(view);
    }

    public void bindItemHolder(SongItemHolder holder, int position) {
        holder.bind(songs.get(position));

        // adWrapper may be null, and then ad handling is skipped. With adInterval 10, rows 0, 10,
        // 20 and so on qualify. The second test wants currentTab to be 1 when
        // playerTypeListening is set and 0 otherwise.
        if (holder.adWrapper != null) {
            // A banner slot every adInterval rows
            if ((position % adInterval == 0)
                    && PlayerBroadcasts.currentTab == (PlayerBroadcasts.playerTypeListening ? 1 : 0))
                holder.showAds();
            else {
                holder.hideAds();
            }
        }

        // The single headerView moves into whichever holder binds position 0. It is detached from
        // its old parent first, since a view can have only one parent and addView throws
        // otherwise. Every other row empties its header layout, so a recycled holder that once
        // carried the header does not keep showing it.
        if (position == 0 && headerView != null) {
            ViewGroup parent = (ViewGroup) headerView.getParent();
            if (parent != null) {
                parent.removeView(headerView);
            }

            holder.headerLayout.addView(headerView);
        } else if (holder.headerLayout.getChildCount() > 0)
            holder.headerLayout.removeAllViews();
    }

    /**
     * Rewrites the header's count from getItemCount; does nothing when there is no header.
     */
    public void refreshHeader () {
        if (header != null) {
            header.updateCount ();
        }
    }

    @Override
    public int getItemCount() {
        return songs != null ? songs.size() : 0;
    }

    /**
     * Builds a new array on every call, so a single insert or removal costs a full pass. Songs
     * with ids 7, 3 and 9 give {7, 3, 9}.
     */
    public long[] collectSongIds () {
        long[] ids = new long[songs.size()];

        for (int i = 0; i < songs.size(); i++)
            ids[i] = songs.get(i).id;

        return ids;
    }

    @Override
    public String getSectionName(int position) {
        // Returns the first character of the title with any digit collapsed to "#": a title
        // starting with "99" gives "#" and "abc" gives "a", case kept.
        if(songs == null || songs.size() == 0){
            return "";
        }
        Character a = songs.get(position).title.charAt(0);
        if(Character.isDigit (a)){
            return "#";
        }
        return Character.toString(a);
    }

    public List<Song> getSongs() {
        return songs;
    }

    public void setTrackingEnabled(boolean enabled) {
        trackingEnabled = enabled;
    }

    /**
     * Replaces the list and rebuilds the ids but calls no notify method, so the view refreshes
     * only when the caller triggers it.
     */
    public void setSongs(List<Song> songList) {
        songs = songList;
        songIds = collectSongIds();
    }

    @Override
    protected List<? extends SectionItem> getItems() {
        return songs;
    }

    @Override
    protected void onSectionsUpdated() {
        // Rebuilds songIds whenever the base class reports a section update, keeping the ids
        // aligned with the current songs list.
        songIds = collectSongIds();
    }
    
    public Song getSong(int position) {
        return songs.get(position);
    }

    /**
     * Later rows shift down by one and the ids are rebuilt to match; view notification is left to
     * the caller.
     */
    public void insertSong(int position, Song song) {
        songs.add(position, song);
        songIds = collectSongIds();
    }

    /**
     * Later rows shift up by one and the ids are rebuilt to match; view notification is left to
     * the caller.
     */
    public void removeSong(int position) {
        songs.remove(position);
        songIds = collectSongIds();
    }

    public void dismissPopup() {
        if (activePopup != null) {
            activePopup.dismiss();
        }
    }

    /**
     * One song row: binds the text, art and now-playing state, starts playback on tap and opens
     * the per-song menu from the overflow icon.
     */
    public class SongItemHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        @BindView(R.id.song_title)
        protected TextView title;
        @BindView(R.id.song_artist)
        protected TextView artist;
        @BindView(R.id.albumArt)
        protected ImageView albumArt;
        @BindView(R.id.popup_menu)
        protected ImageView popupMenu;
        @BindView(R.id.iv_bitrate)
        protected ImageView bitRate;
        @BindView(R.id.visualizer)
        protected MusicVisualizer visualizer;
        @BindView(R.id.ad_layout)
        protected LinearLayout adWrapper;
        @BindView(R.id.header_layout)
        protected LinearLayout headerLayout;
        @BindView(R.id.reorder)
        protected ImageView reorder;

        private BottomSheetMenu popup;

        public SongItemHolder(View view) {
            super(view);
            // Binding must come first, because the lines below dereference artist, popupMenu and
            // reorder.
            ButterKnife.bind(this, view);

            artist.setTextColor(artistColor);
            popupMenu.setColorFilter(iconTint, PorterDuff.Mode.SRC_ATOP);

            // reorder is null in layouts without it; when the list is not editable the handle is
            // hidden and the blank view is shown instead.
            if (playlistMode && reorder != null ) {
                reorder.setColorFilter(iconTint, PorterDuff.Mode.SRC_ATOP);
                if (!editable) {
                    reorder.setVisibility(View.GONE);
                    view.findViewById(R.id.blank).setVisibility(View.VISIBLE);
                }
            }

            setupPopupMenu(popupMenu);
            view.setOnClickListener(this);
        }

        /**
         * Every branch below sets the title color and the visualizer visibility, which recycled
         * holders need so they do not keep the highlight of a previously bound song.
         */
        public void bind (Song song) {
            title.setText(song.title);
            artist.setText(song.artistName);
            // Glide loads from the Song object and shows placeholderArt both while loading and on
            // failure; dontAnimate skips the crossfade when rows rebind.
            Glide.with(activity.getApplicationContext())
                    .load(song)
                    .placeholder(placeholderArt)
                    .error(placeholderArt)
                    .centerCrop()
                    .dontAnimate()
                    .into(albumArt);

            // Only the row whose id equals the globally playing songId is highlighted, and its
            // visualizer shows only while playback is running.
            if (PlayerBroadcasts.songId == song.id) {
                title.setTextColor(highlightColor);

                if (PlayerBroadcasts.isPlaying) {
                    visualizer.setColor(highlightColor);
                    visualizer.setVisibility(View.VISIBLE);
                } else
                    visualizer.setVisibility(View.GONE);
            } else {
                title.setTextColor(titleColor);
                visualizer.setVisibility(View.GONE);
            }

            song.bindArtwork(bitRate);
        }

        @Override
        public void onClick(View v) {
            // Ignore clicks while the item has no adapter position
            if (getAdapterPosition() == RecyclerView.NO_POSITION)
                return;

            final int position = getAdapterPosition();
            // Positions past the end of songIds are dropped, so a tap never indexes outside the
            // array.
            if (position >= songIds.length)
                return;

            // Tapping the song that is already playing opens the now-playing screen instead of
            // restarting it; otherwise the whole list is queued from the tapped position, off the
            // main thread.
            if (PlayerBroadcasts.songId == songIds[position] &&
                    PlayerBroadcasts.isPlaying == true) {
                NavigationHelper.openNowPlaying(activity, false);
            } else {
                BackgroundExecutor.execute(() -> MusicController.playTracks(activity, songIds, position, -1, MpUtils.MediaCategory.NA, false));
            }
        }

        private void setupPopupMenu(View view) {
            // A non-null popup means a sheet is already open, so repeated taps do nothing until
            // onDismiss clears it. The song is read at tap time only for the sheet title.
            view.setOnClickListener(v -> {
                if (getAdapterPosition() == RecyclerView.NO_POSITION)
                    return;

                if (popup != null) {
                    return;
                }

                final int position = getAdapterPosition();
                final Song song = songs.get(position);

                popup = new BottomSheetMenu.Builder(activity, new BottomSheetMenu.Listener() {
                    @Override
                    public void onCreateMenu(MenuInflater inflater, Menu menu) {
                        inflater.inflate(R.menu.popup_song, menu);

                        // Remove-from-playlist shows only in an editable playlist, and play-next
                        // and add-to-queue are hidden whenever the stored player type is not 0.
                        if (playlistMode && editable)
                            menu.findItem(R.id.popup_song_remove_playlist).setVisible(true);
                        
                        if (AppPreferences.getInstance(activity).getPlayerType() != 0) {
                            menu.findItem(R.id.popup_song_play_next).setVisible(false);
                            menu.findItem(R.id.popup_song_addto_queue).setVisible(false);
                        }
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
                        popup = null;
                    }
                }).setTitle(song.title).show();
            });
        }

        /**
         * The position is read again when an item is chosen rather than when the menu opened, and
         * a position past the end of the list returns without acting.
         */
        private void handleMenuItem(MenuItem item) {
            if (getAdapterPosition() == RecyclerView.NO_POSITION)
                return;

            final int position = getAdapterPosition();
            if (position >= songs.size())
                return;

            switch (item.getItemId()) {
                // Plays the whole list from this row, like a row tap but without the now-playing
                // shortcut.
                case R.id.popup_song_play: {
                    if (trackingEnabled) {
                        Analytics2.trackEvent(activity, "歌曲更多", "Play");
                    }

                    BackgroundExecutor.execute(() -> {
                        MusicController.playTracks(activity, songIds, position, -1, MpUtils.MediaCategory.NA, false);
                    });

                    break;
                }
                case R.id.popup_song_play_next:
                    if (trackingEnabled) {
                        Analytics2.trackEvent(activity, "歌曲更多", "PlayNext");
                    }

                    // The queue calls take an id array, so the single song is wrapped in a
                    // one-element array.
                    long[] ids1 = {songs.get(position).id};
                    MusicController.enqueueNext(activity, ids1, -1, MpUtils.MediaCategory.NA);

                    break;
                case R.id.popup_song_addto_queue:
                    if (trackingEnabled) {
                        Analytics2.trackEvent(activity, "歌曲更多", "Add to queue");
                    }

                    long[] ids = {songs.get(position).id};
                    MusicController.enqueueEnd(activity, ids, -1, MpUtils.MediaCategory.NA);
                    break;
                case R.id.edit_tags:
                    if (trackingEnabled) {
                        Analytics2.trackEvent(activity, "歌曲更多", "Edit tags");
                    }

                    NavigationHelper.openSongTagEditor(activity, songs.get(position));
                    break;
                case R.id.set_as_ringtone:
                    if (trackingEnabled) {
                        Analytics2.trackEvent(activity, "歌曲更多", "Set as ringtone");
                    }
                    MpUtils.setRingtone(activity, songs.get(position));

                    break;
                case R.id.popup_song_addto_playlist:
                    if (trackingEnabled) {
                        Analytics2.trackEvent(activity, "歌曲更多", "Add to playlist");
                    }

                    // The playlist sheet takes file paths rather than ids.
                    ArrayList<String> paths = new ArrayList<>();
                    paths.add(songs.get(position).path);

                    new PlaylistSheet.Builder(activity)
                            .setTitle(activity.getString(R.string.add_to_playlist))
                            .setPaths(paths)
                            .show();
                    break;
                case R.id.popup_song_delete: {
                    if (trackingEnabled) {
                        Analytics2.trackEvent(activity, "歌曲更多", "Delete from device");
                    }

                    // Nothing is deleted here; a DeleteRequest for the single song is published on
                    // playerEventSubject for its subscribers to handle.
                    PlayerBroadcasts.playerEventSubject.onNext(
                            new DeleteRequest(activity, Collections.singletonList(songs.get(position))));
                    break;
                }
                case R.id.popup_song_share:
                    if (trackingEnabled) {
                        Analytics2.trackEvent(activity, "歌曲更多", "Share");
                    }
                    MpUtils.shareSong(activity, songs.get(position).path);
                    break;
                case R.id.popup_song_remove_playlist:
                    // Runs on a background thread; the lambda reads songs.get(position) and
                    // playlistInfo when it executes, not when the item was chosen.
                    BackgroundExecutor.execute(() -> {
                        PlaylistDatabase.removeTrackFromPlaylist(songs.get(position).path, playlistInfo.playlistId);
                    });
                    break;
                case R.id.song_info:
                    MpUtils.showSongInfoDialog(activity, songs.get(position)).show();
                    break;
            }
        }

        /**
         * Requires a non-null adWrapper, which bindItemHolder checks. With no banner available it
         * falls back to hideAds, so the slot collapses instead of staying empty.
         */
        public void showAds () {
            if (BannerAdManager.getInstance().hasBanner()) {
                if (!adWrapper.isShown())
                    adWrapper.setVisibility(View.VISIBLE);

                BannerAdManager.getInstance().showBanner(activity, adWrapper);

            } else {
                hideAds();
            }
        }

        /**
         * Also removes the slot's child views, so a recycled row does not keep a banner from an
         * earlier position.
         */
        public void hideAds () {
            if (adWrapper.isShown())
                adWrapper.setVisibility(View.GONE);

            if (adWrapper.getChildCount() > 0)
                adWrapper.removeAllViews();
        }
    }

    /**
     * Wraps the header view: a tap anywhere on it plays the whole list, and in an editable
     * playlist an add button opens SetNewPlaylistActivity for playlistInfo.
     */
    public class HeaderHolder implements View.OnClickListener {

        protected TextView countView;
        protected TextView titleView;
        protected ImageView addButton;

        public HeaderHolder (View view) {
            countView = (TextView) view.findViewById(R.id.tv_count);
            titleView = (TextView) view.findViewById(R.id.tv_title);
            countView.setTextColor(artistColor);
            titleView.setTextColor(titleColor);

            // addButton stays null outside an editable playlist.
            if (playlistMode && editable) {
                addButton = (ImageView) view.findViewById(R.id.iv_add_songs);
                addButton.setVisibility(View.VISIBLE);
                addButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_ATOP);
                addButton.setOnClickListener(this);
            }

            ImageView manageSongs = (ImageView) view.findViewById(R.id.manage_songs);
            if (manageSongs != null) {
                manageSongs.setColorFilter(iconTint, PorterDuff.Mode.SRC_ATOP);
            }

            view.setOnClickListener(this);
        }

        public void updateCount () {
            // Shows the count as a bare number, for example "12" for twelve songs.
            countView.setText(""+getItemCount ());
        }

        @Override
        public void onClick(View v) {
            // The header view and the add button share this listener, and the id check tells them
            // apart; the header passes position -1 where a row tap passes its own position.
            if (v.getId() != R.id.iv_add_songs)
                BackgroundExecutor.execute(() -> MusicController.playTracks(activity, songIds, -1, -1, MpUtils.MediaCategory.NA, true));
            else
                SetNewPlaylistActivity.start(activity, playlistInfo, true);
        }
    }
}
