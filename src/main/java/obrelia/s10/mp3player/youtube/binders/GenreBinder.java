/*
 * Renders a Playlist as one genre cell in a multitype list. onCreateViewHolder inflates the grid
 * cell, and the holder's views are looked up through ButterKnife. onBindViewHolder fills the icon,
 * chosen by the playlist id, and the title. Tapping a cell opens that playlist's details using the
 * context given to the constructor.
 */
package obrelia.s10.mp3player.youtube.binders;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import obrelia.mp3player.R;
import obrelia.s10.mp3player.youtube.dao.YoutubeApi;
import obrelia.s10.mp3player.youtube.media.PlayerLauncher;
import obrelia.s10.mp3player.youtube.model.Playlist;

import me.drakeet.multitype.ItemViewBinder;

/**
 * 视频分类目录展示用binder
 *
 */
public class GenreBinder extends ItemViewBinder <Playlist, GenreBinder.GenreViewHolder> {
    private Context context;

    public GenreBinder(Context context) {
        this.context = context;
    }

    @Override
    protected GenreViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View root = inflater.inflate(R.layout.item_genre_grid, parent, false);
        return new GenreViewHolder(root);
    }

    @Override
    protected void onBindViewHolder(GenreViewHolder holder, Playlist data) {
        holder.icon.setImageResource(YoutubeApi.getGenreIconRes(data.getId()));
        holder.title.setText(data.getTitle());
        // The listener is set again on every bind, so a recycled cell opens the playlist it
        // currently shows, not the one it was first bound to.
        holder.itemView.setOnClickListener(v -> {
            // Only the id and title are carried into the Playlist handed to the details screen.
            Playlist playlist = new Playlist(data.getId(), data.getTitle());
            PlayerLauncher.showPlaylistDetails(context, playlist);
        });
    }

    static class GenreViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.genre_title)
        TextView title;
        @BindView(R.id.genre_icon)
        ImageView icon;

        public GenreViewHolder(View itemView) {
            super(itemView);
            // Fills title and icon from the row view; the binder reads both on every bind.
            ButterKnife.bind(this, itemView);
        }
    }
}
