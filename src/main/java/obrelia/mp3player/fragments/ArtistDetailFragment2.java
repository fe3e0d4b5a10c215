/*
 * Shows a detail page for one genre, passed in as a serialized NamedItem. The page has a
 * collapsing app bar, titled with the genre name, whose header image Glide loads from the genre's
 * song. Below it, a child GenreSongsFragment lists the genre's songs by itemId. The genre is read
 * from the arguments in onCreate and must be non-null by onCreateView, which dereferences it. App
 * bar offset changes can trigger a deferred loadArtwork call while loadArtPending is set, and
 * artLoaded stops repeat loads. onDestroyView undoes the child fragment and the listener set up in
 * onCreateView.
 */
package obrelia.mp3player.fragments;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;

import obrelia.mp3player.R;
import obrelia.mp3player.utils.Analytics2;
import obrelia.mp3player.utils.ThemeHelper;
import obrelia.s10.mp3player.model.NamedItem;

/**
 * Genre detail page
 */
public class ArtistDetailFragment2 extends ToolbarColorFragment implements AppBarLayout.OnOffsetChangedListener {

    public static String GENRE_ARG = "GenreArg";
    ImageView artistArt;
    Toolbar toolbar;
    boolean hasTransition = false;
    /**
     * Set means an artwork load is deferred until the app bar is fully expanded; onOffsetChanged
     * clears it before loading.
     */
    boolean loadArtPending = false;
    /**
     * Becomes true after the first load for a genre not named "<unknown>"; from then on
     * loadArtwork returns at once.
     */
    boolean artLoaded = false;
    /**
     * Latest offset reported by the app bar: 0 means fully expanded, and it goes negative as the
     * bar collapses.
     */
    int verticalOffset = 0;
    AppBarLayout appBarLayout;
    private NamedItem genre;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Stores the genre and transition settings as arguments so they survive re-creation; the
     * transition name is only stored when hasTransition is true.
     */
    public static ArtistDetailFragment2 newInstance(NamedItem genre, boolean hasTransition, String artistTransitionName) {
        ArtistDetailFragment2 fragment = new ArtistDetailFragment2();
        Bundle args = new Bundle();
        args.putSerializable(GENRE_ARG, genre);
        args.putBoolean("transition", hasTransition);
        if (hasTransition)
            args.putString("transition_name", artistTransitionName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            genre = (NamedItem) (getArguments().getSerializable(GENRE_ARG));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_artist_detail, container, false);
        artistArt = (ImageView) rootView.findViewById(R.id.artist_art);
        collapsingToolbar = (CollapsingToolbarLayout) rootView.findViewById(R.id.collapsing_toolbar);
        appBarLayout = (AppBarLayout) rootView.findViewById(R.id.app_bar);
        appBarLayout.addOnOffsetChangedListener(this);
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        // setTransitionName exists only from API 21, so older devices skip the shared-element name
        // even when a transition was requested.
        if (getArguments().getBoolean("transition") && Build.VERSION.SDK_INT >= 21) {
            artistArt.setTransitionName(getArguments().getString("transition_name"));
        }

        setupToolbar();
        // The animated load sets the collapsing title and starts the image request.
        loadArtwork(true);

        // The child list is keyed by the genre's itemId, and replace keeps a single child in the
        // container if the view is re-created.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.container, GenreSongsFragment.newInstance(genre.itemId))
                .commit();

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics2.trackPageView(getActivity(), "Genres详情页面");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        FragmentManager childFragmentManager = getChildFragmentManager();
        Fragment fragment = childFragmentManager.findFragmentById(R.id.container);
        if (fragment != null) {
            // commitAllowingStateLoss is used because the view can be destroyed after state is
            // saved, where a plain commit would throw IllegalStateException.
            childFragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
        // Unregisters so the app bar stops calling back into this fragment once its view is gone.
        appBarLayout.removeOnOffsetChangedListener(this);
    }

    /**
     * Installs this fragment's toolbar as the activity's action bar, so the host must be an
     * AppCompatActivity. The plain title is hidden because the collapsing toolbar shows the genre
     * name.
     */
    private void setupToolbar() {
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    private void loadArtwork(boolean animate) {
        if (artLoaded) {
            return;
        }
        // Only the animated path sets the title and requests the image; a non-animated call goes
        // straight to the artLoaded bookkeeping below.
        if (animate) {
            collapsingToolbar.setTitle(genre.name);
            // The same default-song drawable serves as the placeholder while loading, as Glide's
            // error image, and as the image set in onLoadFailed.
            Drawable placeholder = android.support.v7.content.res.AppCompatResources.getDrawable(getActivity(), obrelia.s10.mp3player.model.ThemeHelper.getDefaultSongIcon(getActivity(), true));
            Glide.with(getActivity())
                    .load(genre.song)
                    .asBitmap()
                    .placeholder(placeholder)
                    .error(placeholder)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> glideAnimation) {
                            artistArt.setImageBitmap(resource);
                        }

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            super.onLoadFailed(e, errorDrawable);
                            artistArt.setImageDrawable(placeholder);
                        }
                    });
        }
        // A genre named "<unknown>" is never marked loaded, so a later call runs the load again.
        if ("<unknown>".equals(genre.name)) {
            return;
        }
        artLoaded = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Keeps the toolbar transparent so the header art shows through; the collapsing layout's
        // content scrim supplies color as it collapses.
        toolbar.setBackgroundColor(Color.TRANSPARENT);

        // A white toolbarColor leaves the scrim at its layout default; the activity check skips
        // this while the fragment is detached.
        if (toolbarColor != Color.WHITE && getActivity() != null) {
            collapsingToolbar.setContentScrimColor(toolbarColor);
            ThemeHelper.getThemeKey(getActivity());
        }
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        this.verticalOffset = verticalOffset;

        // The deferred load runs only at offset 0, when the bar is fully expanded. The flag is
        // cleared first so later offset events don't repeat it.
        if (verticalOffset == 0 && loadArtPending) {
            loadArtPending = false;
            loadArtwork(false);
        }
    }
}
