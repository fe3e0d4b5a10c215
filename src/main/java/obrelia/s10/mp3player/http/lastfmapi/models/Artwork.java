/*
 * Gson model for one image entry: its URL is read from the "#text" key and its size label from
 * "size".
 */
package obrelia.s10.mp3player.http.lastfmapi.models;

import com.google.gson.annotations.SerializedName;

public class Artwork {

    private static final String URL = "#text";

    @SerializedName(URL)
    public String mUrl;

    private static final String SIZE = "size";

    @SerializedName(SIZE)
    public String mSize;

}
