/*
 * Binds each ArtistItem to an item_artist row and hands the same list to SectionedAdapter and the
 * fast-scroll index, so section letters follow whatever order the list has. Theme colors are read
 * once in the constructor and applied when holders are created. Each holder owns at most one
 * bottom sheet at a time, and every action in it opens TaggerDialog for the artist. Rows and the
 * detail page are linked by a shared-element transition name built from the row position.
 */
package obrelia.s10.mp3player.adapters;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.appthemeengine.Config;

import obrelia.mp3player.R;
import obrelia.mp3player.utils.MpUtils;
import obrelia.mp3player.utils.NavigationHelper;
import obrelia.s10.mp3player.bottomsheet.BottomSheetMenu;
import obrelia.s10.mp3player.model.ArtistItem;
import obrelia.s10.mp3player.model.ThemeHelper;
import obrelia.s10.mp3player.tagger.TaggerDialog;
import obrelia.s10.mp3player.widgets.SectionIndexer2;
import obrelia.s10.mp3player.widgets.indexScroller.SectionItem;

import java.util.List;

/**
 * Artists tab rows: name, album and song counts. A tap opens the artist page; the row's menu
 * renames the artist (TaggerDialog). Sections come from the list as IndexSorter sorted it.
 */
public class ArtistAdapter extends SectionedAdapter<ArtistAdapter.ArtistViewHolder> implements SectionIndexer2 {

    private List<ArtistItem> artists;
    private final Activity activity;
    private final int nameColor;
    private final int detailsColor;
    private final int iconColor;

    public ArtistAdapter(Activity activity, List<ArtistItem> artists) {
        this.activity = activity;
        this.artists = artists;
        // The Config getters take the current theme key; the three colors are for the name, the
        // details line and the menu icon tint.
        String themeKey = obrelia.mp3player.utils.ThemeHelper.getThemeKey(activity);
        nameColor = Config.n(activity, themeKey);
        detailsColor = Config.p(activity, themeKey);
        iconColor = Config.D(activity, themeKey);
    }

    @Override
    public ArtistViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_artist, parent, false);
        return new ArtistViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ArtistViewHolder holder, int position) {
        ArtistItem artist = artists.get(position);
        holder.nameView.setText(artist.name);
        // position holds the artist's album count and rank its song count.
        holder.detailsView.setText(MpUtils.getQuantityText(activity, R.plurals.Nalbums, artist.position)
                + " | " + MpUtils.getQuantityText(activity, R.plurals.Nsongs, artist.rank));
        holder.imageView.setImageResource(ThemeHelper.getArtistsIcon(activity));
        if (MpUtils.isLollipopOrLater()) {
            // The name carries the position so onClick can pass the same name to the detail page;
            // shared element transitions exist only from Lollipop.
            holder.imageView.setTransitionName("transition_artist_art" + position);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return artists != null ? artists.size() : 0;
    }

    public List<ArtistItem> getArtists() {
        return artists;
    }

    /**
     * Replaces the list without notifying; the caller dispatches the change.
     */
    public void setArtists(List<ArtistItem> artists) {
        // getItems and getSectionName read this list too, so they see the new one at once.
        this.artists = artists;
    }

    @Override
    public String getSectionName(int position) {
        // An empty list or an empty name gives an empty section label instead of failing on
        // charAt(0); otherwise the label is the name's first character as stored, e.g. "Queen"
        // gives "Q".
        if (artists == null || artists.isEmpty() || artists.get(position).name.isEmpty()) {
            return "";
        }
        return Character.toString(artists.get(position).name.charAt(0));
    }

    @Override
    protected List<? extends SectionItem> getItems() {
        return artists;
    }

    public class ArtistViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView nameView;
        final TextView detailsView;
        final ImageView imageView;
        private BottomSheetMenu popupMenu;

        ArtistViewHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.artist_name);
            detailsView = view.findViewById(R.id.artist_details);
            imageView = view.findViewById(R.id.artist_image);
            nameView.setTextColor(nameColor);
            detailsView.setTextColor(detailsColor);
            view.setOnClickListener(this);
            ImageView popupButton = view.findViewById(R.id.popup_menu);
            // SRC_ATOP tints the icon's opaque pixels with the theme icon color.
            popupButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
            popupButton.setOnClickListener(v -> {
                int position = getAdapterPosition();
                // A second tap while the sheet is open is ignored; onDismiss clears popupMenu.
                if (position == RecyclerView.NO_POSITION || popupMenu != null) return;
                // Read at tap time and captured by the listener, so the sheet keeps acting on this
                // artist even if the row is rebound while it is open.
                ArtistItem artist = artists.get(position);
                popupMenu = new BottomSheetMenu.Builder(activity, new BottomSheetMenu.Listener() {
                    @Override
                    public void onCreateMenu(MenuInflater inflater, Menu menu) {
                        inflater.inflate(R.menu.popup_artist, menu);
                    }

                    @Override
                    public void onMenuItemSelected(MenuItem item) {
                        // Every item of the popup_artist menu lands here; the activity must be a
                        // FragmentActivity for the cast.
                        TaggerDialog.newInstance(artist).showSafely(((FragmentActivity) activity).getSupportFragmentManager());
                    }

                    @Override
                    public void onDismiss() {
                        popupMenu = null;
                    }
                }).setTitle(artist.name).show();
            });
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // The Pair names the row image as the shared element, under the same name set in
            // onBindViewHolder.
            NavigationHelper.showArtistDetail(activity, artists.get(position),
                    new Pair<View, String>(imageView, "transition_artist_art" + position));
        }
    }
}
