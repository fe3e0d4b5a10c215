/*
 * Process-wide singleton, built lazily by the holder class on the first getInstance() call, that
 * hands out one shared object per store. YoutubeApi's database helper goes through it to create
 * each store's table. The stores in turn call YoutubeApi for the database itself.
 */
package obrelia.s10.mp3player.youtube.dao;

/**
 * Entry point to the stores of the online part, all kept in YoutubeApi's database: cached video
 * details, the YouTube history, play counts and settings.
 */
public class DataRepositories {

    private static final class InstanceHolder {
        private static final DataRepositories INSTANCE = new DataRepositories();
    }

    public static DataRepositories getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Created together with the singleton, so every caller shares these same store objects.
     */
    private final HistoryDao history = new HistoryDao();
    private final PlayCountDao playCounts = new PlayCountDao();
    private final SettingsStore settings = new SettingsStore();

    private DataRepositories() {
    }

    /** Title, artist and duration of videos, by video id. */
    public VideoDao getVideoDao() {
        // VideoDao keeps its own singleton instead of a field here.
        return VideoDao.getInstance();
    }

    public HistoryDao getHistory() {
        return history;
    }

    public PlayCountDao getPlayCounts() {
        return playCounts;
    }

    public SettingsStore getSettings() {
        return settings;
    }
}
