/*
 * Shows one directory's page: a toolbar titled with the directory name above a
 * DirectorySongsFragment that lists its songs. onCreate reads the SimpleItem from the arguments,
 * and onCreateView installs the toolbar and places the child fragment in R.id.container through
 * the child fragment manager. Theming is applied once the view exists, a page view is recorded on
 * each start, and onDestroyView clears subscriptions and removes the child fragment.
 */
package obrelia.mp3player.fragments;

import io.reactivex.disposables.CompositeDisposable;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import obrelia.mp3player.R;
import obrelia.s10.mp3player.model.SimpleItem;
import obrelia.mp3player.utils.Analytics2;
import obrelia.mp3player.utils.ThemeHelper;

public class DirectoryDetailFragment extends ToolbarColorFragment {


    SimpleItem directory;
    CompositeDisposable disposables = new CompositeDisposable();
    Toolbar toolbar;


    public DirectoryDetailFragment() {
        // Required empty public constructor
    }


    /**
     * The transition flag is always stored, but the transition name is stored only when the flag
     * is true.
     */
    public static DirectoryDetailFragment newInstance(SimpleItem item, boolean transition, String transitionName) {
        DirectoryDetailFragment fragment = new DirectoryDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("directory", item);
        args.putBoolean("transition", transition);
        if (transition)
            args.putString("transition_name", transitionName);
        fragment.setArguments(args);
        return fragment;
    }


    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // directory stays null when the fragment has no arguments.
            directory = (SimpleItem) getArguments().getSerializable("directory");
        }
    }

    @TargetApi(21)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_directory_detail, container, false);

        toolbar = (Toolbar) root.findViewById(R.id.tb_toolbar);

        // The toolbar must already be found, because setupToolbar installs it as the activity's
        // support action bar.
        setupToolbar();
        // replace keeps at most one child in the container; the child gets the same directory item
        // and loads its songs from it.
        getChildFragmentManager().beginTransaction().replace(R.id.container,
                DirectorySongsFragment.newInstance(directory)).commit();



        return root;
    }


    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the view hierarchy exists so the theme engine can reach its views.
        com.afollestad.appthemeengine.ATE.apply(this, ThemeHelper.getThemeKey(getActivity()));
    }


    @Override public void onStart() {
        super.onStart();
        // Recorded on every onStart, so each return to this page counts again.
        Analytics2.trackPageView(getActivity(), "Folder详情页面");
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (disposables != null) disposables.clear();
        FragmentManager fragmentManager = getChildFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.container);
        if (fragment != null) {
            // commitAllowingStateLoss lets the removal go through even after the activity has
            // saved its state, where a plain commit would throw IllegalStateException.
            fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }


    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Turns on options-menu callbacks, so the inherited onCreateOptionsMenu runs and removes
        // the ads item.
        setHasOptionsMenu(true);

    }


    private void setupToolbar() {
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        // The cast assumes an AppCompatActivity host; the title and up arrow are set only if an
        // action bar exists.
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (ab != null) {
            ab.setTitle(directory.name);
            ab.setDisplayShowTitleEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }


}
