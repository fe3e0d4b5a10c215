/*
 * Builds the two play-history uris that PlayStatsProvider matches, both under AUTHORITY, plus the
 * limit parameter the provider reads.
 */
package obrelia.mp3player.provider;

import android.net.Uri;

/**
 * Content uris of the app's own play history (recently played, top tracks), served by
 * PlayStatsProvider.
 */
public class MediaStoreUris {

    public static final String AUTHORITY = "obrelia.mp3player.provider";

    /**
     * Query parameter holding the most rows a query may return.
     */
    public static final String PARAM_LIMIT = "limit";

    /**
     * Holds only constants and a static helper, so it is never instantiated.
     */
    private MediaStoreUris() {
    }

    /**
     * A limit of 0 or less leaves the uri unlimited.
     */
    public static Uri withLimit(Uri uri, int limit) {
        if (limit <= 0) {
            return uri;
        }
        // For example, withLimit(TopTracks.CONTENT_URI, 25) gives the toptracks uri with ?limit=25
        // appended.
        return uri.buildUpon().appendQueryParameter(PARAM_LIMIT, String.valueOf(limit)).build();
    }

    /**
     * Rows (songid, timeplayed), newest first.
     */
    public static final class RecentlyPlayed {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/recent");
    }

    /**
     * Rows (songid, playcountscore), highest score first.
     */
    public static final class TopTracks {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/toptracks");
    }
}
