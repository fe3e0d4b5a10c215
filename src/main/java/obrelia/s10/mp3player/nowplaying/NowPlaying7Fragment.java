/*
 * Runs a now-playing screen that alternates the album art with a cover ad in one square slot.
 * Throttled click streams open the queue and equalizer screens. CoverAdManager's state stream
 * calls showAd on LOADED and hideAd on CLICKED, and each track change schedules another showAd
 * attempt. showAd and hideAd flip between mAlbumLayout and mAdLayout with crossfadeViews and
 * rebind the shared closeButton, while short timers live in disposables and are cleared at each
 * switch. Album art is also blurred off the main thread into the backdrop.
 */
package obrelia.s10.mp3player.nowplaying;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import io.reactivex.Single;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.BindView;

import obrelia.mp3player.R;
import obrelia.s10.mp3player.ads2.AdConfig;
import obrelia.mp3player.utils.AppPreferences;
import obrelia.mp3player.utils.Analytics2;
import obrelia.mp3player.utils.BitmapUtils;
import obrelia.s10.mp3player.ads.CoverAdManager;
import obrelia.s10.mp3player.activities.EqualizerActivity;
import obrelia.s10.mp3player.activities.QueueActivity;

import java.util.concurrent.TimeUnit;

public class NowPlaying7Fragment extends BaseNowplayingFragment {
    @BindView(R.id.album_art_blurred)
    ImageView mBlurredArt;
    @BindView(R.id.play_queue)
    ImageView mPlayQueueButton;
    @BindView(R.id.equalizer)
    ImageView mEqualizerButton;
    @BindView(R.id.ad_wrap)
    ViewGroup mAdLayout;
    @BindView(R.id.ad_close)
    ImageView closeButton;
    @BindView(R.id.album_art_wrap)
    ViewGroup mAlbumLayout;
    /**
     * The current blur job. It is replaced when a new bitmap arrives and disposed in
     * onDestroyView.
     */
    private Disposable blurSubscription = null;
    /**
     * Holds the close-button timers only. It is cleared on every ad show or hide and in
     * onDestroyView, whereas click streams and the auto-hide timer go into subscriptions.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        setupViews();
        // The blurred backdrop, not a sharp art view, is the view passed to setAlbumArtView here.
        setAlbumArtView(mBlurredArt);
        // throttleFirst drops repeat taps within 500 ms, so a double tap opens one QueueActivity.
        // The isAdded check avoids calling getActivity after detach, when it returns null.
        subscriptions.add(com.jakewharton.rxbinding2.view.RxView.clicks(mPlayQueueButton)
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .subscribe(
                        (o) -> {
                            if (!isAdded()) return;
                            Analytics2.trackEvent(getActivity(), "全屏播放器点击情况", "队列");
                            getActivity().startActivity(new Intent(getActivity(), QueueActivity.class));
                        },
                        com.google.devtools.build.android.desugar.runtime.ThrowableExtension::printStackTrace
                ));
        subscriptions.add(com.jakewharton.rxbinding2.view.RxView.clicks(mEqualizerButton)
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .subscribe(
                        (o) -> {
                            if (!isAdded()) return;
                            Analytics2.trackEvent(getActivity(), "全屏播放器点击情况", "均衡器");
                            getActivity().startActivity(new Intent(getActivity(), EqualizerActivity.class));
                        },
                        com.google.devtools.build.android.desugar.runtime.ThrowableExtension::printStackTrace
                ));
        // LOADED shows the ad. CLICKED hides it without the playing card and then falls through to
        // an empty default, and other states are ignored.
        subscriptions.add(CoverAdManager.getInstance().stateSubject.subscribeOn(AndroidSchedulers.mainThread()).subscribe(
                (state) -> {
                    switch (state) {
                        case LOADED: {
                            showAd();
                            break;
                        }
                        case CLICKED: {
                            hideAd(false);
                        }
                        default:
                    }
                },
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension::printStackTrace
        ));
        // Size the album and ad containers to 80% of the parent's smaller side once laid out
        albumSizeSubscription = com.jakewharton.rxbinding2.view.RxView.globalLayouts(mAlbumLayout)
                .debounce(30, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        (cb) -> {
                            // The 30 ms debounce lets layout settle first. For example, a
                            // 1080x1600 parent gives min(864, 1280) = 864, so both containers
                            // become 864x864.
                            final RelativeLayout parent = (RelativeLayout) mAlbumLayout.getParent();
                            final int width = parent.getMeasuredWidth();
                            final int height = parent.getMeasuredHeight();
                            final int size = Math.min((int) (width * 0.8f), (int) (height * 0.8f));

                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mAlbumLayout.getLayoutParams();
                            params.width = size;
                            params.height = size;
                            mAlbumLayout.setLayoutParams(params);

                            params = (RelativeLayout.LayoutParams) mAdLayout.getLayoutParams();
                            params.width = size;
                            params.height = size;
                            mAdLayout.setLayoutParams(params);
                            // Disposing after the first run stops repeat resizing, since
                            // setLayoutParams requests another layout pass.
                            albumSizeSubscription.dispose();
                        },
                        com.google.devtools.build.android.desugar.runtime.ThrowableExtension::printStackTrace
                );
        // Also added to subscriptions so that it is disposed with the others if no layout ever
        // fires.
        subscriptions.add(albumSizeSubscription);
        return view;
    }

    /**
     * True from a successful CoverAdManager.showAd until the next hideAd. It stops showAd from
     * re-showing an ad that is already on screen.
     */
    private boolean adShowing;
    /**
     * The pending auto-hide for the shown ad. It is nulled when it fires or when hideAd cancels
     * it.
     */
    private Disposable hideAdTimer;

    Disposable albumSizeSubscription;
    /**
     * The close handler that is live now. Each bind method removes the previous one from
     * subscriptions, and CompositeDisposable.remove disposes it, so only one handler reacts to
     * taps.
     */
    Disposable closeClickSubscription;

    /**
     * A close tap on the ad flips back to the art without the playing card. It destroys the ad 600
     * ms later, by which time both 300 ms halves of the crossfade have run, and saves the current
     * time as the playing-card show time.
     */
    private void bindAdCloseButton() {
        if (closeClickSubscription != null) {
            subscriptions.remove(closeClickSubscription);
        }
        closeClickSubscription = com.jakewharton.rxbinding2.view.RxView.clicks(closeButton)
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .subscribe(
                        (o) -> {
                            if (!isAdded()) return;
                            hideAd(false);
                            subscriptions.add(io.reactivex.Completable
                                    .timer(600, TimeUnit.MILLISECONDS)
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .andThen(io.reactivex.Completable.fromAction(() -> CoverAdManager.getInstance().destroy(getActivity())))
                                    .subscribe(() -> {
                                    }, com.google.devtools.build.android.desugar.runtime.ThrowableExtension::printStackTrace));
                            AppPreferences.getInstance(getActivity()).setPlayingCardShowTime(System.currentTimeMillis());
                        },
                        com.google.devtools.build.android.desugar.runtime.ThrowableExtension::printStackTrace
                );
        subscriptions.add(closeClickSubscription);
    }

    /**
     * A close tap on the playing card resets CoverAdManager's elapsed count and then calls showAd
     * to flip back to the ad.
     */
    private void bindPlayCardCloseButton() {
        if (closeClickSubscription != null) {
            subscriptions.remove(closeClickSubscription);
        }
        // Flips back from the playing card to the ad
        closeClickSubscription = com.jakewharton.rxbinding2.view.RxView.clicks(closeButton)
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .subscribe(
                        (o) -> {
                            if (!isAdded()) return;
                            CoverAdManager.getInstance().resetElapsed();
                            showAd();
                        },
                        com.google.devtools.build.android.desugar.runtime.ThrowableExtension::printStackTrace
                );
        subscriptions.add(closeClickSubscription);
    }

    @Override
    protected void onTrackChanged() {
        super.onTrackChanged();
        long delay = 2000;
        // If the ad is on screen while the art is hidden, it is flipped away first, with the
        // playing card, and 350 ms is added. The retry then comes after 2350 ms instead of 2000.
        if (!mAlbumLayout.isShown() && CoverAdManager.getInstance().hasAd() && mAdLayout.isShown()) {
            delay += 350;
            hideAd(true);
        }
        subscriptions.add(io.reactivex.Completable
                .timer(delay, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .andThen(io.reactivex.Completable.fromAction(() -> {
                    // Retries only while an ad is still available. showAd itself returns early if
                    // the ad is already showing.
                    if (!CoverAdManager.getInstance().hasAd()) return;
                    CoverAdManager.getInstance().resetElapsed();
                    showAd();
                }))
                .subscribe(() -> {
                }, com.google.devtools.build.android.desugar.runtime.ThrowableExtension::printStackTrace));
    }

    /**
     * Marks the ad hidden, cancels any pending auto-hide, records elapsed display time through
     * updateElapsed, flips to the art and clears the close-button timers.
     */
    private void hideAd(boolean showPlayingCard) {
        Log.d("NowPlaying7Fragment", "Hide ad");
        if (!isAdded()) return;
        adShowing = false;
        if (hideAdTimer != null && !hideAdTimer.isDisposed()) {
            Log.d("NowPlaying7Fragment", "Cancel hide timer");
            hideAdTimer.dispose();
            hideAdTimer = null;
        }
        CoverAdManager.getInstance().updateElapsed();
        crossfadeViews(mAdLayout, mAlbumLayout, 300);
        disposables.clear();
        // With the playing card, the close button gets the flip icon and a handler that returns to
        // the ad, and it disappears after 5600 ms. Without the playing card, it is hidden at once.
        if (showPlayingCard) {
            closeButton.setImageDrawable(android.support.v7.content.res.AppCompatResources.getDrawable(getActivity(), R.drawable.ic_ad_flip));
            bindPlayCardCloseButton();
            disposables.add(io.reactivex.Completable
                    .timer(5600, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(() -> {
                        closeButton.setVisibility(View.GONE);
                    }, com.google.devtools.build.android.desugar.runtime.ThrowableExtension::printStackTrace));
        } else {
            closeButton.setVisibility(View.GONE);
        }
        Log.d("NowPlaying7Fragment", "ad is hide");
    }

    private void showAd() {
        if (!isAdded())
            return;
        if (adShowing) return;
        Log.d("NowPlaying7Fragment", "Show ad");
        // Gives up quietly when the playing-card ad config is disabled.
        if (!AdConfig.getPlayingCardAdConfig(getActivity()).isEnable()) {
            return;
        }
        CoverAdManager coverAdManager = CoverAdManager.getInstance();
        long remainingTime = coverAdManager.getRemainingTime();

        // Shows only when an ad exists and display time remains. For example, with 4000 ms
        // remaining the log reports 4600 ms and the auto-hide fires after 5200 ms, calling
        // hideAd(true) to leave the playing card.
        if (coverAdManager.hasAd() && remainingTime > 0) {
            if (coverAdManager.showAd(getActivity(), mAdLayout)) {
                adShowing = true;
                crossfadeViews(mAlbumLayout, mAdLayout, 300);
                disposables.clear();

                // The close button appears 600 ms in, once the crossfade has finished, with the
                // ad-close icon and the ad's close handler.
                disposables.add(io.reactivex.Completable
                        .timer(600, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(() -> {
                            closeButton.setImageDrawable(android.support.v7.content.res.AppCompatResources.getDrawable(getActivity(), R.drawable.custome_ad_close));
                            bindAdCloseButton();
                            closeButton.setVisibility(View.VISIBLE);
                        }, com.google.devtools.build.android.desugar.runtime.ThrowableExtension::printStackTrace));

                remainingTime += 600;
                Log.d("NowPlaying7Fragment", "Playing card is showed, hide after " + remainingTime + "ms");
                hideAdTimer = io.reactivex.Completable
                        .timer(remainingTime + 600, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .andThen(
                                io.reactivex.Completable.fromAction(() -> {
                                    // Nulled before hideAd runs, so hideAd does not try to dispose
                                    // the timer that is calling it.
                                    hideAdTimer = null;
                                    hideAd(true);
                                })
                        )
                        .subscribe(() -> {
                        }, com.google.devtools.build.android.desugar.runtime.ThrowableExtension::printStackTrace);

                // Kept in subscriptions rather than disposables, so the disposables.clear calls in
                // showAd and hideAd do not cancel it. hideAd disposes it explicitly instead.
                subscriptions.add(hideAdTimer);
            }
        } else {
            Log.d("NowPlaying7Fragment", "don't have ad or show time is reached max");
        }
    }

    /**
     * Shrinks fromView horizontally to zero, then hides it and grows toView back to full width
     * with an overshoot. Each half takes the given duration, so 300 gives about 600 ms in all, and
     * both views end with zero Y rotation.
     */
    public void crossfadeViews(final View fromView, final View toView, final long duration) {

        final ObjectAnimator fadeOut = ObjectAnimator.ofFloat(fromView, "scaleX", 1f, 0f);
        final ObjectAnimator fadeIn = ObjectAnimator.ofFloat(toView, "scaleX", 0f, 1f);
        fadeIn.setInterpolator(new OvershootInterpolator(2f));

        fadeOut.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

                fromView.setVisibility(View.INVISIBLE);
                fadeIn.setDuration(duration).start();
                toView.setVisibility(View.VISIBLE);
                fromView.setRotationY(0f);
                toView.setRotationY(0f);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        fadeOut.setDuration(duration).start();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Assumes the activity's content view has at least one child, whose background is then
        // cleared.
        ViewGroup root = (ViewGroup) getActivity().findViewById(android.R.id.content);
        ViewGroup backgroundContainer = (ViewGroup) root.getChildAt(0);
        // Clear the background of the content's root view
        backgroundContainer.setBackground(null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops pending close-button timers and any blur in flight, so none of them touch views
        // after unbinding.
        disposables.clear();
        cancelBlur();
    }

    private void cancelBlur() {
        if (blurSubscription != null && !blurSubscription.isDisposed()) {
            blurSubscription.dispose();
            blurSubscription = null;
        }
    }

    @Override
    public void refresh() {
        super.refresh();
    }

    @Override
    public void onAlbumArtLoaded(Bitmap bitmap) {
        if (!isAdded()) return;
        // The previous blur is cancelled first, so a slower earlier job cannot overwrite the art
        // for a newer track.
        cancelBlur();
        blurSubscription = Single.fromCallable(() -> BitmapUtils.createBlurredRoundedDrawable(bitmap, getActivity(), 2, 25, 0x44000000))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        (drawable) -> {
                            // Checked again because the fragment may detach while the blur runs on
                            // its own thread.
                            if (!isAdded()) return;
                            mBlurredArt.setImageDrawable(drawable);
                        },
                        com.google.devtools.build.android.desugar.runtime.ThrowableExtension::printStackTrace
                );
    }

    @Override
    int getLayoutId() {
        return R.layout.fragment_playing7;
    }
}
