// Stand-in for the YouTube player library's listener adapter (see YouTubePlayer): every callback
// does nothing unless overridden.
package musicplayer.youtube.player.listeners;

import musicplayer.youtube.player.YouTubePlayer;

public abstract class PlayerCallback implements PlayerListener {

    @Override
    public void onReady() {
    }

    @Override
    public void onStateChange(YouTubePlayer.PlayerState state) {
    }

    @Override
    public void onPlaybackRateChange(float playbackRate) {
    }

    @Override
    public void onError(YouTubePlayer.PlayerError error) {
    }

    @Override
    public void onVideoDuration(float duration) {
    }

    @Override
    public void onCurrentSecond(float second) {
    }

    @Override
    public void onVideoId(String videoId) {
    }

    @Override
    public void onVideoChanged(String videoId) {
    }

    @Override
    public void onVideoStarted(String videoId) {
    }
}
