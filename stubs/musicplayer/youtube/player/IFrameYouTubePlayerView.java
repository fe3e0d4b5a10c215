// Stand-in for the YouTube player library's view (the real one plays remote video in a WebView,
// which can't be reached here). It keeps the loaded video, its state and position, advances the
// position once a second while playing, and calls the listeners as the real player would. The
// stand-in has no video data, so every video lasts DEFAULT_DURATION seconds.
package musicplayer.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import musicplayer.youtube.player.listeners.PlayerListener;

public class IFrameYouTubePlayerView extends FrameLayout implements YouTubePlayer {

    public static final float DEFAULT_DURATION = 240f;

    /** Told of the position while the video plays. */
    public interface CurrentSecondListener {
        void onCurrentSecond(float current);
    }

    private final List<PlayerListener> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ImageView coverImage;
    private CurrentSecondListener currentSecondListener;

    private boolean ready;
    private boolean loading;
    private String videoId;
    private PlayerState state = PlayerState.UNSTARTED;
    private float position;
    private float duration;
    private boolean started;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (state != PlayerState.PLAYING) {
                return;
            }
            position = Math.min(duration, position + 1f);
            notifySecond();
            if (position >= duration) {
                setState(PlayerState.ENDED);
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    };

    public IFrameYouTubePlayerView(Context context) {
        this(context, null);
    }

    public IFrameYouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        coverImage = new ImageView(context);
        coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        coverImage.setVisibility(View.GONE);
        // The cover image is the only thing this view ever shows. The real view renders the video
        // frames.
        addView(coverImage, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Adds the listener and reports ready once the (stand-in) player page has loaded. */
    public void initialize(PlayerListener listener) {
        addListener(listener);
        // onReady comes on the next pass of the main looper without loading anything. The real
        // player reports it only after its web page has loaded.
        handler.post(() -> {
            ready = true;
            for (PlayerListener l : copy()) {
                l.onReady();
            }
        });
    }

    public void addListener(PlayerListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(PlayerListener listener) {
        listeners.remove(listener);
    }

    public void setListener(CurrentSecondListener listener) {
        this.currentSecondListener = listener;
    }

    @Override
    public void loadVideo(String videoId, float startSeconds) {
        if (!ready) {
            return;
        }
        // Any id is accepted and plays. The real YouTube player reports an error such as
        // VIDEO_NOT_FOUND for an id it cannot play, but no PlayerError is ever reported here.
        openVideo(videoId, startSeconds);
        setState(PlayerState.BUFFERING);
        handler.post(() -> {
            if (videoId.equals(this.videoId) && state == PlayerState.BUFFERING) {
                startPlaying();
            }
        });
    }

    @Override
    public void cueVideo(String videoId, float startSeconds) {
        if (!ready) {
            return;
        }
        openVideo(videoId, startSeconds);
        setState(PlayerState.VIDEO_CUED);
    }

    private void openVideo(String videoId, float startSeconds) {
        handler.removeCallbacks(tick);
        boolean changed = !videoId.equals(this.videoId);
        this.videoId = videoId;
        this.duration = DEFAULT_DURATION;
        this.position = Math.max(0f, Math.min(startSeconds, duration));
        this.started = false;
        for (PlayerListener l : copy()) {
            l.onVideoId(videoId);
            if (changed) {
                l.onVideoChanged(videoId);
            }
            l.onVideoDuration(duration);
        }
        notifySecond();
    }

    @Override
    public void play() {
        if (videoId == null || state == PlayerState.PLAYING) {
            return;
        }
        if (state == PlayerState.ENDED) {
            position = 0f;
        }
        startPlaying();
    }

    private void startPlaying() {
        setState(PlayerState.PLAYING);
        if (!started) {
            started = true;
            for (PlayerListener l : copy()) {
                l.onVideoStarted(videoId);
            }
        }
        handler.removeCallbacks(tick);
        if (state == PlayerState.PLAYING) {
            handler.postDelayed(tick, 1000);
        }
    }

    @Override
    public void pause() {
        if (state != PlayerState.PLAYING && state != PlayerState.BUFFERING) {
            return;
        }
        handler.removeCallbacks(tick);
        setState(PlayerState.PAUSED);
    }

    @Override
    public void seekTo(float seconds) {
        if (videoId == null) {
            return;
        }
        position = Math.max(0f, Math.min(seconds, duration));
        notifySecond();
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
        currentSecondListener = null;
        videoId = null;
        ready = false;
        state = PlayerState.UNKNOWN;
        position = 0f;
        duration = 0f;
    }

    /** True while a video is open: playing, paused or buffering. */
    public boolean isActive() {
        return videoId != null && (state == PlayerState.PLAYING || state == PlayerState.PAUSED
                || state == PlayerState.BUFFERING);
    }

    /** Stops and unloads the open video; the player stays ready for the next one. */
    public void close() {
        handler.removeCallbacks(tick);
        videoId = null;
        position = 0f;
        setState(PlayerState.UNSTARTED);
    }

    public boolean isPlaying() {
        return state == PlayerState.PLAYING;
    }

    public boolean isLoading() {
        return loading || state == PlayerState.BUFFERING;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public String getVideoId() {
        return videoId;
    }

    /** Position in seconds. */
    public float getCurrentPosition() {
        return position;
    }

    /** Duration in seconds, 0 before a video is loaded. */
    public float getDuration() {
        return duration;
    }

    public ImageView getCoverImage() {
        return coverImage;
    }

    public void setCoverVisibility(int visibility) {
        coverImage.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            coverImage.bringToFront();
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        for (PlayerListener l : copy()) {
            l.onStateChange(newState);
        }
    }

    private void notifySecond() {
        for (PlayerListener l : copy()) {
            l.onCurrentSecond(position);
        }
        if (currentSecondListener != null) {
            currentSecondListener.onCurrentSecond(position);
        }
    }

    private List<PlayerListener> copy() {
        return new ArrayList<>(listeners);
    }
}
