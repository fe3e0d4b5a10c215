/*
 * Gson model for an artist biography. Each field receives the JSON string stored under the key its
 * constant holds.
 */
package obrelia.s10.mp3player.http.lastfmapi.models;

import com.google.gson.annotations.SerializedName;

public class ArtistBio {
    /**
     * These constants are the JSON keys that the annotations below bind to fields.
     */
    private static final String PUBLISHED = "published";
    private static final String YEARFORMED = "yearformed";
    private static final String SUMMARY = "summary";
    private static final String CONTENT = "content";

    @SerializedName(PUBLISHED)
    public String mPublished;

    @SerializedName(YEARFORMED)
    public String mYearFormed;

    @SerializedName(SUMMARY)
    public String mSummary;

    @SerializedName(CONTENT)
    public String mContent;

}
