/*
 * Lists directories as SimpleItem rows. Each row shows the name, a pluralized song count and an
 * action label; clicking the label hands that directory to a DirectoryClickListener. Name and
 * count colors are read once in the constructor and applied when each holder is created. The same
 * list backs the sectioned base class and getSectionName, which gives the first letter of each
 * name for index scrolling.
 */
package obrelia.s10.mp3player.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import obrelia.mp3player.R;
import obrelia.s10.mp3player.model.SimpleItem;
import obrelia.s10.mp3player.model.ThemeHelper;
import obrelia.mp3player.utils.MpUtils;
import obrelia.s10.mp3player.widgets.SectionIndexer2;
import obrelia.s10.mp3player.widgets.indexScroller.SectionItem;

import java.util.List;

public class HiddenDirectoryAdapter extends SectionedAdapter<RecyclerView.ViewHolder> implements SectionIndexer2 {

  public interface DirectoryClickListener {
    /**
     * Receives the directory bound to the row whose action view was tapped.
     */
    void onDirectoryClick(final SimpleItem directory);
  }

  private List<SimpleItem> directories;
  private Activity activity;
  // 主题
  private String themeKey;
  private int nameColor;
  private int countColor;
  private DirectoryClickListener listener;

  public HiddenDirectoryAdapter(Activity activity, List<SimpleItem> directories, DirectoryClickListener listener) {
    this.directories = directories;
    this.activity = activity;
    themeKey = obrelia.mp3player.utils.ThemeHelper.getThemeKey(activity);
    nameColor = com.afollestad.appthemeengine.Config.n(this.activity, themeKey);
    countColor = com.afollestad.appthemeengine.Config.p(this.activity, themeKey);
    this.listener = listener;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    View view = inflater.inflate(R.layout.item_hidden_directory, parent, false);
    return new ItemHolder(view);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
    SimpleItem directory = directories.get(position);
    ItemHolder holder = (ItemHolder) viewHolder;
    // 读取路径名称
    holder.name.setText(directory.name);
    // 读取文件夹下的歌曲数量
    String songCountText = MpUtils.getQuantityText(activity, R.plurals.Nsongs, directory.position);
    holder.songCount.setText(songCountText);
    // 共享元素过渡名称
    if (MpUtils.isLollipopOrLater()) holder.directoryImage.setTransitionName("transition_directory_art" + position);
    // The listener is set on every bind, so it replaces the one left from the holder's previous
    // directory. A null listener makes taps do nothing.
    holder.actionView.setOnClickListener(view -> {
      if (listener == null) return;
      listener.onDirectoryClick(directory);
    });
  }

  @Override
  public int getItemCount() {
    return directories != null ? directories.size() : 0;
  }

  @Override
  public String getSectionName(int position) {
    // Returns an empty string for a null or empty list. Otherwise it returns the first character
    // of that row's name.
    if (directories == null || directories.size() == 0) return "";
    return Character.toString(directories.get(position).name.charAt(0));
  }

  public void setDirectories(List<SimpleItem> directories) {
    // Only replaces the reference; the RecyclerView is not notified here.
    this.directories = directories;
  }

  public class ItemHolder extends RecyclerView.ViewHolder {

    @BindView(R.id.directory_name) protected TextView name;
    @BindView(R.id.directory_song_count) protected TextView songCount;
    @BindView(R.id.directoryImage) protected ImageView directoryImage;
    @BindView(R.id.action_view) protected TextView actionView;

    public ItemHolder(View view) {
      super(view);
      ButterKnife.bind(this, view);
      // 设置字体颜色
      name.setTextColor(nameColor);
      songCount.setTextColor(countColor);
      int iconColor = ThemeHelper.getAccentColor(view.getContext());
      actionView.setTextColor(iconColor);
    }
  }

  @Override
  protected List<? extends SectionItem> getItems() {
    return directories;
  }
}
