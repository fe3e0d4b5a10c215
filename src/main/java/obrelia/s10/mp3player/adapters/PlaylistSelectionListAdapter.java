/*
 * Lists playlists as flagged tracks in a RecyclerView where tapping a row toggles that entry's
 * selected flag and reports a running count to a listener. The constructor resolves theme colours
 * and check icons once. Each holder applies the colours when it is created, and onBindViewHolder
 * fills the title, song count, artwork, check icon and type badge from the list entry. The
 * holder's click handler changes that same entry, so because the flags live on the shared list
 * elements, getPlaylists returns the current selection state.
 */
package obrelia.s10.mp3player.adapters;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.appthemeengine.Config;
import com.bumptech.glide.Glide;

import obrelia.mp3player.R;
import obrelia.s10.mp3player.model.FlaggedTrack;
import obrelia.mp3player.utils.MpUtils;
import obrelia.mp3player.utils.ThemeHelper;

import java.util.List;

public class PlaylistSelectionListAdapter extends RecyclerView.Adapter<PlaylistSelectionListAdapter.ItemHolder> {

    /**
     * Counts taps since construction, starting at 0: +1 for each select and -1 for each deselect,
     * so selecting two rows and then deselecting one leaves 1.
     */
    private int selectedCount = 0;
    private List<FlaggedTrack> playlists;


    private String themeName;
    private Drawable unselectedIcon;
    private Drawable selectedIcon;
    private Drawable placeholderIcon;
    private SelectionCountListener listener;

    private int titleColor, countColor, reorderColor;
    private FragmentActivity activity;

    /**
     * Icons and colours are resolved here for the current theme key and reused by every row, so
     * binding never re-reads the theme.
     */
    public PlaylistSelectionListAdapter(FragmentActivity activity, List<FlaggedTrack> playlists, SelectionCountListener listener) {
        this.playlists = playlists;
        this.activity = activity;
        themeName = ThemeHelper.getThemeKey(activity);
        this.listener = listener;
        unselectedIcon = obrelia.s10.mp3player.model.ThemeHelper.getUncheckedIcon(this.activity);
        unselectedIcon.setColorFilter(Config.D(this.activity, themeName), PorterDuff.Mode.SRC_ATOP);
        selectedIcon = obrelia.s10.mp3player.model.ThemeHelper.getCheckedIcon(this.activity);
        AppCompatResources.getDrawable(this.activity, R.drawable.ic_playlist_add_checked);
        placeholderIcon = AppCompatResources.getDrawable(this.activity, obrelia.s10.mp3player.model.ThemeHelper.getSongIconRes(this.activity, themeName, false));
        titleColor = Config.n(this.activity, themeName);
        countColor = Config.p(this.activity, themeName);
        reorderColor = Config.D(this.activity, themeName);
    }

    public List<FlaggedTrack> getPlaylists() {
        return playlists;
    }

    /**
     * Swaps the list reference without notifying the adapter; the caller has to trigger a refresh
     * for the rows to change.
     */
    public void setPlaylists(List<FlaggedTrack> playlists) {
        this.playlists = playlists;
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_playlist_selection, parent, false);

        return new ItemHolder(v, viewType);
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {

        final FlaggedTrack flaggedPlaylist = playlists.get(position);
        // The favourites playlist is matched by its stored name against one string resource and
        // shown under a different one.
        if (activity.getString(R.string.my_favourite_title).equals(flaggedPlaylist.name))
            holder.playlistTitleTextView.setText(R.string.my_favourite);
        else
            holder.playlistTitleTextView.setText(flaggedPlaylist.name);
        holder.songCountTextView.setText(MpUtils.getQuantityText(activity, R.plurals.Nsongs, flaggedPlaylist.songCount));
        // Glide is given the application context, and the same placeholder covers both the loading
        // state and a failed or missing icon.
        Glide.with(activity.getApplicationContext())
                .load(flaggedPlaylist.icon)
                .placeholder(placeholderIcon)
                .error(placeholderIcon)
                .centerCrop()
                .dontAnimate()
                .into(holder.playlistIconImageView);

        // Both branches set an icon because holders are recycled and would otherwise keep the
        // previous row's check state.
        if (flaggedPlaylist.selected) holder.selection.setImageDrawable(selectedIcon);
        else holder.selection.setImageDrawable(unselectedIcon);

        // Type 0 hides the badge and type 1 shows the cloud icon. Type 2 only makes the badge
        // visible, keeping whatever image the view already holds, and any other value leaves the
        // view untouched.
        switch (flaggedPlaylist.type) {
            case 0:
                holder.playlistTypeIcon.setVisibility(View.GONE);
                break;
            case 1:
                holder.playlistTypeIcon.setVisibility(View.VISIBLE);
                holder.playlistTypeIcon.setImageResource(R.drawable.icon_cloud);
                break;
            case 2:
                holder.playlistTypeIcon.setVisibility(View.VISIBLE);
                break;
        }


    }


    @Override
    public int getItemCount() {
        return playlists != null ? playlists.size() : 0;
    }

    public class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        @BindView(R.id.playlist_title)
        protected TextView playlistTitleTextView;
        @BindView(R.id.song_count)
        protected TextView songCountTextView;
        @BindView(R.id.playlist_icon)
        protected ImageView playlistIconImageView;
        @BindView(R.id.iv_selection)
        protected ImageView selection;
        @BindView(R.id.reorder)
        protected ImageView reorder;
        @BindView(R.id.playlist_type_icon)
        protected ImageView playlistTypeIcon;


        public ItemHolder(View itemView, int viewType) {
            super(itemView);
            ButterKnife.bind(this, itemView);

            playlistTitleTextView.setTextColor(titleColor);
            songCountTextView.setTextColor(countColor);
            reorder.setColorFilter(reorderColor, PorterDuff.Mode.SRC_ATOP);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

            // getAdapterPosition returns -1 while the holder has no current position, such as
            // during removal, so the tap is ignored rather than indexing the list with -1.
            if (getAdapterPosition() == -1) return;

            int position = getAdapterPosition();
            FlaggedTrack flaggedPlaylist = playlists.get(position);
            flaggedPlaylist.selected = !flaggedPlaylist.selected;
            if (flaggedPlaylist.selected) {
                selectedCount++;
                selection.setImageDrawable(selectedIcon);
            } else {
                selection.setImageDrawable(unselectedIcon);
                --selectedCount;
            }
            // The listener is called on every tap and must be non-null, since the constructor
            // stores it without a check.
            listener.onSelectionCountChanged(selectedCount);

        }
    }

    public interface SelectionCountListener {
        void onSelectionCountChanged(int selectionCount);
    }


}
