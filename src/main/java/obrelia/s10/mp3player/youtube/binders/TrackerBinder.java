/*
 * Renders one YouTube Tracker per list row for a given playlist: an optional two-digit position,
 * title, artist, a thumbnail loaded with Glide, and a music visualizer on the row that is playing.
 * A single MusicVisualizer is shared by the binder and moved between row containers during
 * binding. Tapping a row plays the playlist from that track through YoutubePlayerManager and opens
 * the player; the first play per binder also logs a category event keyed by playlist id. The
 * overflow icon opens a bottom sheet to add the track to a playlist or share it.
 */
package obrelia.s10.mp3player.youtube.binders;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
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

import obrelia.mp3player.R;
import obrelia.s10.mp3player.bottomsheet.BottomSheetMenu;
import obrelia.s10.mp3player.youtube.sheet.PlaylistMenuSheet;
import obrelia.s10.mp3player.model.ThemeHelper;
import obrelia.mp3player.utils.AppContext;
import obrelia.mp3player.utils.Analytics2;
import obrelia.mp3player.utils.PermissionUtils;
import obrelia.mp3player.utils.ViewUtils;
import com.obrobex.funnyad.effects.DensityUtils;
import obrelia.s10.mp3player.widgets.MusicVisualizer;
import obrelia.s10.mp3player.youtube.model.Playlist;
import obrelia.s10.mp3player.youtube.model.Tracker;
import obrelia.mp3player.youtube.playback.YoutubePlayerManager;
import obrelia.s10.mp3player.youtube.media.PlayerLauncher;
import obrelia.s10.mp3player.youtube.media.ThumbnailUrls;

import java.text.NumberFormat;
import java.util.Collections;

import me.drakeet.multitype.ItemViewBinder;

public class TrackerBinder extends ItemViewBinder<Tracker, TrackerBinder.TrackerViewHolder> {
    private AppCompatActivity activity;
    /**
     * Supplies the track list used as the play queue and the id used for play statistics.
     */
    private Playlist playlist;
    private boolean showOrder;
    /**
     * One drawable instance serves as both the loading placeholder and the error image for every
     * row's thumbnail.
     */
    private Drawable placeholder;

    /**
     * Only one visualizer exists per binder; it lives in at most one row's container at a time and
     * is re-parented as rows bind.
     */
    private MusicVisualizer visualizer;
    /**
     * Pixel size for both the visualizer's width and height, converted from 18dp.
     */
    private int visualizerSize;

    // Play statistics for the playlist are reported only once per binder
    private boolean statsPending = true;

    @Override
    protected TrackerViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup viewGroup) {
        return createViewHolder(inflater, viewGroup);
    }

    @Override
    protected void onBindViewHolder(TrackerViewHolder vh, Tracker track) {
        bindTrack(vh, track);
    }

    public TrackerBinder(AppCompatActivity activity, Playlist playlist, boolean showOrder) {
        this.activity = activity;
        this.playlist = playlist;
        this.showOrder = showOrder;

        placeholder = AppCompatResources.getDrawable(activity, obrelia.s10.mp3player.youtube.R.drawable.icon_youtube_placeholder);

        visualizer = new MusicVisualizer(activity);
        visualizer.setId(R.id.music_visualizer);
        visualizer.setColor(ThemeHelper.getThemeColor(activity));
        visualizerSize = DensityUtils.dpToPx(activity, 18.0F);
    }

    protected TrackerViewHolder createViewHolder(LayoutInflater inflater, ViewGroup viewGroup) {
        View root = inflater.inflate(R.layout.item_youtube_track_detail, viewGroup, false);
        return new TrackerViewHolder(root);
    }

    /**
     * Every visual property is set on both branches, because holders are recycled and would
     * otherwise keep values from a previous track.
     */
    protected void bindTrack(TrackerViewHolder vh, Tracker track) {
        if (!showOrder) {
            vh.trackOrder.setVisibility(View.GONE);
        }
        else {
            vh.trackOrder.setVisibility(View.VISIBLE);

            // The order number comes from the holder's list position, not from the Tracker itself.
            int position = getPosition(vh);

            // At least two integer digits are forced, so position 0 shows "01" and position 11
            // shows "12".
            NumberFormat format = NumberFormat.getIntegerInstance();
            format.setMinimumIntegerDigits(2);
            String orderStr = format.format(position + 1);

            vh.trackOrder.setText(orderStr);

            // The first three rows (positions 0, 1, 2) get red numbers; other rows are reset to
            // the theme text colour.
            if (position < 3) {
                vh.trackOrder.setTextColor(Color.RED);
            }
            else {
                vh.trackOrder.setTextColor(ThemeHelper.getTextColor(activity));
            }
        }
        vh.trackTitle.setText(track.getTitle());
        vh.trackerArtist.setText(track.getArtist());

        // Glide is given the application context, so the request is not tied to the activity's
        // lifecycle.
        Glide.with(AppContext.getInstance().getAppContext())
                .load(ThumbnailUrls.getDefaultThumbnailUrl(track.getId()))
                .placeholder(placeholder)
                .error(placeholder)
                .centerCrop()
                .crossFade()
                .into(vh.trackerPreview);

        // Listeners are rebound on each bind so that clicks act on the track now shown in this
        // holder.
        vh.bindActions(track);

        Tracker playing = YoutubePlayerManager.getInstance().getCurrentTrack();
        // The visualizer is shown only when this track's id matches the current track and playback
        // is active; a paused current track shows none.
        if (playing != null && track.getId().equals(playing.getId()) && YoutubePlayerManager.getInstance().isPlaying()) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(visualizerSize, visualizerSize, Gravity.CENTER);
            // The shared visualizer is first detached from whichever row held it, because a view
            // can have only one parent.
            ViewUtils.removeFromParent(visualizer);
            vh.visualizerContainer.addView(visualizer, lp);
        }
        else {
            // The visualizer is removed only if it sits in this holder's container. An
            // unconditional removal would pull it out of the playing row when some other row
            // binds.
            if (visualizer.getParent() == vh.visualizerContainer) {
                ViewUtils.removeFromParent(visualizer);
            }
        }
    }

    /**
     * The click-mode event is sent on every play. The category event further down is sent only on
     * the first call for this binder.
     */
    private void logPlayMode() {
        Analytics2.trackEvent(activity, "Online歌曲播放方式", "点击歌曲");

        if (!statsPending) {
            return;
        }

        // Playlist ids: 1-5 charts, 6-7 recommendations, 8-19 genres
        switch (playlist.getId()) {
            case 1:
                Analytics2.trackEvent(activity, "排行榜播放情况", "Billboard");
                break;
            case 2:
                Analytics2.trackEvent(activity, "排行榜播放情况", "UK Charts");
                break;
            case 3:
                Analytics2.trackEvent(activity, "排行榜播放情况", "Spotify");
                break;
            case 4:
                Analytics2.trackEvent(activity, "排行榜播放情况", "iTunes");
                break;
            case 5:
                Analytics2.trackEvent(activity, "排行榜播放情况", "Youtube");
                break;


            case 6:
                Analytics2.trackEvent(activity, "推荐播放情况", "Top Tracks");
                break;

            case 7:
                Analytics2.trackEvent(activity, "推荐播放情况", "New Tracks");
                break;


            case 8:
                Analytics2.trackEvent(activity, "曲风播放情况", "Pop");
                break;

            case 9:
                Analytics2.trackEvent(activity, "曲风播放情况", "Hip Pop");
                break;

            case 10:
                Analytics2.trackEvent(activity, "曲风播放情况", "Latin");
                break;

            case 11:
                Analytics2.trackEvent(activity, "曲风播放情况", "EDM");
                break;

            case 12:
                Analytics2.trackEvent(activity, "曲风播放情况", "Country");
                break;

            case 13:
                Analytics2.trackEvent(activity, "曲风播放情况", "Alternative");
                break;

            case 14:
                Analytics2.trackEvent(activity, "曲风播放情况", "Rock");
                break;

            case 15:
                Analytics2.trackEvent(activity, "曲风播放情况", "Indie");
                break;

            case 16:
                Analytics2.trackEvent(activity, "曲风播放情况", "Regional Mexican");
                break;

            case 17:
                Analytics2.trackEvent(activity, "曲风播放情况", "Christian");
                break;

            case 18:
                Analytics2.trackEvent(activity, "曲风播放情况", "Electronic");
                break;

            case 19:
                Analytics2.trackEvent(activity, "曲风播放情况", "Metal");
                break;

            default:
        }
        // The flag is cleared even when the id falls through to default, so ids outside 1 to 19
        // also end any later category logging.
        statsPending = false;
    }

    /**
     * Inner class, so its click handlers reach the binder's activity, playlist and logPlayMode.
     */
    class TrackerViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.tracker_order)
        TextView trackOrder;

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

        private BottomSheetMenu actionMenu;

        public TrackerViewHolder(View itemView) {
            super(itemView);

            ButterKnife.bind(this, itemView);
            // The layout's reorder handle is hidden for these rows.
            itemView.findViewById(R.id.reorder).setVisibility(View.GONE);
            trackOrder.setTextColor(ThemeHelper.getTextColor(itemView.getContext()));
            trackTitle.setTextColor(ThemeHelper.getTextColor(itemView.getContext()));
            trackerArtist.setTextColor(ThemeHelper.getAccentColor(itemView.getContext()));

            // The overflow icon is tinted with the primary colour using SRC_ATOP, which keeps its
            // shape and replaces its colour.
            actionView.setColorFilter(ThemeHelper.getPrimaryColor(itemView.getContext()), PorterDuff.Mode.SRC_ATOP);
        }

        private void bindActions(final Tracker track) {
            itemView.setOnClickListener(v -> {
                // Playback is wrapped in a Runnable so it can be handed to
                // runWithMobileDataConfirm rather than run on the spot.
                Runnable playRunnable = () -> {
                    // Without overlay permission, the runnable only shows the permission dialog
                    // and returns; nothing is played or logged.
                    if (!PermissionUtils.canDrawOverlays(activity)) {
                        PermissionUtils.showOverlayPermissionDialog(activity);
                        return;
                    }

                    Tracker playing = YoutubePlayerManager.getInstance().getCurrentTrack();
                    // If the tapped track is already playing, the player is just reopened, without
                    // restarting the queue or logging a play.
                    if (playing != null && track.getId().equals(playing.getId()) && YoutubePlayerManager.getInstance().isPlaying()) {
                        PlayerLauncher.launchYoutubePlayer(activity);
                    }
                    else {
                        // The whole playlist becomes the queue, starting at indexOf(track), which
                        // uses equals and gives the first matching position.
                        YoutubePlayerManager.getInstance().playPlaylist(playlist.getTrackers(), playlist.getTrackers().indexOf(track));
                        PlayerLauncher.launchYoutubePlayer(activity);

                        logPlayMode();
                    }
                };

                PlayerLauncher.runWithMobileDataConfirm(activity, playRunnable);
            });

            actionView.setOnClickListener(v -> {
                // The application context is used for these analytics calls, while the activity
                // hosts the menus.
                final Context context = AppContext.getInstance().getAppContext();
                Analytics2.trackEvent(context, "Youtube tracker更多", "点击");

                // actionMenu holds the sheet while it is shown and is set back to null by
                // onDismiss.
                actionMenu = new BottomSheetMenu.Builder(activity, new BottomSheetMenu.Listener() {
                    @Override
                    public void onCreateMenu(MenuInflater inflater, Menu menu) {
                        inflater.inflate(R.menu.menu_youtube_tracker_action, menu);
                    }

                    @Override
                    public void onMenuItemSelected(MenuItem menuItem) {
                        // Item ids other than the two handled are ignored; the share case is last,
                        // so it needs no break.
                        switch (menuItem.getItemId()) {
                            case R.id.menu_addto_playlist:
                                Analytics2.trackEvent(context, "Youtube更多", "Add to playlist");
                                // The add-to-playlist sheet receives a one-element list holding
                                // just this track.
                                new PlaylistMenuSheet.Builder(activity)
                                        .setTitle(activity.getString(R.string.add_to_playlist))
                                        .setSongs(Collections.singletonList(track))
                                        .showSheet();

                                break;

                            case R.id.menu_share:
                                Analytics2.trackEvent(context, "分享Youtube视频", "");
                                PlayerLauncher.shareYoutubeTrack(activity, track);
                        }
                    }

                    @Override
                    public void onDismiss() {
                        actionMenu = null;
                    }
                }).setTitle(track.getTitle()).show();
            });
        }
    }
}
