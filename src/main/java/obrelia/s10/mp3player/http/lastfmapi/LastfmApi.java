/*
 * Wraps a Retrofit service for Last.fm artist lookups behind a lazily created singleton. The first
 * getInstance call builds Retrofit from the base url resource with a Gson converter and reads the
 * API key. Each getArtistInfo call adds the key, enqueues the request and turns the outcome into
 * exactly one listener call.
 */
package obrelia.s10.mp3player.http.lastfmapi;

import android.content.Context;

import obrelia.mp3player.R;
import obrelia.s10.mp3player.http.lastfmapi.callbacks.LastfmArtistListener;
import obrelia.s10.mp3player.http.lastfmapi.models.ArtistInfo;
import obrelia.s10.mp3player.http.lastfmapi.models.ArtistQuery;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Client of the Last.fm web service (artist.getinfo). The server address and the API key are the
 * string resources lastfm_api_base_url and lastfm_api_key. Answers arrive on the main thread.
 */
public class LastfmApi {

    interface LastfmService {
        /**
         * The relative path starting with "?" keeps the base url's path and adds these query
         * parameters; artist and api_key are appended per call.
         */
        @GET("?method=artist.getinfo&format=json")
        Call<ArtistInfo> getArtistInfo(@Query("artist") String artist, @Query("api_key") String apiKey);
    }

    private static LastfmApi instance;

    private final LastfmService service;
    private final String apiKey;

    private LastfmApi(Context context) {
        // Retrofit needs the base url resource to end in "/", or build throws.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(context.getString(R.string.lastfm_api_base_url))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        service = retrofit.create(LastfmService.class);
        apiKey = context.getString(R.string.lastfm_api_key);
    }

    /**
     * synchronized so two first callers build only one instance; the application context keeps the
     * singleton from holding an activity.
     */
    public static synchronized LastfmApi getInstance(Context context) {
        if (instance == null) {
            instance = new LastfmApi(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Looks the artist up. A successful answer goes to onArtistLoaded (null when Last.fm knows no
     * such artist); a failed request goes to onComplete.
     */
    public void getArtistInfo(ArtistQuery query, final LastfmArtistListener listener) {
        service.getArtistInfo(query.mArtist, apiKey).enqueue(new Callback<ArtistInfo>() {
            @Override
            public void onResponse(Call<ArtistInfo> call, Response<ArtistInfo> response) {
                // Retrofit also calls onResponse for HTTP error statuses, with a null body; those
                // also reach the listener as a null artist.
                ArtistInfo info = response.body();
                listener.onArtistLoaded(info != null ? info.mArtist : null);
            }

            @Override
            public void onFailure(Call<ArtistInfo> call, Throwable t) {
                // Network and parsing errors end here; the listener gets onComplete and no artist.
                listener.onComplete();
            }
        });
    }
}
