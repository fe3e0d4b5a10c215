package obrelia.s10.mp3player.glide.artist.model;

import obrelia.s10.mp3player.http.lastfmapi.models.ArtistInfo;

import retrofit2.Call;

/**
 * Something whose artwork is looked up by artist: its name and the request for its artist info.
 */
public interface ArtistArtSource {

    String getTitle();

    Call<? extends ArtistInfo> getArtistInfo();
}
