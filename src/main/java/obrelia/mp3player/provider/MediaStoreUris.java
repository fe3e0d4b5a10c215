package obrelia.mp3player.provider;

import android.net.Uri;
import android.provider.MediaStore;

/**
 * Content uris of the audio collections the app queries: the media store's songs and the app's
 * own play history (recently played, top tracks).
 */
public class MediaStoreUris {

    public static final String AUTHORITY = "obrelia.mp3player.provider";

    /**
     * Query parameter holding the most rows a query may return.
     */
    public static final String PARAM_LIMIT = "limit";

    public enum Type {
        AUDIO
    }

    private MediaStoreUris() {
    }

    public static Uri getUri(Type type, int limit) {
        switch (type) {
            case AUDIO:
            default:
                return withLimit(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, limit);
        }
    }

    /**
     * A limit of 0 or less leaves the uri unlimited.
     */
    public static Uri withLimit(Uri uri, int limit) {
        if (limit <= 0) {
            return uri;
        }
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
