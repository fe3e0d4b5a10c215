/*
 * Shows the tracks of a saved playlist as rows and wires each row to playback and a per-track
 * action sheet. The holder sets theme colours and the reorder handle once per row.
 * onBindViewHolder fills title, artist and thumbnail, attaches the click handlers, and moves the
 * binder's single MusicVisualizer into the row of the track that is playing. Tapping a row plays
 * the adapter's item list from that track and opens the player. The sheet can add the track to a
 * playlist, share it, or remove it from both the database and the adapter's list.
 */
package obrelia.s10.mp3player.youtube.binders;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.obrobex.funnyad.effects.DensityUtils;

import obrelia.mp3player.R;
import obrelia.s10.mp3player.bottomsheet.BottomSheetMenu;
import obrelia.s10.mp3player.model.ThemeHelper;
import obrelia.mp3player.provider.PlaylistDatabase;
import obrelia.mp3player.utils.AppContext;
import obrelia.mp3player.utils.Analytics2;
import obrelia.mp3player.utils.ViewUtils;
import obrelia.s10.mp3player.widgets.MusicVisualizer;
import obrelia.s10.mp3player.youtube.media.PlayerLauncher;
import obrelia.s10.mp3player.youtube.media.ThumbnailUrls;
import obrelia.s10.mp3player.youtube.model.Playlist;
import obrelia.s10.mp3player.youtube.model.Tracker;
import obrelia.mp3player.youtube.playback.YoutubePlayerManager;
import obrelia.s10.mp3player.youtube.sheet.PlaylistMenuSheet;

import java.util.Collections;
import java.util.List;

import me.drakeet.multitype.ItemViewBinder;

public class PlaylistTrackerBinder extends ItemViewBinder <Tracker, PlaylistTrackerBinder.TrackerViewHolder>{
    private AppCompatActivity activity;
    private Drawable placeholder;
    /**
     * When true, every row shows a tinted reorder handle; each TrackerViewHolder constructor reads
     * it.
     */
    private boolean reorderable;
    /**
     * Its id selects which playlist a removal deletes the track from in the database.
     */
    private Playlist playlist;
    /**
     * One visualizer is shared by all rows, so at most one row's container holds it at a time,
     * since a view can have only one parent.
     */
    private MusicVisualizer visualizer;
    private int visualizerSize;

    public PlaylistTrackerBinder(AppCompatActivity activity, Playlist playlist, boolean reorderable) {
        this.activity = activity;
        this.reorderable = reorderable;
        placeholder = android.support.v7.content.res.AppCompatResources.getDrawable(activity, R.drawable.ic_default_song_icon);
        this.playlist = playlist;
        visualizer = new MusicVisualizer(activity);
        visualizer.setId(R.id.music_visualizer);
        visualizer.setColor(ThemeHelper.getThemeColor(activity));
        // Side length of the visualizer in pixels, converted from 18 dp once so every bind reuses
        // it.
        visualizerSize = DensityUtils.dpToPx(activity, 18.0F);
    }

    @Override
    protected TrackerViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View root = inflater.inflate(R.layout.item_youtube_track_detail, parent, false);
        return new TrackerViewHolder(root);
    }

    @Override
    protected void onBindViewHolder(TrackerViewHolder holder, Tracker data) {
        holder.trackTitle.setText(data.getTitle());
        holder.trackerArtist.setText(data.getArtist());
        Glide.with(AppContext.getInstance().getAppContext())
                .load(ThumbnailUrls.getDefaultThumbnailUrl(data.getId()))
                .placeholder(placeholder)
                .error(placeholder)
                .centerCrop()
                .crossFade()
                .into(holder.trackerPreview);
        // The handlers capture this track, so they are reattached on each bind for recycled rows.
        holder.bindActions(data);

        Tracker curr = YoutubePlayerManager.getInstance().getCurrentTrack();
        // The visualizer appears only when the bound track has the same id as the manager's
        // current track and playback is running; a paused current track gets none.
        if (curr != null && data.getId().equals(curr.getId()) && YoutubePlayerManager.getInstance().isPlaying()) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(visualizerSize, visualizerSize, Gravity.CENTER);
            // Detaching first is required because addView throws if the shared visualizer still
            // belongs to another row's container.
            ViewUtils.removeFromParent(visualizer);
            holder.visualizerContainer.addView(visualizer, lp);
        } else {
            // It is removed only when this row's own container holds it, so rebinding an unrelated
            // row does not take it away from the playing row.
            if (visualizer.getParent() == holder.visualizerContainer)
                ViewUtils.removeFromParent(visualizer);
        }
    }

    /**
     * Not static, so it can read the outer binder's activity, reorderable flag, playlist and
     * adapter.
     */
    class TrackerViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.tracker_preview)
        ImageView trackerPreview;
        @BindView(R.id.tracker_title)
        TextView trackTitle;
        @BindView(R.id.tracker_artist)
        TextView trackerArtist;
        @BindView(R.id.action_view)
        ImageView actionView;
        @BindView(R.id.visualizer_container)
        FrameLayout visualizerContainer;

        /**
         * Sheet opened from the action icon; set when shown and cleared in onDismiss.
         */
        private BottomSheetMenu popupMenu;

        public TrackerViewHolder(View itemView) {
            super(itemView);
            View positionView = itemView.findViewById(R.id.tracker_order);
            positionView.setVisibility(View.GONE);
            ImageView reorder = (ImageView) itemView.findViewById(R.id.reorder);
            if (reorderable) {
                reorder.setVisibility(View.VISIBLE);
                // The handle's drawable is tinted with the theme's primary colour to match the
                // action icon.
                com.afollestad.appthemeengine.util.TintHelper.setTint(reorder.getDrawable(), ThemeHelper.getPrimaryColor(itemView.getContext()));
            } else {
                reorder.setVisibility(View.GONE);
            }
            // Running this after the reorder setup is fine because those views are fetched with
            // findViewById. The colour calls below use the bound fields, so they must come after
            // this line.
            ButterKnife.bind(this, itemView);

            Context context = itemView.getContext();
            trackTitle.setTextColor(ThemeHelper.getTextColor(context));
            trackerArtist.setTextColor(ThemeHelper.getAccentColor(context));
            actionView.setColorFilter(ThemeHelper.getPrimaryColor(context), PorterDuff.Mode.SRC_ATOP);
        }

        private void bindActions(Tracker track) {
            itemView.setOnClickListener(v -> {
                // Playback starts at the track's index in the adapter's current items, so the
                // whole listed playlist becomes the play list. The player screen is opened
                // afterwards.
                Runnable run = () -> {
                    YoutubePlayerManager.getInstance().playPlaylist((List) PlaylistTrackerBinder.this.getAdapter().getItems(),
                            PlaylistTrackerBinder.this.getAdapter().getItems().indexOf(track));
                    PlayerLauncher.launchYoutubePlayer(activity);
                };
                // The runnable goes through runWithMobileDataConfirm, which decides when, or
                // whether, to run it.
                PlayerLauncher.runWithMobileDataConfirm(activity, run);
            });
            actionView.setOnClickListener(v -> {
                Context context = AppContext.getInstance().getAppContext();
                Analytics2.trackEvent(context,"Youtube tracker更多", "点击");
                popupMenu = new BottomSheetMenu.Builder(activity, new BottomSheetMenu.Listener() {
                    @Override
                    public void onCreateMenu(MenuInflater inflater, Menu menu) {
                        inflater.inflate(R.menu.menu_youtube_tracker_action, menu);
                        // The item shown here is remove-from-playlist; the queue binder shows
                        // remove-from-queue instead.
                        menu.findItem(R.id.menu_remove_from_playlist).setVisible(true);
                    }

                    @Override
                    public void onMenuItemSelected(MenuItem menuItem) {
                        int itemId = menuItem.getItemId();
                        if (itemId == R.id.menu_addto_playlist) {
                            Analytics2.trackEvent(context, "Youtube Playlist更多","Add to playlist");
                            new PlaylistMenuSheet.Builder(activity)
                                    .setTitle(activity.getString(R.string.add_to_playlist))
                                    .setSongs(Collections.singletonList(track))
                                    .showSheet();
                        } else if (itemId == R.id.menu_remove_from_playlist) {
                            Analytics2.trackEvent(context, "Youtube Playlist更多", "Remove from playlist");
                            // The track is deleted from the database first, then removed from the
                            // adapter's list, and notifyItemRemoved animates the gap. The index is
                            // looked up at selection time because earlier removals may have
                            // shifted it.
                            PlaylistDatabase.removeTrackFromPlaylist(track.getId(), playlist.getId());
                            int position = PlaylistTrackerBinder.this.getAdapter().getItems().indexOf(track);
                            PlaylistTrackerBinder.this.getAdapter().getItems().remove(position);
                            PlaylistTrackerBinder.this.getAdapter().notifyItemRemoved(position);
                        } else if (itemId == R.id.menu_share) {
                            Analytics2.trackEvent(context, "Youtube Playlist更多","Share Youtube video");
                            PlayerLauncher.shareYoutubeTrack(activity, track);
                        }
                    }

                    @Override
                    public void onDismiss() {
                        popupMenu = null;
                    }
                })
                        .setTitle(track.getTitle())
                        .show();
            });
        }
    }
}
