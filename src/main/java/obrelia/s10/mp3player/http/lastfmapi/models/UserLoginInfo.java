/*
 * Gson model for a login reply; the "session" object maps into mSession as a LastfmUserSession.
 */
package obrelia.s10.mp3player.http.lastfmapi.models;

import com.google.gson.annotations.SerializedName;

public class UserLoginInfo {
    private static final String SESSION = "session";

    @SerializedName(SESSION)
    public LastfmUserSession mSession;
}
