/*
 * Shows the list of music directories from DataManager, with or without its own toolbar.
 * withHiddenToolbar sets the argument, and onCreateView reads it, then either installs the toolbar
 * as the action bar or hides it. The directory list loads on the io scheduler and hides the
 * progress bar when it arrives. A second subscription to ad-ready events refreshes the first row,
 * and both subscriptions are cleared in onDestroyView.
 */
package obrelia.mp3player.fragments;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.afollestad.appthemeengine.Config;

import obrelia.mp3player.R;
import obrelia.s10.mp3player.adapters.DirectoryAdapter;
import obrelia.s10.mp3player.ads.AdPlacement;
import obrelia.s10.mp3player.repository.DataManager;
import obrelia.mp3player.utils.WrapLinearLayoutManager;
import obrelia.mp3player.utils.PlayerBroadcasts;
import obrelia.mp3player.utils.Analytics2;
import obrelia.mp3player.utils.ThemeHelper;

import java.util.Collections;

public class FoldersFragment extends BaseFragment {


  private RecyclerView recyclerView;
  private DirectoryAdapter adapter;
  private ProgressBar progressBar;
  /**
   * False unless withHiddenToolbar set the argument.
   */
  private boolean hideToolbar = false;

  private CompositeDisposable disposables = new CompositeDisposable();


  public FoldersFragment() {
  }


  /**
   * Replaces any existing arguments with a new bundle and returns this, so it can be chained after
   * the constructor.
   */
  public FoldersFragment withHiddenToolbar() {
    Bundle args = new Bundle(1);
    args.putBoolean("hideToolBar", true);
    setArguments(args);
    return this;
  }


  private void readArguments() {
    final Bundle arguments = getArguments();
    if (arguments != null) {
      // The current field value is the default, so a missing key leaves the toolbar shown.
      hideToolbar = arguments.getBoolean("hideToolBar", hideToolbar);
    }
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_folders, container, false);

    readArguments();

    Toolbar toolbar = v.findViewById(R.id.toolbar);
    if (!hideToolbar) {
      ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
      ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
      ab.setHomeAsUpIndicator(R.drawable.ic_menu);
      ab.setDisplayHomeAsUpEnabled(true);
      ab.setTitle(R.string.folders);
    } else {
      toolbar.setVisibility(View.GONE);
    }



    recyclerView = v.findViewById(R.id.recyclerview);
    progressBar = v.findViewById(R.id.progressBar);
    // The progress bar is tinted with the color the theme engine's Config gives for the current
    // theme key.
    com.afollestad.appthemeengine.util.TintHelper.setTintAuto(progressBar, Config.j(getActivity(), ThemeHelper.getThemeKey(getActivity())), false);

    // The adapter starts with an empty list; rows appear when loadDirectories delivers.
    recyclerView.setLayoutManager(new WrapLinearLayoutManager(getActivity()));
    adapter = new DirectoryAdapter(getActivity(), Collections.emptyList());
    recyclerView.setAdapter(adapter);
    loadDirectories();

    // Events are observed on the main thread because the handler touches the adapter.
    disposables.add(PlayerBroadcasts.adReadySubject
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(actionPlacement -> {
          // Only HOME_BANNER events refresh the first row, and only when currentTab is exactly
          // 2, or 3 when playerTypeListening is true. For example, a counter of 3 with
          // playerTypeListening false is ignored.
          if (actionPlacement == AdPlacement.HOME_BANNER && (PlayerBroadcasts.currentTab == 2 + (PlayerBroadcasts
              .playerTypeListening ? 1 : 0))) {
            // Guards notifyItemChanged(0), which needs at least one row.
            if (adapter.getItemCount() <= 0) return;
            adapter.notifyItemChanged(0);
          }

        }, throwable -> ThrowableExtension.printStackTrace(throwable)));

    return v;
  }


  @Override
  public void onDestroyView() {
    super.onDestroyView();
    disposables.clear();
    recyclerView.setAdapter(null);
  }


  @Override public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    // Read after super, so it reflects the new value; a page view is recorded each time the page
    // becomes visible.
    if (getUserVisibleHint()) {
      Analytics2.trackPageView(getActivity(), "Folders页面");
    }
  }


  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }


  private void loadDirectories() {
    Log.e("Directory", "Load directory");
    disposables.add(DataManager.getInstance().getDirectories()
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(directories -> {
          // The whole list is replaced, so notifyDataSetChanged is used instead of a diff; the
          // progress bar is hidden only here, so after an error it stays shown and the stack trace
          // is printed.
          adapter.setDirectories(directories);
          adapter.notifyDataSetChanged();
          progressBar.setVisibility(View.GONE);
        }, throwable -> ThrowableExtension.printStackTrace(throwable)));
  }


}
