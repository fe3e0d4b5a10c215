/*
 * Lazy singleton that owns two shared resources: the SqlBrite-wrapped database used by every store
 * in this package, and the Retrofit client for the chart server. Each is built on first use under
 * the instance lock. Playlist requests join ids into one comma list for fetchRank. The static
 * lookups map the same ids to artwork and analytics labels. Table creation goes through
 * DataRepositories, whose stores then call getDatabase() for their reads and writes.
 */
package obrelia.s10.mp3player.youtube.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.squareup.sqlbrite2.BriteDatabase;
import com.squareup.sqlbrite2.SqlBrite;

import io.reactivex.schedulers.Schedulers;

import obrelia.mp3player.R;
import obrelia.mp3player.utils.AppContext;
import obrelia.s10.mp3player.youtube.api.PlaylistApi;
import obrelia.s10.mp3player.youtube.model.Playlist;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Access to the chart server (PlaylistApi, through Retrofit) and to the online part's own SqlBrite
 * database. Playlist ids: 1 to 5 are the charts (Billboard, UK, Spotify, iTunes, YouTube), 6 and
 * 7 the top and new track lists, 8 to 19 the genres.
 */
public class YoutubeApi {

    /** Settings key of the chart server address; the system property of the same role wins. */
    public static final String KEY_CHART_SERVER_URL = "ChartServerUrl";
    public static final String PROPERTY_CHART_SERVER_URL = "chart.server.url";
    /** The chart server stand-in runs on this machine. */
    public static final String DEFAULT_CHART_SERVER_URL = "http://127.0.0.1:8780/";

    private static final String DATABASE_NAME = "youtube.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Joined as "1,2,3,4,5" so all five charts come back in a single request.
     */
    private static final int[] TOP_CHART_IDS = {1, 2, 3, 4, 5};

    private static final class InstanceHolder {
        private static final YoutubeApi INSTANCE = new YoutubeApi();
    }

    public static YoutubeApi getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Null until the first getDatabase() call, and set only under the instance lock.
     */
    private BriteDatabase database;
    /**
     * Built once from the address at first use, so later changes to the address setting or
     * property do not reach an already built client.
     */
    private PlaylistApi playlistApi;

    private YoutubeApi() {
    }

    /**
     * Synchronized so that concurrent first calls build a single wrapper. Query notifications from
     * it run on RxJava's io scheduler.
     */
    public synchronized BriteDatabase getDatabase() {
        if (database == null) {
            Context context = AppContext.getInstance().getAppContext();
            database = new SqlBrite.Builder().build()
                    .wrapDatabaseHelper(new DatabaseHelper(context), Schedulers.io());
        }
        return database;
    }

    /** The chart server address: the system property if set, else the stored setting. */
    public static String getChartServerUrl() {
        // A non-blank system property wins. Otherwise the stored setting is used, and
        // DEFAULT_CHART_SERVER_URL applies when that is unset.
        String url = System.getProperty(PROPERTY_CHART_SERVER_URL);
        if (url == null || url.trim().isEmpty()) {
            url = DataRepositories.getInstance().getSettings()
                    .getString(KEY_CHART_SERVER_URL, DEFAULT_CHART_SERVER_URL);
        }
        return url.endsWith("/") ? url : url + "/";
    }

    private synchronized PlaylistApi getPlaylistApi() {
        if (playlistApi == null) {
            playlistApi = new Retrofit.Builder()
                    .baseUrl(getChartServerUrl())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(PlaylistApi.class);
        }
        return playlistApi;
    }

    /** The charts shown on the top charts page, each with its tracks. */
    public void getTopCharts(Callback<List<Playlist>> callback) {
        loadPlaylists(TOP_CHART_IDS, callback);
    }

    /** The playlists with these ids, each with its tracks, in the order the server gives. */
    public void loadPlaylists(int[] ids, Callback<List<Playlist>> callback) {
        // Ids are comma-joined, so {6, 7} gives "6,7" and an empty array sends an empty string.
        StringBuilder openIds = new StringBuilder();
        for (int id : ids) {
            if (openIds.length() > 0) {
                openIds.append(',');
            }
            openIds.append(id);
        }
        // Retrofit runs the request in the background and, on Android, delivers the callback on
        // the main thread.
        getPlaylistApi().fetchRank(openIds.toString()).enqueue(callback);
    }

    /** The request for the playlist with this id and its tracks; it runs once enqueued. */
    public static Call<List<Playlist>> loadPlaylist(int id) {
        // Unlike loadPlaylists, this returns the Call unsent, so the caller chooses execute or
        // enqueue and can cancel it.
        return getInstance().getPlaylistApi().fetchRank(String.valueOf(id));
    }

    /**
     * Ids 1 to 7 have chart artwork, and any other id gets the default picture.
     */
    public static int getChartIcon(int id) {
        switch (id) {
            case 1:
                return R.drawable.online_chart_billboard;
            case 2:
                return R.drawable.online_chart_uk;
            case 3:
                return R.drawable.online_chart_spotify;
            case 4:
                return R.drawable.online_chart_itunes;
            case 5:
                return R.drawable.online_chart_youtube;
            case 6:
                return R.drawable.online_chart_top_tracks;
            case 7:
                return R.drawable.online_chart_new_tracks;
            default:
                // Fully qualified because this is a different R class from the imported one.
                return obrelia.s10.mp3player.youtube.R.drawable.ic_music_default_big;
        }
    }

    /** Label used in analytics events for a chart. */
    public static String getChartLabel(int id) {
        switch (id) {
            case 1:
                return "Billboard";
            case 2:
                return "UK Charts";
            case 3:
                return "Spotify";
            case 4:
                return "iTunes";
            case 5:
                return "Youtube";
            case 6:
                return "Top Tracks";
            case 7:
                return "New Tracks";
            default:
                // Unknown ids still get a distinct label: 12 gives "Chart 12".
                return "Chart " + id;
        }
    }

    public static int getGenreIconRes(int id) {
        switch (id) {
            case 8:
                return R.drawable.online_genre_pop;
            case 9:
                return R.drawable.online_genre_hip_hop;
            case 10:
                return R.drawable.online_genre_latin;
            case 11:
                return R.drawable.online_genre_edm;
            case 12:
                return R.drawable.online_genre_country;
            case 13:
                return R.drawable.online_genre_alternative;
            case 14:
                return R.drawable.online_genre_rock;
            case 15:
                return R.drawable.online_genre_indie;
            case 16:
                return R.drawable.online_genre_regional_mexican;
            case 17:
                return R.drawable.online_genre_christian;
            case 18:
                return R.drawable.online_genre_electronic;
            case 19:
                return R.drawable.online_genre_metal;
            default:
                return obrelia.s10.mp3player.youtube.R.drawable.ic_music_default_big;
        }
    }

    /** Artwork for a playlist page: the chart or genre icon, else the default music picture. */
    public static int getDefaultBackground(int id) {
        // Ids 1 to 7 use chart icons. Every other id, genres 8 to 19 as well as unknown ones, goes
        // to getGenreIconRes, which falls back to the default picture.
        if (id >= 1 && id <= 7) {
            return getChartIcon(id);
        }
        return getGenreIconRes(id);
    }

    /**
     * Opens youtube.db for the BriteDatabase wrapper. onCreate runs only when the file does not
     * exist yet, and version changes go to onUpgrade or onDowngrade.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Each store creates its table on the db handed in here, while the helper is still
            // opening the database.
            DataRepositories repositories = DataRepositories.getInstance();
            repositories.getVideoDao().createTable(db);
            repositories.getHistory().createTable(db);
            repositories.getPlayCounts().createTable(db);
            repositories.getSettings().createTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Upgrades and downgrades are passed to VideoDao alone, with both version numbers.
            DataRepositories.getInstance().getVideoDao().upgradeTable(db, oldVersion, newVersion);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            DataRepositories.getInstance().getVideoDao().downgradeTable(db, oldVersion, newVersion);
        }
    }
}
