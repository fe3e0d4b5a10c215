/*
 * Every callback has an empty default body, so an implementer overrides only the events it cares
 * about.
 */
package obrelia.s10.mp3player.listener;

/**
 * Receives the player's state changes from the hosting activity. onPause2 follows a meta or play
 * state change, onStop2 a refresh, onComplete a playlist change and onPlay the service connection.
 */
public interface PlaybackListener {

    default void onPlay() {
    }

    default void onPause2() {
    }

    default void onStop2() {
    }

    default void onComplete() {
    }

    default void onQueueChanged() {
    }

    default void onPlaybackPaused() {
    }
}
