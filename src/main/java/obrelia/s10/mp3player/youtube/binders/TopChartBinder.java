/*
 * Renders a Playlist as a chart card: an icon chosen by playlist id and the first three trackers
 * as numbered "title - artist" lines. Holders are inflated from item_top_chart, and ButterKnife
 * binds their views. The holder constructor applies theme colours once; bindItem fills content on
 * each bind. Tapping a card logs an analytics event labelled by chart and opens the playlist
 * details screen.
 */
package obrelia.s10.mp3player.youtube.binders;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import obrelia.mp3player.R;
import obrelia.s10.mp3player.model.ThemeHelper;
import obrelia.mp3player.utils.Analytics2;
import obrelia.s10.mp3player.youtube.dao.YoutubeApi;
import obrelia.s10.mp3player.youtube.media.PlayerLauncher;
import obrelia.s10.mp3player.youtube.model.Playlist;
import obrelia.s10.mp3player.youtube.model.Tracker;

import me.drakeet.multitype.ItemViewBinder;

public class TopChartBinder extends ItemViewBinder<Playlist, TopChartBinder.TopChartViewHolder> {
    /**
     * The activity is used both as the analytics context and as the host for launching playlist
     * details.
     */
    private AppCompatActivity activity;

    @Override
    protected TopChartViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup viewGroup) {
        return createViewHolder(inflater, viewGroup);
    }

    @Override
    protected void onBindViewHolder(TopChartViewHolder vh, Playlist topChart) {
        bindItem(vh, topChart);
    }

    public TopChartBinder(AppCompatActivity activity) {
        this.activity = activity;
    }

    protected TopChartViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View root = inflater.inflate(R.layout.item_top_chart, parent, false);
        return new TopChartViewHolder(root);
    }

    /**
     * The playlist must hold at least three trackers, because indices 0 to 2 are read directly and
     * a shorter list throws IndexOutOfBoundsException.
     */
    protected void bindItem(TopChartViewHolder vh, Playlist playlist) {
        vh.icon.setImageResource(YoutubeApi.getChartIcon(playlist.getId()));
        vh.top1.setText(formatTrackLine(1, playlist.getTrackers().get(0)));
        vh.top2.setText(formatTrackLine(2, playlist.getTrackers().get(1)));
        vh.top3.setText(formatTrackLine(3, playlist.getTrackers().get(2)));

        // The listener is set again on every bind, so a recycled holder always opens the playlist
        // it currently shows.
        vh.itemView.setOnClickListener(view -> {
            // The Playlist handed to the details screen is built from the id and title alone, not
            // passed as the bound instance.
            Playlist chart = new Playlist(playlist.getId(), playlist.getTitle());

            Analytics2.trackEvent(activity, "排行榜点击数", YoutubeApi.getChartLabel(playlist.getId()));
            PlayerLauncher.showPlaylistDetails(activity, chart);
        });
    }

    /**
     * Builds one numbered line; for example, order 2 with title "Song" and artist "Band" gives "2.
     * Song - Band".
     */
    private String formatTrackLine(int order, Tracker track) {
        return order + ". " + track.getTitle() + " - " + track.getArtist();
    }

    /**
     * Non-static inner class, so each holder keeps a reference to its enclosing binder.
     */
    class TopChartViewHolder extends RecyclerView.ViewHolder{
        @BindView(R.id.chart_icon)
        ImageView icon;

        @BindView(R.id.chart_song_top1)
        TextView top1;

        @BindView(R.id.chart_song_top2)
        TextView top2;

        @BindView(R.id.chart_song_top3)
        TextView top3;

        public TopChartViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);

            // Colours are applied once at creation, not per bind, because they depend only on the
            // theme and not on the item.
            int textColor = ThemeHelper.getTextColor(itemView.getContext());

            // The view with id action_view is looked up directly, not through a ButterKnife field,
            // and tinted with the accent colour.
            com.afollestad.appthemeengine.util.TintHelper.setTint((ImageView) itemView.findViewById(R.id.action_view),
                    ThemeHelper.getAccentColor(itemView.getContext()));
            top1.setTextColor(textColor);
            top2.setTextColor(textColor);
            top3.setTextColor(textColor);

        }
    }
}
