/*
 * Takes over the activity for full-screen playback of the one shared player view. onCreateView
 * switches the activity to sensor landscape with immersive, keep-screen-on window flags, borrows
 * the view from YoutubePlayerManager, attaches it to playerContainer and registers a
 * PlayerCallback that refreshes the play/pause icon on every state change. Taps on the root toggle
 * the overlay buttons, and a main-looper Handler hides them CONTROLS_TIMEOUT after the last show
 * or play/pause tap. onDestroyView undoes these steps: it cancels the pending hide, unregisters
 * the listener, detaches the view and clears the window flags, so the shared view can be attached
 * elsewhere.
 */
package obrelia.s10.mp3player.youtube.fragment;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import obrelia.mp3player.R;
import obrelia.mp3player.utils.Analytics2;
import obrelia.mp3player.youtube.playback.YoutubePlayerManager;

import musicplayer.youtube.player.IFrameYouTubePlayerView;
import musicplayer.youtube.player.YouTubePlayer;
import musicplayer.youtube.player.listeners.PlayerCallback;
import musicplayer.youtube.player.listeners.PlayerListener;

/**
 * Shows the shared player view alone, in landscape and without system bars. A tap shows the
 * play/pause and close buttons for a few seconds. Leaving (back or close) returns to the portrait
 * player, whose view sets the portrait orientation and window flags again.
 */
public class FullScreenPlayerFragment extends Fragment {

    /**
     * Delay in milliseconds before the overlay buttons hide, so 3000 keeps them up for three
     * seconds after the last tap.
     */
    private static final long CONTROLS_TIMEOUT = 3000;

    private FrameLayout playerContainer;
    private ImageView playPause;
    private ImageView exit;
    private IFrameYouTubePlayerView playerView;
    private PlayerListener playerListener;
    /**
     * Bound to the main looper so the hide runs on the UI thread. hideControls is one fixed
     * Runnable, so removeCallbacks cancels exactly the pending hide.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable hideControls = () -> setControlsVisible(false);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_full_screen_player, container, false);
        playerContainer = view.findViewById(R.id.full_screen_player_container);
        playPause = view.findViewById(R.id.full_screen_play_pause);
        exit = view.findViewById(R.id.full_screen_exit);

        Activity activity = getActivity();
        // Sensor landscape stays in landscape but lets the device turn between the two landscape
        // directions.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // IMMERSIVE_STICKY lets a swipe show the bars briefly and then hides them again on its
        // own. The LAYOUT flags lay content out as if the bars were absent, so the video does not
        // shift when they appear.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        playerView = YoutubePlayerManager.getInstance().getPlayerView(activity);
        // The listener is kept in a field so onDestroyView can remove this same instance from the
        // shared view.
        playerListener = new PlayerCallback() {
            @Override
            public void onStateChange(YouTubePlayer.PlayerState state) {
                updatePlayPause();
            }
        };
        playerView.addListener(playerListener);
        YoutubePlayerManager.getInstance().attachPlayerTo(playerContainer);

        // Toggles on the current state: if play/pause is visible both buttons hide, otherwise both
        // show and a hide is scheduled.
        view.setOnClickListener(v -> setControlsVisible(playPause.getVisibility() != View.VISIBLE));
        playPause.setOnClickListener(v -> {
            YoutubePlayerManager.getInstance().togglePlayback();
            // Restarting the timer after a toggle keeps the buttons up for another full timeout.
            scheduleHide();
        });
        exit.setOnClickListener(v -> {
            // isAdded guards a click delivered after the fragment has left its activity, when
            // getActivity would return null.
            if (isAdded()) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        // Sets the icon once now, because the listener fires only on later state changes.
        updatePlayPause();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics2.trackPageView(getActivity(), "Online全屏播放界面");
    }

    @Override
    public void onResume() {
        super.onResume();
        // The shared view may have been moved to another container meanwhile.
        if (playerContainer.getChildCount() < 1) {
            YoutubePlayerManager.getInstance().attachPlayerTo(playerContainer);
        }
    }

    private void setControlsVisible(boolean visible) {
        // Any pending hide is dropped first, so a hide queued earlier cannot fire right after the
        // buttons are shown again.
        handler.removeCallbacks(hideControls);
        playPause.setVisibility(visible ? View.VISIBLE : View.GONE);
        exit.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            scheduleHide();
        }
    }

    private void scheduleHide() {
        handler.removeCallbacks(hideControls);
        handler.postDelayed(hideControls, CONTROLS_TIMEOUT);
    }

    private void updatePlayPause() {
        // playPause is null before onCreateView sets it and after onDestroyView clears it; in
        // those windows this call does nothing.
        if (playPause == null) {
            return;
        }
        playPause.setImageResource(YoutubePlayerManager.getInstance().isPlaying()
                ? R.drawable.player_control_pause : R.drawable.player_control_play);
    }

    @Override
    public void onDestroyView() {
        // The pending hide and the listener are dropped before the view fields are nulled, so
        // neither can reach a cleared field.
        handler.removeCallbacks(hideControls);
        playerView.removeListener(playerListener);
        playerContainer.removeView(playerView);
        Window window = getActivity().getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // SYSTEM_UI_FLAG_VISIBLE brings the status and navigation bars back. Orientation is left
        // for the next screen to set.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        playerContainer = null;
        playPause = null;
        exit = null;
        super.onDestroyView();
    }
}
