/*
 * Lists one artist's songs and starts playback from them through MusicController, always passing
 * the whole songIds array with the tapped position and the artist as source. Which row is
 * highlighted depends on the static PlayerBroadcasts.songId and isPlaying, read at bind time, so
 * the list shows a track change only once it is rebound. Each row's bottom sheet offers queueing,
 * playlist, ringtone, share, tag editing, delete and info actions for its song, and a holder opens
 * at most one sheet at a time.
 */
package obrelia.s10.mp3player.adapters;

import android.app.Activity;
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
import android.widget.TextView;

import com.afollestad.appthemeengine.Config;
import com.bumptech.glide.Glide;

import obrelia.mp3player.MusicController;
import obrelia.mp3player.R;
import obrelia.mp3player.utils.MpUtils;
import obrelia.mp3player.utils.NavigationHelper;
import obrelia.mp3player.utils.PlayerBroadcasts;
import obrelia.mp3player.utils.PlaylistBackup;
import obrelia.s10.mp3player.bottomsheet.BottomSheetMenu;
import obrelia.s10.mp3player.concurrency.BackgroundExecutor;
import obrelia.s10.mp3player.delete.DeleteRequest;
import obrelia.s10.mp3player.model.Song;
import obrelia.s10.mp3player.model.ThemeHelper;
import obrelia.s10.mp3player.widgets.MusicVisualizer;

import java.util.Collections;
import java.util.List;

/**
 * The songs of one artist: title and album per row. A tap plays the artist's songs from the tapped
 * one; songIds mirrors songs index for index.
 */
public class ArtistSongsAdapter extends RecyclerView.Adapter<ArtistSongsAdapter.ItemHolder> {

    private List<Song> songs;
    private final Activity activity;
    private final long artistId;
    /**
     * Built from songs by collectSongIds in the constructor and in setSongs, so songIds[i] is
     * always songs.get(i).id for click handling.
     */
    private long[] songIds;
    private final Drawable placeholder;
    private final int titleColor;
    private final int albumColor;
    private final int highlightColor;
    private final int menuColor;

    public ArtistSongsAdapter(Activity activity, List<Song> songs, long artistId) {
        this.activity = activity;
        this.songs = songs;
        this.artistId = artistId;
        songIds = collectSongIds();
        String themeKey = obrelia.mp3player.utils.ThemeHelper.getThemeKey(activity);
        placeholder = AppCompatResources.getDrawable(activity, ThemeHelper.getSongIconRes(activity, themeKey, false));
        titleColor = Config.n(activity, themeKey);
        albumColor = Config.p(activity, themeKey);
        menuColor = Config.D(activity, themeKey);
        // Theme colors and the placeholder are resolved once here; the title color is set on every
        // bind because the playing song swaps it for highlightColor.
        highlightColor = ThemeHelper.getThemeColor(activity);
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_artist_song, parent, false);
        return new ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        Song song = songs.get(position);
        holder.title.setText(song.title);
        holder.album.setText(song.albumName);
        // The same placeholder serves while loading and when no artwork is found.
        Glide.with(activity.getApplicationContext())
                .load(song)
                .placeholder(placeholder)
                .error(placeholder)
                .centerCrop()
                .into(holder.albumArt);
        song.bindArtwork(holder.bitRate);

        // The playing song's title takes the highlight color even when paused; the visualizer
        // shows only while it is actually playing. Every branch sets both views, since a recycled
        // holder may carry the last row's state.
        if (PlayerBroadcasts.songId == song.id) {
            holder.title.setTextColor(highlightColor);
            if (PlayerBroadcasts.isPlaying) {
                holder.visualizer.setColor(highlightColor);
                holder.visualizer.setVisibility(View.VISIBLE);
            } else {
                holder.visualizer.setVisibility(View.GONE);
            }
        } else {
            holder.title.setTextColor(titleColor);
            holder.visualizer.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return songs != null ? songs.size() : 0;
    }

    /**
     * Requires songs to be non-null, unlike getItemCount, which treats null as empty.
     */
    private long[] collectSongIds() {
        long[] ids = new long[songs.size()];
        for (int i = 0; i < songs.size(); i++) {
            ids[i] = songs.get(i).id;
        }
        return ids;
    }

    /**
     * Replaces the list and its ids without notifying; the caller refreshes the list.
     */
    public void setSongs(List<Song> songs) {
        this.songs = songs;
        // Recomputed together with songs so click positions keep mapping to the right ids.
        this.songIds = collectSongIds();
    }

    public class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView title;
        final TextView album;
        final ImageView albumArt;
        final ImageView bitRate;
        final MusicVisualizer visualizer;
        final ImageView menu;
        private BottomSheetMenu popupMenu;

        ItemHolder(View view) {
            super(view);
            title = view.findViewById(R.id.song_title);
            album = view.findViewById(R.id.song_album);
            albumArt = view.findViewById(R.id.albumArt);
            bitRate = view.findViewById(R.id.iv_bitrate);
            visualizer = view.findViewById(R.id.visualizer);
            menu = view.findViewById(R.id.popup_menu);
            album.setTextColor(albumColor);
            menu.setColorFilter(menuColor, PorterDuff.Mode.SRC_ATOP);
            menu.setOnClickListener(v -> showMenu());
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            final int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;
            // The playing song opens the now-playing screen instead of restarting.
            if (PlayerBroadcasts.songId == songIds[position] && PlayerBroadcasts.isPlaying) {
                NavigationHelper.openNowPlaying(activity, false);
            } else {
                // The current array is captured in a local so the background job plays the list as
                // it was at the tap even if setSongs replaces it meanwhile; position indexes that
                // same array.
                final long[] ids = songIds;
                BackgroundExecutor.execute(() -> MusicController.playTracks(activity, ids, position, artistId, MpUtils.MediaCategory.Artist, false));
            }
        }

        private void showMenu() {
            // Ignores taps while the row is unbound or while a sheet from this holder is already
            // open; onDismiss clears popupMenu again.
            if (getAdapterPosition() == RecyclerView.NO_POSITION || popupMenu != null) return;
            // The song is captured now, so the menu acts on it even if the row is rebound while
            // the sheet is open.
            final Song song = songs.get(getAdapterPosition());
            popupMenu = new BottomSheetMenu.Builder(activity, new BottomSheetMenu.Listener() {
                @Override
                public void onCreateMenu(MenuInflater inflater, Menu menu) {
                    inflater.inflate(R.menu.popup_song, menu);
                    // These five items are switched on explicitly, whatever the menu resource
                    // declares for them.
                    menu.findItem(R.id.popup_song_share).setVisible(true);
                    menu.findItem(R.id.edit_tags).setVisible(true);
                    menu.findItem(R.id.set_as_ringtone).setVisible(true);
                    menu.findItem(R.id.popup_song_delete).setVisible(true);
                    menu.findItem(R.id.song_info).setVisible(true);
                }

                @Override
                public void onMenuItemSelected(MenuItem item) {
                    onMenuItem(item, song);
                }

                @Override
                public void onDismiss() {
                    popupMenu = null;
                }
            }).setTitle(song.title).show();
        }

        private void onMenuItem(MenuItem item, Song song) {
            // The position is read again when an item is picked; only Play uses it, to start
            // songIds at the chosen row, while the other actions use the captured song.
            final int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;
            switch (item.getItemId()) {
                case R.id.popup_song_play: {
                    final long[] ids = songIds;
                    BackgroundExecutor.execute(() -> MusicController.playTracks(activity, ids, position, artistId, MpUtils.MediaCategory.Artist, false));
                    break;
                }
                case R.id.popup_song_play_next:
                    // Play next and add to queue send the single song with -1 and
                    // MediaCategory.NA, unlike Play, which names the artist as the source.
                    MusicController.enqueueNext(activity, new long[]{song.id}, -1, MpUtils.MediaCategory.NA);
                    break;
                case R.id.popup_song_addto_queue:
                    MusicController.enqueueEnd(activity, new long[]{song.id}, -1, MpUtils.MediaCategory.NA);
                    break;
                case R.id.popup_song_addto_playlist:
                    // Playlists and sharing go by the file path rather than the song id; this and
                    // the ringtone case need the activity to be a FragmentActivity.
                    PlaylistBackup.showAddToPlaylistDialog((FragmentActivity) activity, Collections.singletonList(song.path));
                    break;
                case R.id.set_as_ringtone:
                    MpUtils.setRingtone((FragmentActivity) activity, song);
                    break;
                case R.id.popup_song_share:
                    MpUtils.shareSong(activity, song.path);
                    break;
                case R.id.edit_tags:
                    NavigationHelper.openSongTagEditor(activity, song);
                    break;
                case R.id.popup_song_delete:
                    // Deletion is not done here: a DeleteRequest is pushed onto playerEventSubject
                    // for its subscribers to handle.
                    PlayerBroadcasts.playerEventSubject.onNext(new DeleteRequest(activity, Collections.singletonList(song)));
                    break;
                case R.id.song_info:
                    // showSongInfoDialog returns a dialog that still has to be shown.
                    MpUtils.showSongInfoDialog(activity, song).show();
                    break;
            }
        }
    }
}
