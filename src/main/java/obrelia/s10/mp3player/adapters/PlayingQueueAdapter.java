/*
 * Displays the playback queue as Song rows and lets the user play, inspect, tag, delete or remove
 * entries. Binding highlights the row whose id equals PlayerBroadcasts.songId and shows a
 * visualizer while playback runs, so rows must be rebound when the current song or play state
 * changes. The queue list is mutated in place by insertSong, removeSong and the remove-from-queue
 * action, and getSongIds snapshots it as an id array for playTracks. Playback calls run on
 * BackgroundExecutor, and each row opens at most one bottom-sheet menu at a time.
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
import obrelia.s10.mp3player.bottomsheet.BottomSheetMenu;
import obrelia.s10.mp3player.concurrency.BackgroundExecutor;
import obrelia.s10.mp3player.delete.DeleteRequest;
import obrelia.s10.mp3player.model.Song;
import obrelia.s10.mp3player.model.ThemeHelper;
import obrelia.mp3player.utils.MpUtils;
import obrelia.mp3player.utils.NavigationHelper;
import obrelia.mp3player.utils.PlayerBroadcasts;
import obrelia.mp3player.utils.PlaylistBackup;
import obrelia.s10.mp3player.widgets.MusicVisualizer;

import java.util.Collections;
import java.util.List;

public class PlayingQueueAdapter extends RecyclerView.Adapter {

    /**
     * getQueue returns this same reference and insertSong/removeSong edit it in place, so the
     * caller and the adapter share one list.
     */
    private List<Song> queue;
    private Activity activity;
    private String themeKey;
    private Drawable placeholderArt;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((QueueViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    public PlayingQueueAdapter(Activity activity, List<Song> queue) {
        this.queue = queue;
        this.activity = activity;
        this.themeKey = obrelia.mp3player.utils.ThemeHelper.getThemeKey(activity);
        // One drawable is used by every row as both Glide's placeholder and its error image.
        this.placeholderArt = AppCompatResources.getDrawable(this.activity, ThemeHelper.getSongIconRes(this.activity, themeKey, false));
    }

    public QueueViewHolder inflateHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_playing_queue, parent, false);
        return new QueueViewHolder(v);
    }

    public void bindViewHolder(QueueViewHolder holder, int position) {
        final Song song = queue.get(position);
        holder.titleView.setText(song.title);
        holder.artistView.setText(song.artistName);
        // The color and visualizer are reset on every bind before the current-song check, because
        // a recycled row may still show another song's highlight.
        holder.titleView.setTextColor(Config.n(activity, themeKey));

        holder.visualizer.setVisibility(View.GONE);

        // Matching is by id, so a song queued twice is highlighted in both rows.
        if (PlayerBroadcasts.songId == song.id) {
            int primaryColor = ThemeHelper.getCurrentThemeColor(activity);
            holder.titleView.setTextColor(primaryColor);

            if (PlayerBroadcasts.isPlaying) {
                holder.visualizer.setColor(primaryColor);
                holder.visualizer.setVisibility(View.VISIBLE);
            }
        }
        holder.artistView.setTextColor(Config.p(activity, themeKey));

        // bindArtwork receives the bitrate icon view, while Glide loads the album art from the
        // Song itself.
        song.bindArtwork(holder.bitrateIcon);
        Glide.with(activity)
                .load(song)
                .placeholder(placeholderArt)
                .centerCrop()
                .error(placeholderArt)
                .dontAnimate()
                .into(holder.albumArtView);
    }

    @Override
    public int getItemCount() {
        // A null queue counts as empty.
        return queue != null ? queue.size() : 0;
    }

    /**
     * Copies ids in queue order, e.g. songs with ids 7, 3, 9 give [7, 3, 9], so an array index
     * equals the adapter position that playTracks starts from.
     */
    public long[] getSongIds() {
        long[] playList = new long[getItemCount()];
        for (int i = 0; i < getItemCount(); i++) {
            playList[i] = queue.get(i).id;
        }
        return playList;
    }

    public Song getSong(int position) {
        return queue.get(position);
    }

    /**
     * Changes only the list; the caller must send the matching notify call so the RecyclerView
     * stays consistent.
     */
    public void insertSong(int position, Song song) {
        queue.add(position, song);
    }

    /**
     * Same rule as insertSong: no notify is sent here.
     */
    public void removeSong(int position) {
        queue.remove(position);
    }

    public List<Song> getQueue() {
        return queue;
    }

    public void setQueue(List<Song> queue) {
        this.queue = queue;
    }

    public class QueueViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        protected ImageView albumArtView;
        protected ImageView bitrateIcon;
        protected TextView titleView;
        protected TextView artistView;

        protected ImageView reorderHandle;
        protected ImageView popupButton;
        private MusicVisualizer visualizer;

        private BottomSheetMenu popupMenu;

        public QueueViewHolder(View v) {
            super(v);
            titleView = (TextView) v.findViewById(R.id.song_title);
            artistView = (TextView) v.findViewById(R.id.song_artist);
            bitrateIcon = (ImageView) v.findViewById(R.id.iv_bitrate);
            albumArtView = (ImageView) v.findViewById(R.id.albumArt);

            popupButton = (ImageView) v.findViewById(R.id.popup_menu);
            reorderHandle = (ImageView) v.findViewById(R.id.reorder);
            // The popup and reorder icons share one tint, resolved per holder.
            popupButton.setColorFilter(Config.D(activity, themeKey), PorterDuff.Mode.SRC_ATOP);
            reorderHandle.setColorFilter(Config.D(activity, themeKey), PorterDuff.Mode.SRC_ATOP);

            visualizer = (MusicVisualizer) v.findViewById(R.id.visualizer);

            v.setOnClickListener(this);
            setupPopupListener();
        }

        @Override
        public void onClick(View view) {
            final int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;
            // Tapping the song that is playing opens the now-playing screen; any other row, or the
            // current song while paused, jumps playback to that queue index.
            if (queue.get(position).id == PlayerBroadcasts.songId && PlayerBroadcasts.isPlaying) {
                NavigationHelper.openNowPlaying(activity, false);
            } else {
                // position is a final local read at tap time, so the background task plays the
                // index that was tapped.
                BackgroundExecutor.execute(() -> MusicController.playQueueItem(position));
            }
        }

        private void setupPopupListener() {
            popupButton.setOnClickListener(view -> {
                int position = getAdapterPosition();
                // Ignores taps on a detached row and repeat taps while this row's sheet is open.
                if (position == RecyclerView.NO_POSITION || popupMenu != null) return;

                final Song song = queue.get(position);
                popupMenu = new BottomSheetMenu.Builder(activity, new BottomSheetMenu.Listener() {
                    @Override
                    public void onCreateMenu(MenuInflater inflater, Menu menu) {
                        inflater.inflate(R.menu.popup_playing_queue, menu);
                        // These three entries are forced visible after inflation.
                        menu.findItem(R.id.edit_tags).setVisible(true);
                        menu.findItem(R.id.set_as_ringtone).setVisible(true);
                        menu.findItem(R.id.song_info).setVisible(true);
                    }

                    @Override
                    public void onMenuItemSelected(MenuItem item) {
                        QueueViewHolder.this.onMenuItemSelected(item);
                    }

                    @Override
                    public void onDismiss() {
                        popupMenu = null;
                    }
                }).setTitle(song.title).show();
            });
        }

        private void onMenuItemSelected(MenuItem item) {
            // Drops the action if the row detached while the sheet was open; otherwise each case
            // acts on the row's current index.
            if (getAdapterPosition() == -1) return;
            final int position = getAdapterPosition();

            switch (item.getItemId()) {
                case R.id.edit_tags:
                    NavigationHelper.openSongTagEditor(activity, queue.get(position));
                    break;

                case R.id.popup_song_play:
                    // Replays the whole queue from this row using a fresh id snapshot.
                    BackgroundExecutor.execute(() -> MusicController.playTracks(activity, getSongIds(), position, -1, MpUtils.MediaCategory.NA, false));
                    break;

                case R.id.set_as_ringtone:
                    MpUtils.setRingtone((FragmentActivity) activity, queue.get(position));
                    break;

                case R.id.popup_song_addto_playlist:
                    // The playlist dialog takes a list of paths, so the single song's path is
                    // wrapped.
                    PlaylistBackup.showAddToPlaylistDialog((FragmentActivity) activity, Collections.singletonList(queue.get(position).path));
                    break;

                case R.id.song_info:
                    MpUtils.showSongInfoDialog(activity, queue.get(position)).show();
                    break;

                case R.id.popup_song_remove_permanently:
                    // Deletion is not done here; a DeleteRequest for this song is published on
                    // playerEventSubject for its subscribers to handle.
                    PlayerBroadcasts.playerEventSubject.onNext(new DeleteRequest(activity, Collections.singletonList(queue.get(position))));
                    break;

                case R.id.popup_song_remove_from_queue:
                    // The id is captured before queue.remove, because the background task runs
                    // afterwards and can no longer read it by position; notifyItemRemoved follows
                    // the list change so only that row animates out.
                    final long[] deleteIds = new long[1];
                    deleteIds[0] = queue.get(position).id;
                    queue.remove(position);
                    notifyItemRemoved(position);

                    BackgroundExecutor.execute(() -> MpUtils.deleteSongs(activity, deleteIds));
                    break;
            }
        }
    }
}
