/*
 * Names the ad slots; AlbumCardAdManager publishes ALBUM_BANNER once its ad view is prepared.
 */
package obrelia.s10.mp3player.ads;

public enum AdPlacement {
    HOME_BANNER,
    ALBUM_BANNER,
    YOUTUBE_BANNER
}
