package obrelia.s10.mp3player.youtube.api;

import e.Call;
import e.b.GET;
import e.b.Query;

import java.util.List;

import obrelia.s10.mp3player.youtube.model.Playlist;

/**
 * Fetches ranked playlists. openId is sent as the openid query parameter.
 */
public interface PlaylistApi {
    @GET(value = "/rank")
    Call<List<Playlist>> fetchRank(@Query(value = "openid") String openId);
}
