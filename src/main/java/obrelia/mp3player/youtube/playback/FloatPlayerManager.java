/*
 * Shows the shared YouTube player in a draggable, resizable system overlay window, with a separate
 * delete view window that closes the player when a drag ends over it. show() adds the delete
 * window, then builds or re-adds the player window and moves the player view from
 * YoutubePlayerManager into it; close() reverses this and can release the player. TouchListener
 * routes container touches to control toggling, window dragging and the drop test. The singleton
 * keeps its root view, window params and size list across show/close cycles, and registered
 * Callbacks hear of show, play state, loaded video and dismissal.
 */
package obrelia.mp3player.youtube.playback;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obrobex.funnyad.effects.DensityUtils;

import obrelia.mp3player.R;
import obrelia.s10.mp3player.activities.MainActivity;
import obrelia.mp3player.utils.Analytics2;
import obrelia.mp3player.utils.AppContext;
import obrelia.mp3player.utils.AppPreferences;
import obrelia.mp3player.utils.ForegroundTracker;
import obrelia.mp3player.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import musicplayer.youtube.player.IFrameYouTubePlayerView;
import musicplayer.youtube.player.YouTubePlayer;
import musicplayer.youtube.player.listeners.PlayerCallback;

public class FloatPlayerManager {
    /**
     * Index into sizes of the current player width; cycleSize advances it and wraps back to 0.
     */
    private int sizeIndex = 0;
    /**
     * Candidate player widths in pixels, built once by computeSizes on the first createView; the
     * last entry is always the near-full-screen default.
     */
    private List<Integer> sizes = new ArrayList<>();
    private WindowManager windowManager;
    private FrameLayout playerContainer;
    /**
     * Layout params of the player window, shared by dragging, resizing and the delete-zone test;
     * with TOP|LEFT gravity, x and y are the window's top-left position in pixels.
     */
    private WindowManager.LayoutParams windowParams;
    private float screenWidth, screenHeight;
    private View rootView;
    private View controlLayer;
    private ImageView deleteView;

    private ImageView playPauseButton;

    /**
     * Current player size as set by applySize; the height is always 9/16 of the width.
     */
    private int playerWidth, playerHeight;
    private IFrameYouTubePlayerView playerView;
    private GestureDetector gestureDetector;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Single reusable runnable that hides the control layer; it is null when no hide is pending or
     * after it has run.
     */
    private Runnable hideControlsTask;
    /**
     * Whether the control layer is shown; scheduleHideControls does nothing while this is false.
     */
    private boolean controlsVisible = false;
    /**
     * Window size captured at each touch-down and used to clamp dragging.
     */
    private float viewWidth, viewHeight;

    /**
     * Gap above the player inside the container, in pixels; the control layer reaches this far
     * above and below the player. Computed once at class load from the application context.
     */
    public static final int margin = DensityUtils.dpToPx(AppContext.getInstance().getAppContext(), 40);

    /**
     * Listeners notified synchronously, in registration order, on show, play state changes, video
     * loads and dismissal.
     */
    private List<Callback> callbacks = new ArrayList<>();
    /**
     * Listener registered on the shared player view while shown; close() removes it and sets it to
     * null, so createView registers a fresh one on every show.
     */
    private PlayerCallback playerListener;

    private FloatPlayerManager() {
        windowManager = (WindowManager) AppContext.getInstance().getAppContext().getSystemService(Context.WINDOW_SERVICE);
    }

    public static FloatPlayerManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * A callback already present (by equals) is ignored, so each listener is notified at most once
     * per event.
     */
    public void addCallback(Callback callback) {
        if (callbacks.contains(callback)) {
            return;
        }
        callbacks.add(callback);
    }

    public void removeCallback(Callback callback) {
        if (!callbacks.contains(callback)) {
            return;
        }
        callbacks.remove(callback);
    }

    /**
     * Order matters: createView assigns playPauseButton on its first run, so updatePlayButton must
     * come after it.
     */
    public void show() {
        addDeleteView();
        createView();
        updatePlayButton();
        notifyShow();
    }

    private void notifyShow() {
        for (Callback callback : callbacks) {
            callback.onShow();
        }
    }

    private void createView() {
        Context context = AppContext.getInstance().getAppContext();
        if (rootView == null) {
            rootView = View.inflate(context, R.layout.player_popup, null);
            playerContainer = rootView.findViewById(R.id.player_container);
            controlLayer = rootView.findViewById(R.id.control_layer);

            // Wrap-content window; its position is set below once the player size is known.
            windowParams = new WindowManager.LayoutParams(-2, -2,
                    getWindowType(),
                    android.R.string.httpErrorUnsupportedScheme, -3);
            // The size list must exist before applySize reads sizes.get(sizeIndex).
            computeSizes();
            applySize(playerContainer);
            updateControlLayerSize();
            windowParams.gravity = Gravity.TOP | Gravity.LEFT;
            // Centres the window horizontally: with a 1080-pixel screen and a 720-pixel player, x
            // = 180.
            windowParams.x = (int) ((screenWidth - playerWidth) / 2.0f);
            windowParams.y = DensityUtils.dpToPx(context, 100);

            windowManager.addView(rootView, windowParams);

            // Keeps the play/pause icon and the callbacks in step with the shared player.
            playerListener = new PlayerCallback() {
                @Override
                public void onStateChange(YouTubePlayer.PlayerState playerState) {
                    updatePlayButton();
                }

                @Override
                public void onVideoId(String id) {
                    super.onVideoId(id);
                    notifyVideoLoaded();
                }
            };

            playerView = YoutubePlayerManager.getInstance().getPlayerView(context);
            playerView.addListener(playerListener);

            TouchListener touchListener = new TouchListener();
            gestureDetector = new GestureDetector(context, touchListener);
            // Only the player container receives tap and drag gestures; the same object serves as
            // both the touch listener and the gesture callback.
            playerContainer.setOnTouchListener(touchListener);

            setupControlListeners();
        } else {
            playerView = YoutubePlayerManager.getInstance().getPlayerView(context);
            playerListener = new PlayerCallback() {
                @Override
                public void onStateChange(YouTubePlayer.PlayerState playerState) {
                    updatePlayButton();
                }

                @Override
                public void onVideoId(String id) {
                    super.onVideoId(id);
                    notifyVideoLoaded();
                }
            };
            playerView.addListener(playerListener);

            // A window left over the delete view at the last close is moved back to 100 dp from
            // the top, so it does not reopen inside the delete zone.
            if (isOverDeleteZone()) {
                windowParams.y = DensityUtils.dpToPx(context, 100);
            }

            // Adds the window only if close() detached it, since adding a view that is already
            // attached throws.
            if (rootView.getParent() == null) {
                windowManager.addView(rootView, windowParams);
            }
        }

        // On both paths the shared player view is moved into this container.
        YoutubePlayerManager.getInstance().attachPlayerTo(playerContainer);

        // Opens with the control layer hidden if it was left visible.
        scheduleHideControls(0);

        Analytics2.trackPageView(context, "小窗播放");
    }

    private void notifyVideoLoaded() {
        for (Callback callback : callbacks) {
            callback.onVideoLoaded();
        }
    }

    /**
     * Picks the overlay type by API level: TYPE_PHONE before KITKAT, TYPE_TOAST before N
     * (TYPE_PHONE when the device model name contains a particular substring), TYPE_SYSTEM_ALERT
     * before O, and TYPE_APPLICATION_OVERLAY from O on.
     */
    private int getWindowType() {
        int windowType;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                windowType = WindowManager.LayoutParams.TYPE_TOAST;
                try {
                    final String model = Build.MODEL;
                    if (!TextUtils.isEmpty(model) && model.toLowerCase().contains("vivo")) {
                        windowType = WindowManager.LayoutParams.TYPE_PHONE;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    windowType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                } else {
                    windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                }
            }
        } else {
            windowType = WindowManager.LayoutParams.TYPE_PHONE;
        }
        return windowType;
    }

    /**
     * Reads isPlaying from the player view and mirrors it on the button and the callbacks; a null
     * player view, as after close(), is skipped.
     */
    private void updatePlayButton() {
        if (playerView == null) {
            return;
        }
        if (playerView.isPlaying()) {
            playPauseButton.setImageResource(R.drawable.player_control_pause);
        } else {
            playPauseButton.setImageResource(R.drawable.player_control_play);
        }

        notifyPlayStateChanged(playerView.isPlaying());
    }

    private void notifyPlayStateChanged(boolean playing) {
        for (Callback callback : callbacks) {
            callback.onPlayStateChanged(playing);
        }
    }

    /**
     * Adds the delete view once as its own full-width overlay window; it starts hidden and is
     * shown only while dragging.
     */
    private void addDeleteView() {
        ImageView delete_view = getDeleteView();

        if (delete_view.getParent() != null) {
            return;
        }

        WindowManager.LayoutParams windowLayoutParams = new WindowManager.LayoutParams(-1,
                -2,
                getWindowType(),
                8, -3);
        windowLayoutParams.gravity = 83;

        windowManager.addView(delete_view, windowLayoutParams);
    }

    /**
     * Transport and open-app buttons first pass checkNetwork; transport and resize presses restart
     * the five-second hide, while close and resize skip the network check.
     */
    private void setupControlListeners() {
        ImageView appButton = rootView.findViewById(R.id.player_control_app);
        ImageView lockButton = rootView.findViewById(R.id.player_control_lock);
        ImageView roomButton = rootView.findViewById(R.id.player_control_room);
        ImageView closeButton = rootView.findViewById(R.id.player_control_close);
        ImageView prev = rootView.findViewById(R.id.player_control_prev);
        playPauseButton = rootView.findViewById(R.id.player_control_play_pause);
        ImageView next = rootView.findViewById(R.id.player_control_next);

        prev.setOnClickListener(v -> {
            if (!checkNetwork()) {
                return;
            }
            YoutubePlayerManager.getInstance().playPrevious();
            scheduleHideControls(5000);
        });

        playPauseButton.setOnClickListener(v -> {
            if (!checkNetwork()) {
                return;
            }
            YoutubePlayerManager.getInstance().togglePlayback();
            scheduleHideControls(5000);
        });

        next.setOnClickListener(v -> {
            if (!checkNetwork()) {
                return;
            }
            YoutubePlayerManager.getInstance().playNext();
            scheduleHideControls(5000);
        });

        closeButton.setOnClickListener(v -> {
            // Closing from the button also releases the shared player.
            close(true);
        });

        roomButton.setOnClickListener(v -> {
            cycleSize();
            scheduleHideControls(5000);
        });

        appButton.setOnClickListener(v -> {
            if (!checkNetwork()) {
                return;
            }
            openPlayer();
        });

        lockButton.setOnClickListener(v -> {
            if (!checkNetwork()) {
                return;
            }

            openPowerSavingPlayer();
        });
    }

    /**
     * Starts MainActivity from the application context, which requires FLAG_ACTIVITY_NEW_TASK; the
     * action string selects what MainActivity shows.
     */
    private void openPowerSavingPlayer() {
        Context context = AppContext.getInstance().getAppContext();

        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("obrelia.s10.mp3player.youtube_power_saving_player");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    /**
     * Same as openPowerSavingPlayer with another action; double tap uses it too.
     */
    private void openPlayer() {
        Context context = AppContext.getInstance().getAppContext();

        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("obrelia.s10.mp3player.youtube_player");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    /**
     * Allows the action only when a network is connected and either Wi-Fi is up or the wifi-only
     * preference is off; otherwise it opens MainActivity with a network-denied action and returns
     * false, so the caller skips its action.
     */
    private boolean checkNetwork() {
        Context context = AppContext.getInstance().getAppContext();
        if (NetworkUtils.isNetworkConnected(context) &&
                (NetworkUtils.isWifiConnected(context) || !AppPreferences.getInstance(context).isWifiOnly())) {
            return true;
        }

        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("obrelia.s10.mp3player.network_denied");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
        return false;
    }

    /**
     * Steps to the next width and wraps: with four sizes, index 3 becomes 0. Container, control
     * layer and window are updated in that order so the window width follows the new player width.
     */
    private void cycleSize() {
        sizeIndex = (sizeIndex + 1) % sizes.size();
        applySize(playerContainer);
        updateControlLayerSize();
        updateWindowWidth();
    }

    /**
     * Builds the delete view lazily; close() sets the field to null, so a new view is made after
     * each close.
     */
    private ImageView getDeleteView() {
        Context context = AppContext.getInstance().getAppContext();
        if (deleteView == null) {
            deleteView = new ImageView(context);
            deleteView.setImageResource(obrelia.s10.mp3player.youtube.R.drawable.icon_float_delete);
            deleteView.setScaleType(ImageView.ScaleType.CENTER);
            int padding = DensityUtils.dpToPx(context, 10);
            deleteView.setPadding(padding, padding, padding, padding);
            deleteView.setBackgroundColor(Color.parseColor("#7F000000"));
            deleteView.setVisibility(View.GONE);
        }
        return deleteView;
    }

    private void applySize(FrameLayout container) {
        int targetWidth = sizes.get(sizeIndex);
        // Keeps a 16:9 frame using integer division, e.g. 720 wide gives 405 high.
        int targetHeight = 9 * targetWidth / 16;

        FrameLayout.LayoutParams containerParams = (FrameLayout.LayoutParams) container.getLayoutParams();
        containerParams.width = targetWidth;
        containerParams.height = targetHeight;
        containerParams.topMargin = margin;
        container.setLayoutParams(containerParams);

        playerWidth = targetWidth;
        playerHeight = targetHeight;
    }

    private void updateControlLayerSize() {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) controlLayer.getLayoutParams();
        layoutParams.width = playerWidth;
        // Covers the player plus a margin band above and below it.
        layoutParams.height = playerHeight + margin * 2;
        controlLayer.setLayoutParams(layoutParams);
    }

    private void updateWindowWidth() {
        windowParams.width = playerWidth;

        // Re-centres horizontally after the width change; y is left unchanged.
        windowParams.x = (int) ((screenWidth - playerWidth) / 2.0f);

        windowManager.updateViewLayout(rootView, windowParams);
    }

    /**
     * Builds the size list from the screen width: a quarter, half and two-thirds of it are each
     * used if larger than the minimum, otherwise the minimum is added once, if it fits on screen.
     * E.g. a 1080-pixel screen where dpToPx gives 120 for 40 dp and 510 for 170 dp yields 510,
     * 540, 720 and then 1080 - 60 = 1020.
     */
    private void computeSizes() {
        DisplayMetrics outMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(outMetrics);
        screenWidth = (float) outMetrics.widthPixels;
        screenHeight = (float) outMetrics.heightPixels;

        final int defaultWidth = (int) (screenWidth - margin / 2);
        final int minWidth = DensityUtils.dpToPx(AppContext.getInstance().getAppContext(), 170);
        // never smaller than 356 pixels
        final int realMinWidth = 356 < minWidth ? minWidth : 356;
        int quarter = (int) (screenWidth / 4.0f);
        if (quarter > realMinWidth) {
            sizes.add(quarter);
        } else if (realMinWidth < screenWidth) {
            if (!sizes.contains(realMinWidth)) {
                sizes.add(realMinWidth);
            }
        }

        int half = (int) (screenWidth / 2.0f);
        if (half > realMinWidth) {
            sizes.add(half);
        } else if (realMinWidth < screenWidth) {
            if (!sizes.contains(realMinWidth)) {
                sizes.add(realMinWidth);
            }
        }

        int twothird = (int) (screenWidth * 2.0f / 3.0f);
        if (twothird > realMinWidth) {
            sizes.add(twothird);
        } else if (realMinWidth < screenWidth) {
            if (!sizes.contains(realMinWidth)) {
                sizes.add(realMinWidth);
            }
        }

        sizes.add(defaultWidth);
    }

    /**
     * Tears down in order: cancel the pending hide, unregister the listener, detach the player
     * view, remove both windows. The player is paused only when the app is in the background and
     * is released only when armAdds is true and a player view was held. onDismiss fires on every
     * call, even if nothing was shown.
     */
    public void close(boolean armAdds) {
        if (hideControlsTask != null) {
            handler.removeCallbacks(hideControlsTask);
            hideControlsTask = null;
        }
        if (playerView != null) {
            playerView.removeListener(playerListener);
            playerListener = null;
        }
        if (rootView != null) {
            if (playerContainer != null) {
                if (playerView != null) {
                    playerContainer.removeView(playerView);
                    if (ForegroundTracker.getInstance().isBackground()) {
                        playerView.pause();
                    }
                }
            }
            if (rootView.getParent() != null) {
                windowManager.removeView(rootView);
            }
        }
        if (playerView != null && armAdds) {
            YoutubePlayerManager.getInstance().release();
        }
        playerView = null;
        if (deleteView != null) {
            if (deleteView.getParent() != null) {
                windowManager.removeView(deleteView);
            }
            deleteView = null;
        }

        notifyDismissed();
    }

    private void notifyDismissed() {
        for (Callback callback : callbacks) {
            callback.onDismiss();
        }
    }

    /**
     * Tints the delete view red while a drop would close the player and back to neutral otherwise;
     * runs on every drag step.
     */
    private void updateDeleteViewColor() {
        ImageView del = getDeleteView();
        if (isOverDeleteZone()) {
            Log.d("FloatPlayer", "Should trash");
            del.setBackgroundColor(Color.parseColor("#7FFF0000"));
        } else {
            del.setBackgroundColor(Color.parseColor("#7F000000"));
        }
    }

    private void showDeleteIcon() {
        View del = getDeleteView();
        if (del.isShown()) {
            return;
        }
        del.setVisibility(View.VISIBLE);
    }

    private void hideDeleteIcon() {
        View del = getDeleteView();
        if (!del.isShown()) {
            return;
        }
        del.setVisibility(View.GONE);
    }

    /**
     * Compares the player's bottom edge (window y plus top margin plus player height) with the
     * delete view's top on screen. E.g. y 1500, margin 120 and height 405 give 2025, which is past
     * a delete view starting at 2000.
     */
    private boolean isOverDeleteZone() {
        View del = getDeleteView();
        int[] local = new int[2];
        del.getLocationOnScreen(local);
        Rect delRect = new Rect();
        del.getGlobalVisibleRect(delRect);
        Log.d("FloatPlayer", "location:" + local[0] + ":" + local[1] + " " + delRect.toString());

        int totalLength = playerHeight + margin;
        Log.d("FloatPlayer", "windowLayoutParams:" + windowParams.y + "+" + totalLength);
        return windowParams.y + totalLength > local[1];
    }

    /**
     * A drop over the delete view closes and releases the player; otherwise the delete view is
     * hidden and the controls hide after 1.5 seconds.
     */
    private void handleDragEnd() {
        if (isOverDeleteZone()) {
            close(true);
            return;
        }

        hideDeleteIcon();
        scheduleHideControls(1500);
    }

    /**
     * Hides visible controls after duration milliseconds, replacing any pending hide; duration 0
     * hides them at once on the calling thread.
     */
    private void scheduleHideControls(int duration) {
        if (!controlsVisible) {
            return;
        }

        if (hideControlsTask == null) {
            this.hideControlsTask = () -> {
                controlLayer.setVisibility(View.GONE);
                controlsVisible = false;
                hideControlsTask = null;
            };
        } else {
            handler.removeCallbacks(hideControlsTask);
        }

        if (duration == 0) {
            hideControlsTask.run();
        } else {
            handler.postDelayed(hideControlsTask, duration);
        }
    }

    /**
     * Cancels any pending hide so freshly shown controls are not hidden by an older timer.
     */
    private void showControls() {
        if (controlsVisible) {
            return;
        }

        if (hideControlsTask != null) {
            handler.removeCallbacks(hideControlsTask);
        }

        controlLayer.setVisibility(View.VISIBLE);
        controlsVisible = true;
    }

    /**
     * Holder idiom: the instance is created on the first getInstance call, and class
     * initialisation guarantees it is built once.
     */
    private static final class SingletonHolder {
        private static final FloatPlayerManager INSTANCE = new FloatPlayerManager();
    }

    public interface Callback {
        void onShow();

        void onPlayStateChanged(boolean playing);

        void onVideoLoaded();

        void onDismiss();
    }


    /**
     * Handles touches on the player container: a single tap toggles the controls, a double tap
     * opens the full player, and scrolling drags the window.
     */
    private class TouchListener extends GestureDetector.SimpleOnGestureListener
            implements View.OnTouchListener {
        /**
         * Window position at touch-down, the base that drag offsets are added to.
         */
        private int startX, startY;
        /**
         * Set by onScroll so that the following up event ends a drag rather than a tap.
         */
        private boolean hasMoved;

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Log.d("FloatPlayer", "On single tap");

            // A tap with hidden controls shows them for five seconds; a tap while they are shown
            // hides them at once.
            if (!controlsVisible) {
                Log.d("FloatPlayer", "event position:" + e.getX() + ":" + e.getY());
                showControls();
                scheduleHideControls(5000);
            } else {
                scheduleHideControls(0);
            }

            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Records the window position and size that onScroll offsets from and clamps against.
            startX = windowParams.x;
            startY = windowParams.y;
            viewWidth = windowParams.width;
            viewHeight = windowParams.height;

            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.d("FloatPlayer", "On double tap");

            openPlayer();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            hasMoved = true;
            showDeleteIcon();
            // The offset is measured from the down event in raw screen coordinates, not summed per
            // step, so it does not drift. E.g. start x 100 and dx 50 give 150, but a 1080-pixel
            // screen with a 1020-pixel window clamps it to 60.
            int dx = (int) (e2.getRawX() - e1.getRawX());
            float destX = startX + dx;
            int dy = (int) (e2.getRawY() - e1.getRawY());
            float destY = startY + dy;

            if (destX > screenWidth - viewWidth) {
                destX = screenWidth - viewWidth;
            } else if (destX < 0) {
                destX = 0;
            }

            if (destY > screenHeight - viewHeight) {
                destY = screenHeight - viewHeight;
            } else if (destY < 0) {
                destY = 0;
            }

            windowParams.x = (int) destX;

            windowParams.y = (int) destY;

            windowManager.updateViewLayout(rootView, windowParams);
            updateDeleteViewColor();
            return true;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (windowManager == null) {
                return false;
            }
            // Events the detector handles stop here; only an up event it leaves unhandled reaches
            // handleTouchUp.
            if (gestureDetector.onTouchEvent(event)) {
                return true;
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                handleTouchUp(event);
            }
            return false;
        }

        private void handleTouchUp(MotionEvent e) {
            if (hasMoved) {
                hasMoved = false;
                handleDragEnd();
                return;
            }

            // A plain tap-up restarts the five-second hide, which applies only while the controls
            // are visible.
            scheduleHideControls(5000);
        }
    }
}
