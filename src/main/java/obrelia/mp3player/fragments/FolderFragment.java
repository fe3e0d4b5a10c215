/*
 * Lists the device's storage roots in a swipe-to-refresh list: the external storage directory
 * under the internal-storage label first, then each SD path that exists on disk. Tapping a row
 * passes its path to the main activity's openFolder. loadFolders builds the list on a new thread
 * and posts it as a Message to the handler made in onCreate, which swaps in the list and updates
 * the view. viewReady and refreshLayout are set in onCreateView and cleared in onDestroyView, so a
 * result that arrives while there is no view only replaces the list.
 */
package obrelia.mp3player.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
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
import obrelia.s10.mp3player.activities.MainActivity;
import obrelia.mp3player.utils.AppContext;
import obrelia.mp3player.utils.DeviceUtils;
import obrelia.mp3player.utils.MpUtils;
import obrelia.mp3player.utils.ThemeHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FolderFragment extends BaseFragment2
    implements SwipeRefreshLayout.OnRefreshListener {

  /**
   * Replaced whole by each load result; while it is null the adapter reports zero rows.
   */
  private List<Folder> folders;
  private FolderAdapter folderAdapter;
  private SwipeRefreshLayout refreshLayout;
  private ActionBar actionBar;
  private Handler handler;
  private int nameColor;
  private int countColor;
  /**
   * True only between onCreateView and onDestroyView, so the handler notifies the adapter only
   * while its RecyclerView exists.
   */
  private boolean viewReady;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Bound to the looper of the thread running onCreate, the main thread for a fragment, so the
    // worker's message is handled where views may be touched.
    handler = new Handler(Looper.myLooper()) {
      @Override public void handleMessage(Message msg) {
        // A result that arrives while isActive() is false is dropped, and the previous list stays.
        if (!isActive()) return;
        super.handleMessage(msg);
        // Only a non-null payload replaces the list; loadFolders always sends an ArrayList.
        if (msg.obj != null) {
          folders = (List<Folder>) msg.obj;
          if (viewReady) folderAdapter.notifyDataSetChanged();
          // Ends the spinner that a swipe started; the initial load from onCreate may finish with
          // no refresh showing.
          if (refreshLayout != null && refreshLayout.isRefreshing()) refreshLayout.setRefreshing(false);
        }
      }
    };
    // Colors are read once per fragment and applied in each FolderViewHolder constructor, so they
    // must be set before the adapter creates any holder.
    String themeKey = ThemeHelper.getThemeKey(AppContext.getInstance().getAppContext());
    nameColor = Config.n(AppContext.getInstance().getAppContext(), themeKey);
    countColor = Config.p(AppContext.getInstance().getAppContext(), themeKey);
    folderAdapter = new FolderAdapter();
    // On a new instance folders has not been assigned yet, so this starts the first load.
    if (folders == null) loadFolders();
  }

  @Override public void onStart() {
    super.onStart();
  }

  @Override public void onResume() {
    super.onResume();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_list_refresh, container, false);
    refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.SwipeRefreshLayout);
    refreshLayout.setEnabled(true);
    refreshLayout.setOnRefreshListener(this);
    RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
    // Orientation 1 is LinearLayoutManager.VERTICAL, and the list is not reversed.
    recyclerView.setLayoutManager(
        new LinearLayoutManager(AppContext.getInstance().getAppContext(), 1, false));
    recyclerView.setAdapter(folderAdapter);
    Toolbar toolbar = (Toolbar) view.findViewById(R.id.tb_toolbar);
    ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
    actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setDisplayShowHomeEnabled(true);
    actionBar.setSubtitle((CharSequence) null);
    actionBar.setTitle(R.string.directories);
    // Without this the options menu callbacks below are not called for this fragment.
    setHasOptionsMenu(true);
    viewReady = true;
    return view;
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    com.afollestad.appthemeengine.ATE.apply(getActivity(), ThemeHelper.getThemeKey(getActivity()));
  }

  @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);

    menu.removeItem(R.id.action_ads);
    menu.removeItem(R.id.action_search);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    if (!isActive()) return false;

    // The up arrow acts as back, and only while the fragment is not stopped.
    if (item.getItemId() == android.R.id.home) {
      if (!isStopped()) {
        getActivity().onBackPressed();
      }
    }

    return super.onOptionsItemSelected(item);
  }

  @Override public void onPause() {
    super.onPause();
    if (refreshLayout != null) {
      refreshLayout.setRefreshing(false);
      refreshLayout.destroyDrawingCache();
      refreshLayout.clearAnimation();
    }
  }

  @Override public void onDestroyView() {
    // Cleared before super so a late handler message neither notifies the adapter nor touches the
    // destroyed refresh layout.
    viewReady = false;
    refreshLayout = null;
    super.onDestroyView();
  }

  @Override public void onRefresh() {
    loadFolders();
  }

  private void loadFolders() {
    // Resolved here, while the fragment is attached, and captured for the worker, which may run
    // after detach.
    final String internalName = getString(R.string.internal_sd);
    new Thread(new Runnable() {
      @Override public void run() {
        ArrayList<String> sdPathnames = DeviceUtils.getStoragePaths();
        // Capacity is the SD path count plus one for the internal entry.
        ArrayList<Folder> folders = new ArrayList<>(sdPathnames.size() + 1);
        // The internal entry always comes first and has sdCard false, so it gets the plain folder
        // icon.
        folders.add(new Folder(DeviceUtils.externalStorage, internalName, false));
        for (String pathname : sdPathnames) {
          if (pathname == null) continue;
          // Null paths and paths that do not exist on disk are left out.
          if (new File(pathname).exists()) {
            String extractFileName = MpUtils.extractFileName(pathname, pathname);
            folders.add(new Folder(pathname, extractFileName, true));
          }
        }
        // The handler ignores the what value (0) and reads only obj.
        handler.obtainMessage(0, folders).sendToTarget();
      }
    }).start();
  }

  /**
   * Holders are recycled, so the theme colors are set once here and not on every bind.
   */
  private class FolderViewHolder extends RecyclerView.ViewHolder {
    final TextView nameView;
    final TextView countView;
    final ImageView iconView;

    FolderViewHolder(View itemView) {
      super(itemView);

      nameView = (TextView) itemView.findViewById(R.id.name);
      countView = (TextView) itemView.findViewById(R.id.count);
      iconView = (ImageView) itemView.findViewById(R.id.icon);

      nameView.setTextColor(nameColor);
      countView.setTextColor(countColor);
    }
  }

  /**
   * path is what a tap opens, label is the row text, and sdCard chooses the row icon.
   */
  private class Folder {
    private String path;
    private String label;
    private boolean sdCard;

    private Folder(String path, String label, boolean sdCard) {
      this.path = path;
      this.label = label;
      this.sdCard = sdCard;
    }
  }

  private class FolderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
      implements View.OnClickListener {

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
        int viewType) {
      View view = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.item_folder_explorer, parent, false);
      return new FolderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int
        position) {
      Folder dir = folders.get(position);
      FolderViewHolder vHolder = (FolderViewHolder) holder;
      vHolder.nameView.setText(dir.label);
      // No item count is shown for storage roots, so the count view is hidden on every row.
      vHolder.countView.setVisibility(View.GONE);
      vHolder.iconView.setImageResource(dir.sdCard ? R.drawable.ic_folder_sd : R.drawable.ic_folder);
      // The tag carries the Folder, so the one shared click listener can tell which row was
      // tapped.
      holder.itemView.setTag(dir);
      holder.itemView.setOnClickListener(this);
    }

    @Override public int getItemCount() {
      return folders != null ? folders.size() : 0;
    }

    /**
     * Ignored while the fragment is not active; views without a Folder tag are skipped.
     */
    @Override public void onClick(View v) {
      if (!isActive()) return;
      if (v.getTag() instanceof Folder) {
        Folder folder = (Folder) v.getTag();

        ((MainActivity) getActivity()).openFolder(folder.path);
      }
    }
  }
}
