/*
 * Turns touches on one view into player commands through a GestureDetector. Horizontal flings skip
 * tracks and a double tap toggles play and pause, while vertical flings and single taps call empty
 * hooks left for subclasses. attach must run before any touch, because onTouch feeds the detector
 * it creates. Player calls run on BackgroundExecutor, and their disposables are collected so
 * detach can clear them before unhooking the view.
 */
package obrelia.mp3player.utils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import io.reactivex.disposables.CompositeDisposable;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import obrelia.mp3player.MusicController;
import obrelia.s10.mp3player.concurrency.BackgroundExecutor;

public class TouchGestureHandler implements View.OnTouchListener {
    private GestureDetector detector;
    private View view;
    private CompositeDisposable disposables = new CompositeDisposable();

    private class GestureHandler extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true on down is needed for GestureDetector to go on reporting the rest of
            // the gesture, such as flings and taps.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean handled;
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // The larger axis decides the direction, and a fling counts only past 200 pixels
                // and 100 pixels per second on that axis. E.g. dx -250, dy 40, vx -800 skips to
                // next; a rightward swipe skips to previous.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > 200.0F && Math.abs(velocityX) > 100.0F) {
                        if (diffX > 0) {
                            skipToPrevious();
                        } else {
                            skipToNext();
                        }
                    }
                } else {
                    if (Math.abs(diffY) > 200.0F && Math.abs(velocityY) > 100.0F) {
                        if (diffY < 0) {
                            onSwipeUp();
                        } else {
                            onSwipeDown();
                        }
                    }
                }
                // Reports the fling as handled even when it stayed below the thresholds and no
                // action ran.
                handled = true;
            } catch (Exception exception) {
                ThrowableExtension.printStackTrace(exception);
                handled = false;
            }
            return handled;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            disposables.add(BackgroundExecutor.execute(() -> MusicController.togglePlayPause()));
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            onSingleTap();
            // Runs the hook, then returns the default result of the base listener.
            return super.onSingleTapConfirmed(e);
        }
    }

    public void attach(View view) {
        this.view = view;
        this.detector = new GestureDetector(view.getContext(), new GestureHandler());
        view.setOnTouchListener(this);
    }

    public void detach() {
        disposables.clear();
        if (view != null) {
            view.setOnTouchListener(null);
            view = null;
        }
        detector = null;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every event goes to the detector, whose result decides whether the view consumes it.
        return detector.onTouchEvent(event);
    }

    public void skipToPrevious() {
        // The view's context is read when the background task runs, not when the swipe happens.
        disposables.add(BackgroundExecutor.execute(()-> MusicController.playPrevious(view.getContext(), true)));
    }

    public void skipToNext() {
        disposables.add(BackgroundExecutor.execute(() -> MusicController.next()));
    }

    public void onSwipeUp() {
    }
    public void onSingleTap() {
    }
    public void onSwipeDown() {
    }
}
