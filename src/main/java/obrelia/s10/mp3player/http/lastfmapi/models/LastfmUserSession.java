/*
 * Gson fills the two public fields from the "name" and "key" members; a member missing from the
 * answer leaves its field null.
 */
package obrelia.s10.mp3player.http.lastfmapi.models;

import com.google.gson.annotations.SerializedName;

/**
 * The "session" object of a Last.fm login answer: the user name and the session key.
 */
public class LastfmUserSession {
    private static final String USERNAME = "name";
    private static final String TOKEN = "key";

    @SerializedName(USERNAME)
    public String mUsername;

    @SerializedName(TOKEN)
    public String mToken;
}
