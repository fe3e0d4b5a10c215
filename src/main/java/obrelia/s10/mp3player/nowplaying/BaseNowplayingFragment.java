/*
 * Base for the now-playing screens. onCreateView inflates the style's layout and binds whichever
 * views it contains. setupViews then colours them, wires clicks to MusicController off the main
 * thread, and subscribes to the song, play state and position streams, with every disposable in
 * one composite cleared in onDestroyView. song holds the song on screen: showSong compares ids, so
 * the progress reset and art loading happen only on a real track change, and showAlbumArt drops
 * late results for an earlier song. seeking is true while the user drags the bar and keeps ticker
 * updates from moving it.
 */
package obrelia.s10.mp3player.nowplaying;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.appthemeengine.Config;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import butterknife.ButterKnife;
import butterknife.Unbinder;
import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import net.steamcrafted.materialiconlib.MaterialDrawableBuilder;
import net.steamcrafted.materialiconlib.MaterialIconView;

import obrelia.mp3player.MusicController;
import obrelia.mp3player.R;
import obrelia.mp3player.utils.MpUtils;
import obrelia.mp3player.utils.PlaybackTicker;
import obrelia.mp3player.utils.PlayerBroadcasts;
import obrelia.mp3player.utils.ThemeHelper;
import obrelia.s10.mp3player.concurrency.BackgroundExecutor;
import obrelia.s10.mp3player.helpers.LoopMode;
import obrelia.s10.mp3player.model.Song;
import obrelia.s10.mp3player.widgets.PlayPauseButton;
import obrelia.s10.mp3player.widgets.PlayPauseDrawable;

/**
 * The now-playing page every style builds on. A style gives its layout (getLayoutId); whichever of
 * the common views that layout has (see BaseNowplayingFragment_ViewBinding) show the current
 * song, its progress and play state, and control the player. A style calls setupViews from its
 * onCreateView and names the view its album art goes to with setAlbumArtView.
 */
public abstract class BaseNowplayingFragment extends Fragment {

    // Indexed by LoopMode ordinal, as in the queue screen
    private static final int[] LOOP_MODE_ICONS = new int[]{
            R.drawable.ic_order_loop_all, R.drawable.ic_order_shuffle_all, R.drawable.ic_order_loop_none,
            R.drawable.ic_order_loop_one
    };

    /**
     * Bound by ButterKnife in onCreateView; any may be null when a style's layout lacks it, so
     * every use is null-checked.
     */
    TextView songtitle;
    TextView songalbum;
    TextView songartist;
    TextView songduration;
    TextView elapsedtime;
    ImageView albumart;
    View shuffle;
    MaterialIconView next;
    MaterialIconView previous;
    PlayPauseButton mPlayPause;
    View playPauseWrapper;
    FloatingActionButton playPauseFloating;
    SeekBar mProgress;

    /** Theme key of the hosting screen and its accent colour, set in onCreateView. */
    protected String ateKey;
    protected int accentColor;
    /** Cleared in onDestroyView. */
    protected CompositeDisposable subscriptions = new CompositeDisposable();

    /**
     * Created once and set on the floating button in setupViews; updatePlayPauseState drives it
     * afterwards.
     */
    private final PlayPauseDrawable playPauseDrawable = new PlayPauseDrawable();
    private Unbinder unbinder;
    private ImageView albumArtView;
    /**
     * The song on screen; null before the first showSong and after onDestroyView, so the next song
     * always counts as changed.
     */
    private Song song;
    /**
     * True while the user drags the seek bar; showPosition leaves the bar and the elapsed time
     * alone meanwhile.
     */
    private boolean seeking;

    /**
     * Layout resource of the style; the common views are looked up in it by id.
     */
    abstract int getLayoutId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        // Has to happen before setupViews touches any view; the unbinder is released in
        // onDestroyView.
        unbinder = ButterKnife.bind(this, view);
        ateKey = ThemeHelper.getThemeKey(getActivity());
        accentColor = Config.j(getActivity(), ateKey);
        return view;
    }

    /** Colours the views and connects them to the player. */
    protected void setupViews() {
        int textColor = getTextColor();
        for (TextView text : new TextView[]{songtitle, songalbum, songartist, songduration, elapsedtime}) {
            if (text != null) {
                text.setTextColor(textColor);
            }
        }
        // A TextView runs a marquee only while selected, so a long title can scroll when the
        // layout asks for marquee.
        if (songtitle != null) {
            songtitle.setSelected(true);
        }

        // Flips the button at once for feedback; the real state comes later through
        // playingStateSubject, and updatePlayPauseState animates only if it differs.
        View.OnClickListener togglePlayPause = v -> {
            if (mPlayPause != null) {
                mPlayPause.setPlayed(!mPlayPause.isPlayed());
                mPlayPause.startAnimation();
            }
            BackgroundExecutor.execute(MusicController::togglePlayPause);
        };
        if (mPlayPause != null) {
            mPlayPause.setColor(accentColor);
            mPlayPause.setPlayed(PlayerBroadcasts.isPlaying);
            mPlayPause.startAnimation();
        }
        // When a wrapper exists it takes the clicks, so the button inside gets no second listener.
        if (playPauseWrapper != null) {
            playPauseWrapper.setOnClickListener(togglePlayPause);
        } else if (mPlayPause != null) {
            mPlayPause.setOnClickListener(togglePlayPause);
        }
        if (playPauseFloating != null) {
            playPauseDrawable.setColorFilter(textColor, PorterDuff.Mode.MULTIPLY);
            playPauseFloating.setImageDrawable(playPauseDrawable);
            playPauseFloating.setOnClickListener(togglePlayPause);
        }
        if (next != null) {
            next.setIcon(MaterialDrawableBuilder.IconValue.SKIP_NEXT);
            next.setColor(textColor);
            next.setOnClickListener(v -> BackgroundExecutor.execute(MusicController::next));
        }
        if (previous != null) {
            previous.setIcon(MaterialDrawableBuilder.IconValue.SKIP_PREVIOUS);
            previous.setColor(textColor);
            previous.setOnClickListener(v -> BackgroundExecutor.execute(() -> MusicController.playPrevious(getActivity(), false)));
        }
        if (shuffle != null) {
            // The mode cycles on the single scheduler, then updateShuffleState reads the new mode
            // back and sets the icon; the disposable is kept so a pending result is dropped after
            // onDestroyView.
            shuffle.setOnClickListener(v -> subscriptions.add(Completable.fromAction(MusicController::cycleRepeatMode)
                    .subscribeOn(Schedulers.single())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::updateShuffleState, ThrowableExtension::printStackTrace)));
        }
        if (mProgress != null) {
            mProgress.getProgressDrawable().setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
            mProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && elapsedtime != null) {
                        // Progress is in ms, since the max is the duration, so 90,500 is shown as
                        // 90 seconds; only user drags update the label here, ticker updates go
                        // through showPosition.
                        elapsedtime.setText(MpUtils.formatDuration(getActivity(), progress / 1000));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    seeking = true;
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    seeking = false;
                    int position = seekBar.getProgress();
                    // Seeks once on release, with the final thumb position, rather than on every
                    // move.
                    BackgroundExecutor.execute(() -> MusicController.seek(position));
                }
            });
        }

        // Each emission refreshes the texts, and loads the art only when the id changed.
        subscriptions.add(PlayerBroadcasts.songSubject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showSong, ThrowableExtension::printStackTrace));
        subscriptions.add(PlayerBroadcasts.playingStateSubject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(state -> updatePlayPauseState(), ThrowableExtension::printStackTrace));
        subscriptions.add(PlaybackTicker.getInstance().getTicker()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showPosition, ThrowableExtension::printStackTrace));
        // Shows the current state at once instead of waiting for the next emission.
        refresh();
    }

    /** Shows again what the player holds now. */
    public void refresh() {
        // refresh is public and may be called while the fragment is not attached, so it returns
        // early then.
        if (!isAdded()) {
            return;
        }
        if (PlayerBroadcasts.currentSong != null) {
            showSong(PlayerBroadcasts.currentSong);
        }
        updatePlayPauseState();
        updateShuffleState();
        // The position is read on the single scheduler and shown on the main thread.
        subscriptions.add(Single.fromCallable(MusicController::getPosition)
                .subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showPosition, ThrowableExtension::printStackTrace));
    }

    private void showSong(Song newSong) {
        if (!isAdded()) {
            return;
        }
        // Only a different id counts as a new track; the same song with edited metadata just
        // refreshes the texts.
        boolean changed = song == null || song.id != newSong.id;
        song = newSong;
        if (songtitle != null) songtitle.setText(newSong.title);
        if (songalbum != null) songalbum.setText(newSong.albumName);
        if (songartist != null) songartist.setText(newSong.artistName);
        if (songduration != null) songduration.setText(MpUtils.formatDuration(getActivity(), newSong.duration / 1000));
        // The bar's range is the duration in ms, matching the positions showPosition sets.
        if (mProgress != null) mProgress.setMax(newSong.duration);
        if (changed) {
            onTrackChanged();
            loadAlbumArt(newSong);
        }
    }

    private void showPosition(long position) {
        // Negative positions are ignored and leave the display as it is.
        if (!isAdded() || position < 0) {
            return;
        }
        if (elapsedtime != null && !seeking) {
            elapsedtime.setText(MpUtils.formatDuration(getActivity(), position / 1000));
        }
        if (mProgress != null && !seeking) {
            mProgress.setProgress((int) position);
        }
    }

    private void updatePlayPauseState() {
        if (!isAdded()) {
            return;
        }
        boolean playing = PlayerBroadcasts.isPlaying;
        // Animating only on a change keeps each broadcast from replaying the animation.
        if (mPlayPause != null && mPlayPause.isPlayed() != playing) {
            mPlayPause.setPlayed(playing);
            mPlayPause.startAnimation();
        }
        if (playPauseFloating != null) {
            if (playing) {
                playPauseDrawable.setPlaying(true);
            } else {
                playPauseDrawable.setPaused(true);
            }
        }
    }

    /** Shows the play order (LoopMode) on the shuffle button. */
    public void updateShuffleState() {
        if (!isAdded() || shuffle == null) {
            return;
        }
        subscriptions.add(Single.fromCallable(MusicController::getRepeatMode)
                .subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mode -> {
                    // Checked again because the answer arrives asynchronously; only an ImageView
                    // can show the icon.
                    if (!isAdded() || !(shuffle instanceof ImageView)) {
                        return;
                    }
                    // MAX is no real mode and has no icon, so it is shown as LOOP_ALL; this keeps
                    // the ordinal inside the four-entry LOOP_MODE_ICONS.
                    if (mode == LoopMode.MAX) {
                        mode = LoopMode.LOOP_ALL;
                    }
                    ImageView icon = (ImageView) shuffle;
                    icon.setImageResource(LOOP_MODE_ICONS[mode.ordinal()]);
                    Drawable drawable = icon.getDrawable();
                    if (drawable != null) {
                        // mutate keeps the colour filter off other users of the same drawable
                        // resource.
                        drawable.mutate().setColorFilter(getTextColor(), PorterDuff.Mode.SRC_ATOP);
                    }
                }, ThrowableExtension::printStackTrace));
    }

    /** Called when another song comes up, before its art loads. */
    protected void onTrackChanged() {
        if (elapsedtime != null) {
            // Resets the elapsed label and the bar to zero until the ticker reports the new song's
            // position.
            elapsedtime.setText(MpUtils.formatDuration(getActivity(), 0));
        }
        if (mProgress != null) {
            mProgress.setProgress(0);
        }
    }

    /** Colour of the texts and small controls. */
    protected int getTextColor() {
        return Config.n(getActivity(), ateKey);
    }

    /** The view that shows the album art (besides the layout's own album art view). */
    public void setAlbumArtView(ImageView view) {
        albumArtView = view;
        // A view set once the song is known gets the art right away instead of after the next
        // track change.
        if (song != null) {
            loadAlbumArt(song);
        }
    }

    /** The art of the current song, once loaded. */
    public void onAlbumArtLoaded(Bitmap bitmap) {
        // Skipped when the extra view is the layout's own, which showAlbumArt has already filled.
        if (albumArtView != null && albumArtView != albumart) {
            albumArtView.setImageBitmap(bitmap);
        }
    }

    private void loadAlbumArt(Song forSong) {
        if (!isAdded()) {
            return;
        }
        // Glide.with(this) ties the request to the fragment's lifecycle; forSong is captured so
        // the result can be matched to the song on screen.
        Glide.with(this).load(forSong).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> animation) {
                showAlbumArt(forSong, resource);
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                if (!isAdded()) {
                    return;
                }
                // On failure the default picture goes the same way, so the views never keep the
                // previous song's art.
                Glide.with(BaseNowplayingFragment.this).load(R.drawable.ic_music_default_big).asBitmap().into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> animation) {
                        showAlbumArt(forSong, resource);
                    }
                });
            }
        });
    }

    private void showAlbumArt(Song forSong, Bitmap bitmap) {
        // A late result for an earlier song is dropped
        if (!isAdded() || song == null || song.id != forSong.id) {
            return;
        }
        // Fills the layout's view, then hands the bitmap to onAlbumArtLoaded, which subclasses may
        // override to use it further.
        if (albumart != null) {
            albumart.setImageBitmap(bitmap);
        }
        onAlbumArtLoaded(bitmap);
    }

    @Override
    public void onDestroyView() {
        // clear rather than dispose leaves the composite usable, so a recreated view can add new
        // subscriptions; doing it first stops emissions from reaching views about to be unbound.
        subscriptions.clear();
        super.onDestroyView();
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
        albumArtView = null;
        // Reset so that in the next view the first song counts as new and its art loads.
        song = null;
    }
}
