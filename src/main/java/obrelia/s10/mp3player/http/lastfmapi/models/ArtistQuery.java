/*
 * Request model carrying one artist name, which Gson serializes under the "artist" key.
 */
package obrelia.s10.mp3player.http.lastfmapi.models;

import com.google.gson.annotations.SerializedName;

public class ArtistQuery {
    /**
     * Request:
     * @param artist - The name of artist
     */

    public ArtistQuery(String artist){
        // The name is stored exactly as given, null included.
        mArtist = artist;
    }

    private static final String ARTIST_NAME = "artist";

    @SerializedName(ARTIST_NAME)
    public String mArtist;
}
