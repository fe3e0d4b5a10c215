/*
 * Retrofit call that sends a GET to /rank with an openid query value and parses the reply as
 * playlists.
 */
package obrelia.s10.mp3player.youtube.api;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

import java.util.List;

import obrelia.s10.mp3player.youtube.model.Playlist;

public interface PlaylistApi {
    @GET(value = "/rank")
    Call<List<Playlist>> fetchRank(@Query(value = "openid") String openId);
}
