package obrelia.s10.mp3player.glide;

/**
 * A Glide model for album art: songs and albums both load their cover through it.
 */
public interface AlbumArtModel {

    /**
     * The id of the album whose cover is shown, -1 when unknown.
     */
    long getArtAlbumId();

    /**
     * An image file chosen by the user or a cover url, or null. It wins over the album's art.
     */
    String getArtPath();

    /**
     * An audio file whose embedded picture may serve as the cover, or null.
     */
    String getArtAudioPath();
}
