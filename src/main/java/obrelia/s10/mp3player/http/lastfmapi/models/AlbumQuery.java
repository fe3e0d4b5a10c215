package obrelia.s10.mp3player.http.lastfmapi.models;

import com.google.gson.annotations.SerializedName;

/**
 * Request model: the album and artist names are serialized under the keys "album" and "artist",
 * unchanged.
 */
public class AlbumQuery {
    /**
     * Request:
     * @param album - The name of the album
     * @param artist - The artist name
     */

    public AlbumQuery(String album, String artist){
        mALbum = album;
        mArtist = artist;
    }

    private static final String ALBUM_NAME = "album";

    @SerializedName(ALBUM_NAME)
    public String mALbum;

    private static final String ARTIST_NAME = "artist";

    @SerializedName(ARTIST_NAME)
    public String mArtist;

}
