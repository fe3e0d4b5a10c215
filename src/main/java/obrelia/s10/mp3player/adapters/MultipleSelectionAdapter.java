/*
 * Lists songs for multi-selection, each row showing title, artist, cover art, a bitrate image and
 * a selected or unselected icon taken from the song's marked flag. Tapping a row flips that flag
 * and rebinds the row so the icon updates. It then adjusts a running count and passes the count to
 * the listener. Theme drawables and the title colour are resolved once in the constructor and
 * shared by every row.
 */
package obrelia.s10.mp3player.adapters;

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
import obrelia.mp3player.fragments.SongsMultipleSelectFragment;
import obrelia.s10.mp3player.model.SelectedSong;
import obrelia.s10.mp3player.model.ThemeHelper;

import java.util.List;

public class MultipleSelectionAdapter extends RecyclerView.Adapter {
  private List<SelectedSong> songs;
  private Drawable placeholderDrawable;
  private Drawable unselectedIcon;
  private Drawable selectedIcon;
  private int titleColor;
  private SongsMultipleSelectFragment.SelectionListener listener;
  private FragmentActivity activity;
  /**
   * Starts at 0 and changes only through row clicks: +1 when a tap marks a song, -1 when a tap
   * unmarks one.
   */
  private int selectedCount;

  public MultipleSelectionAdapter(FragmentActivity activity, List<SelectedSong> songs,
                                  SongsMultipleSelectFragment.SelectionListener listener) {
    this.activity = activity;
    this.songs = songs;
    this.listener = listener;
    String themeKey = obrelia.mp3player.utils.ThemeHelper.getThemeKey(activity);
    unselectedIcon = ThemeHelper.getUncheckedIcon(activity);
    selectedIcon = ThemeHelper.getCheckedIcon(activity);
    // Serves as both Glide's placeholder and its error image, so rows without loadable art keep
    // this icon.
    placeholderDrawable = AppCompatResources.getDrawable(activity, ThemeHelper.getSongIconRes(activity, themeKey, false));
    titleColor = Config.n(activity, themeKey);
  }

  @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    bindItemHolder((ItemHolder) holder, position);
  }

  @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return createItemHolder(parent, viewType);
  }

  public ItemHolder createItemHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song_selection, parent, false);
    ItemHolder holder = new ItemHolder(view);
    return holder;
  }

  public void bindItemHolder(ItemHolder holder, int position) {
    SelectedSong song = songs.get(position);
    holder.title.setText(song.title);
    holder.artist.setText(song.artistName);
    Glide.with(activity.getApplicationContext())
     .load(song)
     .placeholder(placeholderDrawable)
     .error(placeholderDrawable)
     .centerCrop()
     .dontAnimate()
     .into(holder.albumArt);

    song.bindArtwork(holder.bitRate);
    // Both branches are needed because holders are reused: a row that last showed a marked song
    // must be reset when it now shows an unmarked one.
    if (song.marked) {
      holder.selection.setImageDrawable(selectedIcon);
    }
    else {
      holder.selection.setImageDrawable(unselectedIcon);
    }
  }

  @Override
  public int getItemCount() {
    return songs.size();
  }

  public class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    @BindView(R.id.song_title) protected TextView title;
    @BindView(R.id.song_artist) protected TextView artist;
    @BindView(R.id.albumArt) protected ImageView albumArt;
    @BindView(R.id.iv_bitrate) protected ImageView bitRate;
    @BindView(R.id.iv_selection) protected ImageView selection;
    @BindView(R.id.song_layout) protected View songLayout;

    public ItemHolder(View view) {
      super(view);

      ButterKnife.bind(this, view);

      // Applied once per holder because the colour is the same for every row.
      title.setTextColor(titleColor);
      songLayout.setOnClickListener(this);
    }


    @Override public void onClick(View v) {
      // Clicks on a row that is being removed or not yet laid out have no adapter position and are
      // ignored.
      if (getAdapterPosition() == RecyclerView.NO_POSITION) {
        return;
      }

      int position = getAdapterPosition();
      SelectedSong song = songs.get(position);
      song.marked = !song.marked;
      // The rebind triggered by notifyItemChanged is what swaps the selection icon; the flag alone
      // changes nothing on screen.
      notifyItemChanged(getAdapterPosition());

      // Example: marking A, marking B, then unmarking A reports 1, 2 and then 1.
      if (song.marked) {
        ++selectedCount;
      }
      else {
        --selectedCount;
      }
      if (listener != null) {
        listener.onSelectionChanged(selectedCount);
      }
    }
  }
}
