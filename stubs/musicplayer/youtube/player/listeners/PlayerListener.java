// Stand-in for the YouTube player library's listener (see YouTubePlayer): what the player reports.
package musicplayer.youtube.player.listeners;

import musicplayer.youtube.player.YouTubePlayer;

public interface PlayerListener {

    void onReady();

    void onStateChange(YouTubePlayer.PlayerState state);

    void onPlaybackRateChange(float playbackRate);

    void onError(YouTubePlayer.PlayerError error);

    /** Duration of the loaded video, in seconds. */
    void onVideoDuration(float duration);

    /** Position of the loaded video, in seconds. */
    void onCurrentSecond(float second);

    /** Id of the video just loaded or cued. */
    void onVideoId(String videoId);

    /** The loaded video changed to the one with this id. */
    void onVideoChanged(String videoId);

    /** The loaded video started playing for the first time. */
    void onVideoStarted(String videoId);
}
