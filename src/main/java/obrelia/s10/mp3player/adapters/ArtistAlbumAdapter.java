/*
 * Binds a list of AlbumArt items into cards showing each album's name, a pluralized song count and
 * Glide-loaded cover art, using the theme's song icon as the placeholder. The text colors are
 * resolved once in the constructor and applied by each holder when it is created. Tapping a card
 * opens the album detail with a shared-element transition whose name matches the one set during
 * binding.
 */
package obrelia.s10.mp3player.adapters;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.appthemeengine.Config;
import com.bumptech.glide.Glide;

import obrelia.mp3player.R;
import obrelia.mp3player.utils.MpUtils;
import obrelia.mp3player.utils.NavigationHelper;
import obrelia.s10.mp3player.model.AlbumArt;
import obrelia.s10.mp3player.model.ThemeHelper;

import java.util.List;

/**
 * ArtistAlbumAdapter
 */

public class ArtistAlbumAdapter extends RecyclerView.Adapter<ArtistAlbumAdapter.ArtistAlbumViewHolder> {

    private int titleColor;
    private int subtitleColor;
    Drawable placeholder;
    private Activity activity;
    private String themeKey;
    private List<AlbumArt> songs;

    public ArtistAlbumAdapter(Activity activity, List<AlbumArt> songs) {
        this.songs = songs;
        this.activity = activity;
        this.themeKey = obrelia.mp3player.utils.ThemeHelper.getThemeKey(activity);

        // The placeholder comes from the theme's song icon resource for this theme key and is used
        // both while loading and on error.
        placeholder = AppCompatResources.getDrawable(this.activity, ThemeHelper.getSongIconRes(this.activity, themeKey, false));

        titleColor = Config.n(this.activity, this.themeKey);
        subtitleColor = Config.p(this.activity, this.themeKey);
    }

    @Override
    public ArtistAlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_artist_album, parent, false);
        return new ArtistAlbumViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ArtistAlbumViewHolder holder, int position) {
        AlbumArt song = songs.get(position);
        holder.titleView.setText(song.name);

        // The count text is picked from the Nsongs plural resource using the item's width field as
        // the quantity, e.g. 1 selects the singular form in English.
        String numSongs = MpUtils.getQuantityText(activity, R.plurals.Nsongs, song.width);
        holder.detailsView.setText(numSongs);
        Glide.with(activity.getApplicationContext())
                .load(song)
                .placeholder(placeholder)
                .error(placeholder)
                .centerCrop()
                .dontAnimate()
                .into(holder.albumArt);

        if (MpUtils.isLollipopOrLater()) {
            // The name includes the position, so it is unique per card and the same as the name
            // paired with the art view in onClick.
            holder.albumArt.setTransitionName("transition_album_art" + position);
        }
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return songs != null ? songs.size() : 0;
    }

    /**
     * This only replaces the reference; the caller must notify the adapter so the list redraws.
     */
    public void setSongs(List<AlbumArt> songs) {
        this.songs = songs;
    }

    public class ArtistAlbumViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected CardView cardView;
        protected TextView titleView;
        protected TextView detailsView;
        protected ImageView albumArt;

        public ArtistAlbumViewHolder(View view) {
            super(view);

            cardView = (CardView) view.findViewById(R.id.root_view);
            titleView = (TextView) view.findViewById(R.id.album_title);
            detailsView = (TextView) view.findViewById(R.id.album_details);
            albumArt = (ImageView) view.findViewById(R.id.album_art);

            titleView.setTextColor(titleColor);
            detailsView.setTextColor(subtitleColor);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // -1 means the holder has no current adapter position, e.g. while being removed, so
            // indexing the list is skipped.
            if (getAdapterPosition() == -1) {
                return;
            }

            NavigationHelper.showAlbumDetail(
                    activity, songs.get(getAdapterPosition()),
                    new Pair<>((View) albumArt, "transition_album_art" + getAdapterPosition())
            );
        }
    }
}
