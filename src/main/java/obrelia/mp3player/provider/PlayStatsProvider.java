/*
 * Answers queries on the two play-history uris from MediaStoreUris. A static UriMatcher maps each
 * uri to a code, and query passes the parsed limit to RecentStore or FavoriteStore. Every write
 * method throws.
 */
package obrelia.mp3player.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

/**
 * Serves the play history kept by RecentStore and FavoriteStore under the MediaStoreUris
 * RecentlyPlayed and TopTracks uris, honouring their limit parameter. Read-only: the stores are
 * written by the music service directly.
 */
public class PlayStatsProvider extends ContentProvider {

    private static final int RECENTLY_PLAYED = 1;
    private static final int TOP_TRACKS = 2;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        Uri recent = MediaStoreUris.RecentlyPlayed.CONTENT_URI;
        Uri top = MediaStoreUris.TopTracks.CONTENT_URI;
        // getPath() returns "/recent" or "/toptracks", and substring(1) drops the leading slash,
        // giving the bare "recent" form UriMatcher expects.
        MATCHER.addURI(recent.getAuthority(), recent.getPath().substring(1), RECENTLY_PLAYED);
        MATCHER.addURI(top.getAuthority(), top.getPath().substring(1), TOP_TRACKS);
    }

    @Override
    public boolean onCreate() {
        // Nothing to set up here: each store opens its database on its first query.
        return true;
    }

    /**
     * The columns are fixed (see MediaStoreUris); projection, selection and sort order are not
     * applied.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // 0 means no limit in both stores. A missing or non-numeric parameter keeps 0, so
        // ?limit=abc returns every row, and negative values are unlimited too.
        int limit = 0;
        String limitParam = uri.getQueryParameter(MediaStoreUris.PARAM_LIMIT);
        if (limitParam != null) {
            try {
                limit = Integer.parseInt(limitParam);
            } catch (NumberFormatException ignored) {
            }
        }
        switch (MATCHER.match(uri)) {
            case RECENTLY_PLAYED:
                return RecentStore.getInstance().queryRecentIds(getContext(), limit);
            case TOP_TRACKS:
                return FavoriteStore.getInstance().queryTopTracks(getContext(), limit);
            default:
                // Any uri other than the two registered ones is rejected rather than answered with
                // an empty cursor.
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is declared for either uri.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read-only: " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only: " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only: " + uri);
    }
}
