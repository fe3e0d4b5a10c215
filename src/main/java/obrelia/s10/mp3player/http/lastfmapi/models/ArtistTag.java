/*
 * Gson model holding one tag's "name" value.
 */
package obrelia.s10.mp3player.http.lastfmapi.models;

import com.google.gson.annotations.SerializedName;

public class ArtistTag {
    private static final String NAME = "name";

    @SerializedName(NAME)
    public String mName;
}
