/*
 * Keeps the app's user settings and bookkeeping values in the default SharedPreferences, wrapped
 * in a CachedPreferences, and exposes one typed getter and setter per key. Each getter passes its
 * own default, which is returned while the key is absent. getInstance hands out one shared object
 * built from the application context. The store sits in a static field, so every instance reads
 * and writes the same wrapper. Most writers use apply, but the backup counters, the non-premium
 * theme value and the playlist-backup flag use commit. The rate-prompt methods turn a stored step
 * count into a growing delay.
 */
package obrelia.mp3player.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class AppPreferences {
    /**
     * Volatile so that a thread passing the unlocked null check in getInstance sees a fully
     * constructed object, not one still being built.
     */
    static private volatile AppPreferences instance = null;

    /**
     * Static and shared by every AppPreferences object; each constructor call replaces it with a
     * fresh wrapper around the default store.
     */
    static private SharedPreferences prefs;

    public AppPreferences(Context appContext) {
        prefs = new com.obrobex.simplecache.CachedPreferences(PreferenceManager.getDefaultSharedPreferences(appContext));
    }

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from each building one. The application
     * context is used so the long-lived singleton holds no Activity.
     */
    static public final AppPreferences getInstance(Context context) {
        if (AppPreferences.instance == null) {

            synchronized (AppPreferences.class) {
                if (AppPreferences.instance == null) {
                    AppPreferences.instance = new AppPreferences(context.getApplicationContext());
                }
            }
        }

        return AppPreferences.instance;
    }

    /**
     * Makes the cached wrapper listen for changes in another preference store; the cast holds
     * because the constructor only ever assigns a CachedPreferences. A null store is ignored.
     */
    public void registerPreferences(SharedPreferences newPrefs) {
        if (newPrefs == null) return;
        newPrefs.registerOnSharedPreferenceChangeListener((com.obrobex.simplecache.CachedPreferences) prefs);
    }

    /**
     * Stops listening for changes in a store that registerPreferences was given.
     */
    public void unregisterPreferences(SharedPreferences oldPrefs) {
        if (oldPrefs == null) return;
        // Must be given the same store passed to registerPreferences, since it removes the same
        // wrapper object as listener.
        oldPrefs.unregisterOnSharedPreferenceChangeListener((com.obrobex.simplecache.CachedPreferences) prefs);
    }

    /**
     * Register a custom preference listener
     */
    public void registerListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // The listener is attached to the cached wrapper, not directly to the underlying default
        // store.
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Check if screen animations are enabled
     */
    public boolean isAnimationsEnabled() {
        return prefs.getBoolean("toggle_animations", true);
    }

    /**
     * Check if the system animations option is enabled
     */
    public boolean isSystemAnimationsEnabled() {
        return prefs.getBoolean("toggle_system_animations", true);
    }

    /**
     * Check if the user wants an artist grid or list
     */
    public boolean isArtistGrid() {
        return prefs.getBoolean("toggle_artist_grid", false);
    }

    /**
     * Check if the user wants an album grid or list
     */
    public boolean isAlbumGrid() {
        return prefs.getBoolean("toggle_album_grid", false);
    }

    /**
     * Check if pause on headphone detach
     * is enabled
     */
    public boolean isHeadphonePauseEnabled() {
        return prefs.getBoolean("toggle_headphone_pause", true);
    }

    public boolean isScreenLockPlay() {
        return prefs.getBoolean("toggle_screen_lock_play", true);
    }

    public void disableScreenLockPlay() {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after this already sees false.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("toggle_screen_lock_play", false);
        editor.apply();
    }

    public boolean isWifiOnly() {
        return prefs.getBoolean("wifi_only", false);
    }

    public void disableWifiOnly() {
        prefs.edit().putBoolean("wifi_only", false).apply();
    }

    /** The "Online music tab" setting: the online part is on unless the user turned it off. */
    public boolean isOnlineMusicOn() {
        return prefs.getBoolean("youtube_music", true);
    }

    /**
     * Get the user's starting fragment
     *
     * @return index of fragment
     */
    public int getStartPageIndex() {
        // Returns 0 when no index has been stored.
        return prefs.getInt("start_page_index", 0);
    }

    /**
     * Store the index of the start fragment
     */
    public void setStartPageIndex(int index) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("start_page_index", index);
        editor.apply();
    }

    /**
     * Get bool if the user wants to return
     * to the previous opened fragment next time
     *
     * @return true if enabled
     */
    public boolean isStartPageLastOpened() {
        // Defaults to true, so returning to the last opened page is on until the user turns it
        // off.
        return prefs.getBoolean("start_page_preference_latopened", true);
    }

    /**
     * Private, so its only callers are in this class; here it backs setAlbumSongSortOrder.
     */
    private void putString2(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public final String getArtistSortOrder() {
        // Sort values are stored and returned as plain strings; the album-song default below lists
        // two names separated by a comma, so a value can hold a whole ordering list rather than a
        // single key.
        return prefs.getString("artist_sort_order", "artist_key");
    }

    public final String getAlbumSortOrder() {
        return prefs.getString("album_sort_order", "album_key");
    }

    public final String getAlbumSongSortOrder() {
        return prefs.getString("album_song_sort_order", "track, title_key");
    }

    public void setAlbumSongSortOrder(String sort) {
        this.putString2("album_song_sort_order", sort);
    }

    public final String getSongSortOrder() {
        return prefs.getString("song_sort_order", "title_key");
    }

    public final boolean isNowPlayingTheme() {
        return prefs.getBoolean("now_playing_theme_value", false);
    }

    public void setNowPlayingTheme(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("now_playing_theme_value", value);
        editor.apply();
    }

    public boolean isShowAutoPlaylist() {
        return prefs.getBoolean("toggle_show_auto_playlist", true);
    }

    public boolean hasRatedUs() {
        return prefs.getBoolean("has_rated_us", false);
    }

    public void setHasRatedUs(boolean rated) {
        prefs.edit().putBoolean("has_rated_us", rated).apply();
    }

    // Delay in seconds: doubles up to the fourth time, then grows linearly
    public long getDelayRateInterval() {
        // The step count comes back already clamped to at least 1.
        long delayTime = getDelayRateTime();
        long delayInterval;
        // Worked values: steps 1, 2, 3, 4 give factors 1, 2, 4, 8, that is 1800, 3600, 7200 and
        // 14400 seconds; step 5 gives (5-4+1)*8 = 16, or 28800 seconds, and step 6 gives 24, or
        // 43200 seconds. The result is 1800 seconds (half an hour) times the factor.
        if (delayTime <= 4) {
            delayInterval = (long) Math.pow(2, delayTime - 1);
        } else {
            delayInterval = (long) ((delayTime - 4 + 1) * Math.pow(2, 3));
        }
        return 30 * 60 * delayInterval;
    }

    private long getDelayRateTime() {
        // A stored 0 or negative value is treated as 1; without this a 0 would make the exponent
        // -1, and 2^-1 = 0.5 cast to long gives a zero delay.
        long value = prefs.getLong("delay_rate_time", 1);
        if (value < 1)
            value = 1;
        return value;
    }

    public void incrementDelayRateTime() {
        // Increments the clamped value, so a stored 0 becomes 2 after one call.
        prefs.edit().putLong("delay_rate_time", getDelayRateTime() + 1).apply();
    }

    public long getLastCheckRatePlayTime() {
        return prefs.getLong("last_check_rate_play_time", 0);
    }

    public void setLastCheckRatePlayTime(long secs) {
        prefs.edit().putLong("last_check_rate_play_time", secs).apply();
    }

    public long getLastAddedCutoff() {
        return prefs.getLong("last_added_cutoff", 0);
    }

    public void setLastAddedCutoff(long time) {
        prefs.edit().putLong("last_added_cutoff", time).apply();
    }

    public boolean isGesturesEnabled() {
        return prefs.getBoolean("gestures", true);
    }

    public long getInterstitialShowTime() {
        // Key strings must stay exactly as written, including this spelling, or values already
        // saved under them are no longer found.
        return prefs.getLong("INTERSTIAL_SHOW_TIME", 0);
    }

    public void setInterstitialShowTime(long time) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("INTERSTIAL_SHOW_TIME", time);
        editor.apply();
    }

    public long getPlayingCardShowTime() {
        return prefs.getLong("Playing_Card_Show_Time", 0);
    }

    public void setPlayingCardShowTime(long time) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("Playing_Card_Show_Time", time);
        editor.apply();
    }

    public int getLanguage() {
        // Returns -1 while no language has been stored.
        return prefs.getInt("Language", -1);
    }

    public void setLanguage(int value) {
        prefs.edit().putInt("Language", value).apply();
    }

    public int getStartVersion() {
        return prefs.getInt("StartVersion", 0);
    }

    public void setStartVersion(int value) {
        prefs.edit().putInt("StartVersion", value).apply();
    }

    public int getCurrentVersion() {
        // The default is the running app's version code, looked up on every call, so before
        // anything is stored this reports the installed version.
        return prefs.getInt("CurrentVersion", MpUtils.getVersionCode(AppContext.getInstance().getAppContext()));
    }

    public void setCurrentVersion(int value) {
        prefs.edit().putInt("CurrentVersion", value).apply();
    }

    public String getDocumentTreeUri() {
        // Null until a tree URI has been stored.
        return prefs.getString("document_tree_uri", null);
    }

    public void setDocumentTreeUri(String value) {
        prefs.edit().putString("document_tree_uri", value).apply();
    }

    public boolean isAdFreeOrVip() {
        // True if either the no-ad flag or the VIP flag is stored as true.
        return isNoAdUser() || isVipUser();
    }

    public boolean isNoAdUser() {
        return prefs.getBoolean("NoAdUser", false);
    }

    public void setNoAdUser(boolean noAdUser) {
        prefs.edit().putBoolean("NoAdUser", noAdUser).apply();
    }

    public boolean isVipUser() {
        return prefs.getBoolean("VIP_User", false);
    }

    public void setVipUser(boolean vipUser) {
        prefs.edit().putBoolean("VIP_User", vipUser).apply();
    }

    public void setIgnoreShortFile(boolean value) {
        prefs.edit().putBoolean("ignore_short_file", value).apply();
    }

    public boolean isIgnoreShortFile() {
        return prefs.getBoolean("ignore_short_file", false);
    }

    public void setIgnoreShortSong(boolean value) {
        prefs.edit().putBoolean("ignore_short_song", value).apply();
    }

    public boolean isIgnoreShortSong() {
        return prefs.getBoolean("ignore_short_song", false);
    }

    public long getLastUserBackupPlaylist() {
        return prefs.getLong("last_user_backup_playlist", 0);
    }

    public void setLastUserBackupPlaylist(long time) {
        // commit writes synchronously and blocks the calling thread until the value is on disk;
        // its success result is not used here. The other backup counters below follow the same
        // pattern.
        prefs.edit().putLong("last_user_backup_playlist", time).commit();
    }

    public long getLastAutoBackupPlaylist() {
        return prefs.getLong("last_auto_backup_playlist", 0);
    }

    public void setLastAutoBackupPlaylist(long time) {
        prefs.edit().putLong("last_auto_backup_playlist", time).commit();
    }

    public int getLastUserBackupSongCount() {
        return prefs.getInt("last_user_backup_song_count", 0);
    }

    public void setLastUserBackupSongCount(int count) {
        prefs.edit().putInt("last_user_backup_song_count", count).commit();
    }

    public int getLastUserBackupPlaylistCount() {
        return prefs.getInt("last_user_backup_playlist_count", 0);
    }

    public void setLastUserBackupPlaylistCount(int count) {
        prefs.edit().putInt("last_user_backup_playlist_count", count).commit();
    }

    public int getLastAutoBackupSongCount() {
        return prefs.getInt("last_auto_backup_song_count", 0);
    }

    public void setLastAutoBackupSongCount(int count) {
        prefs.edit().putInt("last_auto_backup_song_count", count).commit();
    }

    public int getLastAutoBackupPlaylistCount() {
        return prefs.getInt("last_auto_backup_playlist_count", 0);
    }

    public void setLastAutoBackupPlaylistCount(int count) {
        prefs.edit().putInt("last_auto_backup_playlist_count", count).commit();
    }

    public int getLastNotPremiumTheme() {
        return prefs.getInt("last_not_premium_theme", 0);
    }

    public void setLastNotPremiumTheme(int color) {
        prefs.edit().putInt("last_not_premium_theme", color).commit();
    }

    public boolean isPlaylistBackupNew() {
        // Defaults to true until setPlaylistBackupNew stores otherwise.
        return prefs.getBoolean("playlist_backup_new", true);
    }

    public void setPlaylistBackupNew(boolean value) {
        prefs.edit().putBoolean("playlist_backup_new", value).commit();
    }

    public boolean isSkinPremium(int id) {
        // One boolean per skin id, keyed by the id in uppercase hex, e.g. id 255 gives
        // "skin_premium_FF"; setSkinPremium and clearSkinPremium build the key the same way so all
        // three meet on the same entry.
        return prefs.getBoolean("skin_premium_" + FormatUtils.toHex(id), false);
    }

    public void setSkinPremium(int id) {
        prefs.edit().putBoolean("skin_premium_" + FormatUtils.toHex(id), true).apply();
    }

    public void clearSkinPremium(int id) {
        prefs.edit().putBoolean("skin_premium_" + FormatUtils.toHex(id), false).apply();
    }

    public long getPlaylistSyncTime() {
        return prefs.getLong("playlist_sync_time", 0);
    }

    public void setPlaylistSyncTime(long value) {
        prefs.edit().putLong("playlist_sync_time", value).apply();
    }

    public void setPlayerType(int type) {
        prefs.edit().putInt("player_type", type).apply();
    }

    public int getPlayerType() {
        // Defaults to 0, the value PlayerBroadcasts compares against when it reloads the library
        // or switches players.
        return prefs.getInt("player_type", 0);
    }

    public void setPowerSavingTipHidden(boolean b) {
        prefs.edit().putBoolean("do_not_show_power_saving_tip", b).apply();
    }

    public boolean isPowerSavingTipHidden() {
        return prefs.getBoolean("do_not_show_power_saving_tip", false);
    }
}
