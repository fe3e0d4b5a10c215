/*
 * Shows one artist's header and hosts an ArtistMusicFragment child for that artist's music. The
 * ArtistItem comes from the arguments; building the view sets the toolbar, shows a placeholder
 * icon and asks LastfmApi for the artist. On a result, artwork entry 1 is loaded blurred straight
 * into the header image, and entry 4 is loaded as a bitmap that feeds applyPalette and replaces
 * the header image only while the app bar is fully expanded. The app bar offset listener shares
 * the offset and pendingArtworkLoad fields with that callback: an image that arrives while the bar
 * is collapsed is deferred, and the artist info is fetched again once the bar reaches offset 0.
 */
package obrelia.mp3player.fragments;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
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
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;

import obrelia.mp3player.R;
import obrelia.s10.mp3player.http.lastfmapi.LastfmApi;
import obrelia.s10.mp3player.http.lastfmapi.callbacks.LastfmArtistListener;
import obrelia.s10.mp3player.http.lastfmapi.models.ArtistQuery;
import obrelia.s10.mp3player.http.lastfmapi.models.LastfmArtist;
import obrelia.s10.mp3player.model.ArtistItem;
import obrelia.s10.mp3player.model.ThemeHelper;
import obrelia.mp3player.utils.Analytics2;

public class ArtistDetailFragment extends ToolbarColorFragment implements AppBarLayout.OnOffsetChangedListener {


    ImageView artistArt;
    Toolbar toolbar;
    AppBarLayout appBar;
    ArtistItem artist;
    /**
     * Set when the sharp image arrives; no other code here reads it.
     */
    boolean artworkLoaded = false;
    /**
     * Set when the sharp image arrives while the app bar is collapsed; onOffsetChanged clears it
     * and starts another fetch.
     */
    boolean pendingArtworkLoad = false;
    /**
     * Blocks a second Last.fm request while one is running; it is reset by onArtistLoaded after
     * the activity check and by onComplete.
     */
    boolean loading = false;


    /**
     * Last vertical offset of the app bar; 0 means fully expanded and negative values mean
     * collapsed by that many pixels.
     */
    int offset = 0;

    public ArtistDetailFragment() {
    }

    /**
     * Same argument layout as the album screen: the transition name is stored only when transition
     * is true.
     */
    public static ArtistDetailFragment newInstance(ArtistItem artist, boolean transition, String transitionName) {

        ArtistDetailFragment artistDetailFragment = new ArtistDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("Extra_Artist", artist);
        args.putBoolean("transition", transition);
        if (transition) args.putString("transition_name", transitionName);
        artistDetailFragment.setArguments(args);

        return artistDetailFragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            artist = (ArtistItem) getArguments().getSerializable("Extra_Artist");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_artist_detail, container, false);

        artistArt = view.findViewById(R.id.artist_art);
        collapsingToolbar = view.findViewById(R.id.collapsing_toolbar);
        appBar = view.findViewById(R.id.app_bar);
        // Registered for each new view and removed in onDestroyView, so the listener's lifetime
        // matches the view's.
        appBar.addOnOffsetChangedListener(this);

        // The name is applied only from Lollipop on, where setTransitionName exists.
        if (getArguments().getBoolean("transition") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            artistArt.setTransitionName(getArguments().getString("transition_name"));
        }

        toolbar = view.findViewById(R.id.toolbar);

        setupToolbar();
        // force true sets the title and the placeholder before the network result arrives.
        loadArtistInfo(true);

        // The child list is keyed by artist.itemId and replaces whatever occupies R.id.container.
        getChildFragmentManager().beginTransaction().replace(R.id.container, ArtistMusicFragment.newInstance(artist.itemId)).commit();

        return view;

    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics2.trackPageView(getActivity(),"Artist详情页面");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        FragmentManager childFragmentManager = getChildFragmentManager();
        Fragment f = childFragmentManager.findFragmentById(R.id.container);
        // The child is removed with commitAllowingStateLoss because the view can be destroyed
        // after the state has been saved, where a plain commit would throw.
        if (f != null)
            childFragmentManager.beginTransaction().remove(f).commitAllowingStateLoss();

        appBar.removeOnOffsetChangedListener(this);
    }

    /**
     * Hides the action bar's own title, because the collapsing toolbar shows the artist name.
     */
    private void setupToolbar() {
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    private void loadArtistInfo(boolean force) {

        // A call made while a request is in flight is dropped entirely, including the title and
        // placeholder reset when force is true.
        if (loading) return;
        if (force) {
            collapsingToolbar.setTitle(artist.name);
            artistArt.setImageResource(ThemeHelper.getArtistsIcon(getActivity()));
        }

        // The literal "<unknown>" artist never reaches Last.fm and keeps the placeholder icon.
        if ("<unknown>".equals(artist.name)) {
            return;
        }
        loading = true;

        LastfmApi.getInstance(getActivity().getApplicationContext())
                .getArtistInfo(new ArtistQuery(artist.name), new LastfmArtistListener() {
                    @Override
                    public void onArtistLoaded(LastfmArtist lastfmArtist) {

                        if (getActivity() == null) return;

                        loading = false;
                        if (lastfmArtist != null && lastfmArtist.mArtwork != null) {
                            loadArtwork(lastfmArtist);
                            // Index 4 requires the artwork list to hold at least five entries, and
                            // index 1, used by loadArtwork, requires at least two.
                            String imgUrl = lastfmArtist.mArtwork.get(4).mUrl;
                            Glide.with(getActivity().getApplicationContext())
                                    .load(imgUrl)
                                    .asBitmap()
                                    .into(new SimpleTarget<Bitmap>() {
                                        @Override
                                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                            if (getActivity() == null) return;
                                            // At offset 0 the bitmap replaces the header image at
                                            // once; at -150, for example, only pendingArtworkLoad
                                            // is set, and applyPalette still runs.
                                            if (offset == 0) {
                                                artistArt.setImageBitmap(resource);
                                            } else {
                                                pendingArtworkLoad = true;
                                            }
                                            artworkLoaded = true;

                                            applyPalette(resource);
                                        }

                                        @Override
                                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                            if (!isAdded()) return;
                                            artistArt.setImageResource(ThemeHelper.getArtistsIcon(getActivity()));
                                        }
                                    });

                        }
                    }

                    @Override
                    public void onComplete() {
                        loading = false;
                    }
                });
    }

    /**
     * Loads artwork entry 1 through a BlurTransformation of 3 straight into the header image; on
     * an error the listener restores the artist icon.
     */
    private void loadArtwork(LastfmArtist artist) {
        Glide.with(getActivity().getApplicationContext())
                .load(artist.mArtwork.get(1).mUrl)
                .listener(new RequestListener<String, GlideDrawable>() {
                       @Override
                       public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {

                           if (!isAdded()) return false;

                           artistArt.setImageResource(ThemeHelper.getArtistsIcon(getActivity()));
                           // Returning false in both callbacks lets Glide go on with its own
                           // handling of the target.
                           return false;
                       }

                       @Override
                       public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                           return false;
                       }
                   }

                )
                .transform(new BitmapTransformation[]{new com.zjs.glidetransform.BlurTransformation(getActivity(), 3)})
                .into(artistArt);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A transparent toolbar leaves the header image visible; a stored toolbarColor (other than
        // -1) is applied again to the scrim.
        toolbar.setBackgroundColor(0);
        if (toolbarColor != -1 && getActivity() != null) {
            collapsingToolbar.setContentScrimColor(toolbarColor);

            obrelia.mp3player.utils.ThemeHelper.getThemeKey(getActivity());

        }
    }


    /**
     * When the bar returns to offset 0 with an image pending, loadArtistInfo(false) fetches again
     * without resetting the title or the icon.
     */
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        offset = verticalOffset;

        if (offset == 0) {
            if (pendingArtworkLoad) {
                pendingArtworkLoad = false;
                loadArtistInfo(false);
            }
        }


    }


}
