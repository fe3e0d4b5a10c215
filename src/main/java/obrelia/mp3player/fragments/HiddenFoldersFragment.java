/*
 * Shows the folders the data layer reports as hidden, and un-hides one when it is tapped.
 * onCreateView sets up the toolbar, the tinted progress bar and an adapter that starts empty, then
 * calls loadFolders. loadFolders fetches the hidden directories off the main thread and fills the
 * adapter on the main thread. A tap passes the item's subtitle to the exclude store and broadcasts
 * a playlist update with id -1. The load subscription lives in disposables, which onDestroyView
 * clears so a late result never touches a destroyed view.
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.afollestad.appthemeengine.Config;

import obrelia.mp3player.R;
import obrelia.mp3player.provider.ExcludeStore;
import obrelia.mp3player.utils.ThemeHelper;
import obrelia.mp3player.utils.WrapLinearLayoutManager;
import obrelia.s10.mp3player.adapters.HiddenDirectoryAdapter;
import obrelia.s10.mp3player.repository.DataManager;

import java.util.Collections;

/**
 * Lists the directories from DataManager.getHiddenDirectories. Selecting one passes its path to
 * ExcludeStore.removeExclude (un-hides it), then sends a playlist update with id -1.
 */
public class HiddenFoldersFragment extends ToolbarColorFragment {
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private HiddenDirectoryAdapter adapter;
    /**
     * Holds the folder-load subscription; clear() in onDestroyView disposes it but leaves the
     * composite usable if the view is created again.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_folders, container, false);
        Toolbar toolbar = (Toolbar) root.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.hidden_directory);

        // Without this call the fragment's onCreateOptionsMenu is never invoked, so the search
        // item would stay in the menu.
        setHasOptionsMenu(true);

        recyclerView = (RecyclerView) root.findViewById(R.id.recyclerview);
        progressBar = (ProgressBar) root.findViewById(R.id.progressBar);

        com.afollestad.appthemeengine.util.TintHelper.setTintAuto(progressBar, Config.j(getActivity(), ThemeHelper.getThemeKey(getActivity())), false);

        recyclerView.setLayoutManager(new WrapLinearLayoutManager(getActivity()));
        // An empty list gives the RecyclerView an adapter right away; the real directories arrive
        // later through setDirectories in loadFolders.
        adapter = new HiddenDirectoryAdapter(getActivity(), Collections.emptyList(), item -> {
            // A tap can arrive after the fragment is detached, when getActivity returns null; the
            // guard drops such taps before the exclude store is called.
            if (!isAdded()) {
                return;
            }
            ExcludeStore.getInstance().removeExclude(getActivity(), item.subtitle);
            PlaylistFragment.sendPlaylistUpdate(context, -1L);
        });
        recyclerView.setAdapter(adapter);
        loadFolders();
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        com.afollestad.appthemeengine.ATE.apply(getActivity(), ThemeHelper.getThemeKey(getActivity()));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.removeItem(R.id.action_search);
    }

    @Override
    public void onDestroyView() {
        disposables.clear();
        super.onDestroyView();
    }

    /**
     * Shows the spinner, reads the hidden directories on the io scheduler and switches to the main
     * thread before touching the adapter and views. Only a successful result hides the spinner; an
     * error just prints its stack trace.
     */
    private void loadFolders() {
        progressBar.setVisibility(View.VISIBLE);
        disposables.add(DataManager.getInstance()
                .getHiddenDirectories()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> {
                    adapter.setDirectories(list);
                    adapter.notifyDataSetChanged();
                    progressBar.setVisibility(View.GONE);
                }, throwable -> {
                    ThrowableExtension.printStackTrace(throwable);
                }));
    }
}
