/*
 * Shows the current YouTube play queue as rows, using the same row layout, visualizer handling and
 * action sheet shape as the playlist binder. Every holder shows a tinted reorder handle. Binding
 * fills title, artist and thumbnail, attaches the handlers, and moves the single MusicVisualizer
 * into the row of the playing track. Tapping a row replays the adapter's items from that track
 * without opening the player screen. The sheet can add the track to a playlist, share it, or
 * remove it from the queue through YoutubePlayerManager.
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

import obrelia.s10.mp3player.bottomsheet.BottomSheetMenu;
import obrelia.s10.mp3player.model.ThemeHelper;
import obrelia.mp3player.utils.AppContext;
import obrelia.mp3player.utils.Analytics2;
import obrelia.mp3player.utils.ViewUtils;
import obrelia.s10.mp3player.widgets.MusicVisualizer;
import obrelia.s10.mp3player.youtube.R;
import obrelia.s10.mp3player.youtube.media.PlayerLauncher;
import obrelia.s10.mp3player.youtube.media.ThumbnailUrls;
import obrelia.s10.mp3player.youtube.model.Tracker;
import obrelia.mp3player.youtube.playback.YoutubePlayerManager;
import obrelia.s10.mp3player.youtube.sheet.PlaylistMenuSheet;

import java.util.Collections;
import java.util.List;

import me.drakeet.multitype.ItemViewBinder;

public class QueueTrackerBinder extends ItemViewBinder <Tracker, QueueTrackerBinder.TrackerViewHolder>{

    private AppCompatActivity activity;
    private Drawable placeholder;
    /**
     * A single instance moved between rows, so only the playing track's row holds it.
     */
    private MusicVisualizer visualizer;
    private int visualizerSize;

    public QueueTrackerBinder(AppCompatActivity activity) {
        this.activity = activity;
        // The placeholder comes from this module's R. Layouts, ids and menus use
        // obrelia.mp3player.R, hence the fully qualified names.
        placeholder = android.support.v7.content.res.AppCompatResources.getDrawable(activity, R.drawable.icon_youtube_placeholder);
        visualizer = new MusicVisualizer(activity);
        visualizer.setId(obrelia.mp3player.R.id.music_visualizer);
        visualizer.setColor(ThemeHelper.getThemeColor(activity));
        // Pixel size for the visualizer, computed from 18 dp once and reused by every bind.
        visualizerSize = DensityUtils.dpToPx(activity, 18.0F);
    }

    @Override
    protected TrackerViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View root = inflater.inflate(obrelia.mp3player.R.layout.item_youtube_track_detail, parent, false);
        return new TrackerViewHolder(root);
    }

    @Override
    protected void onBindViewHolder(TrackerViewHolder holder, Tracker data) {
        holder.trackTitle.setText(data.getTitle());
        holder.trackerArtist.setText(data.getArtist());
        // Thumbnails are keyed by the track id, and the placeholder covers both loading and
        // failure.
        Glide.with(AppContext.getInstance().getAppContext())
                .load(ThumbnailUrls.getDefaultThumbnailUrl(data.getId()))
                .placeholder(placeholder)
                .error(placeholder)
                .centerCrop()
                .crossFade()
                .into(holder.trackerPreview);
        holder.bindActions(data);

        Tracker curr = YoutubePlayerManager.getInstance().getCurrentTrack();
        // The row gets the visualizer only with a current track of the same id and active
        // playback; otherwise the row must not keep it.
        if (curr != null && data.getId().equals(curr.getId()) && YoutubePlayerManager.getInstance().isPlaying()) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(visualizerSize, visualizerSize, Gravity.CENTER);
            // The visualizer is taken off any previous row first, since addView rejects a view
            // that already has a parent.
            ViewUtils.removeFromParent(visualizer);
            holder.visualizerContainer.addView(visualizer, lp);
        } else {
            // Only this row's container is cleared, so binding an unrelated row leaves the playing
            // row's visualizer in place.
            if (visualizer.getParent() == holder.visualizerContainer)
                ViewUtils.removeFromParent(visualizer);
        }
    }

    /**
     * An inner class, so its handlers can reach the outer binder's activity and adapter.
     */
    class TrackerViewHolder extends RecyclerView.ViewHolder {
        @BindView(obrelia.mp3player.R.id.tracker_preview)
        ImageView trackerPreview;
        @BindView(obrelia.mp3player.R.id.tracker_title)
        TextView trackTitle;
        @BindView(obrelia.mp3player.R.id.tracker_artist)
        TextView trackerArtist;
        @BindView(obrelia.mp3player.R.id.action_view)
        ImageView actionView;
        @BindView(obrelia.mp3player.R.id.visualizer_container)
        FrameLayout visualizerContainer;

        private BottomSheetMenu popupMenu;

        public TrackerViewHolder(View itemView) {
            super(itemView);
            // Binding comes first here so the colour calls below find their fields set.
            ButterKnife.bind(this, itemView);
            View positionView = itemView.findViewById(obrelia.mp3player.R.id.tracker_order);
            // Every queue row hides the position number and shows the reorder handle.
            positionView.setVisibility(View.GONE);
            View reorder = itemView.findViewById(obrelia.mp3player.R.id.reorder);
            reorder.setVisibility(View.VISIBLE);

            trackTitle.setTextColor(ThemeHelper.getTextColor(itemView.getContext()));
            trackerArtist.setTextColor(ThemeHelper.getAccentColor(itemView.getContext()));
            actionView.setColorFilter(ThemeHelper.getPrimaryColor(itemView.getContext()), PorterDuff.Mode.SRC_ATOP);

            // The same reorder view is looked up as an ImageView so its drawable can be tinted
            // with the primary colour.
            ImageView reorderHandle = (ImageView) itemView.findViewById(obrelia.mp3player.R.id.reorder);
            reorderHandle.setVisibility(View.VISIBLE);
            com.afollestad.appthemeengine.util.TintHelper.setTint(reorderHandle.getDrawable(), ThemeHelper.getPrimaryColor(itemView.getContext()));
        }

        private void bindActions(Tracker track) {
            itemView.setOnClickListener(v -> {
                // The adapter's items become the play list, starting at this track's index. Unlike
                // the playlist binder, this does not launch the player screen.
                Runnable run = () -> YoutubePlayerManager.getInstance().playPlaylist((List) QueueTrackerBinder.this.getAdapter().getItems(),
                        QueueTrackerBinder.this.getAdapter().getItems().indexOf(track));
                // Playback runs through the mobile data confirmation helper, not directly.
                PlayerLauncher.runWithMobileDataConfirm(activity, run);
            });
            actionView.setOnClickListener(v -> {
                Context context = AppContext.getInstance().getAppContext();
                Analytics2.trackEvent(context, "Youtube tracker更多", "点击");
                popupMenu = new BottomSheetMenu.Builder(activity, new BottomSheetMenu.Listener() {
                    @Override
                    public void onCreateMenu(MenuInflater inflater, Menu menu) {
                        inflater.inflate(obrelia.mp3player.R.menu.menu_youtube_tracker_action, menu);
                        // Remove-from-queue is the item made visible for queue rows.
                        menu.findItem(obrelia.mp3player.R.id.menu_remove_from_queue).setVisible(true);
                    }

                    @Override
                    public void onMenuItemSelected(MenuItem menuItem) {
                        int itemId = menuItem.getItemId();
                        if (itemId == obrelia.mp3player.R.id.menu_addto_playlist) {
                            Analytics2.trackEvent(context,"Youtube更多", "Add to playlist");
                            new PlaylistMenuSheet.Builder(activity).setTitle(activity.getString(obrelia.mp3player.R.string.add_to_playlist)).setSongs(Collections.singletonList(track)).showSheet();
                        } else if (itemId == obrelia.mp3player.R.id.menu_remove_from_queue) {
                            Analytics2.trackEvent(context, "Youtube更多", "Remove from queue");
                            // The index is read before the manager removes the track and is then
                            // passed to notifyItemRemoved. Unlike the playlist binder's removal,
                            // this branch does not change getItems() itself.
                            int position = QueueTrackerBinder.this.getAdapter().getItems().indexOf(track);
                            YoutubePlayerManager.getInstance().removeTrack(track);
                            QueueTrackerBinder.this.getAdapter().notifyItemRemoved(position);
                        } else if (itemId == obrelia.mp3player.R.id.menu_share) {
                            Analytics2.trackEvent(context, "Youtube更多", "分享Youtube视频");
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
