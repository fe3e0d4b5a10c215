/*
 * Describes a playlist, either a built-in smart list chosen by a negative id or a stored list, and
 * loads its songs as an Observable. getSongs maps playlistId to a PlaylistType. It then filters
 * DataManager's full song set by a date cutoff or by id rows read through CursorMapper, or loads
 * stored tracks from PlaylistDatabase, and sorts the list in place before emitting it. All fields
 * except playlistId are public and mutable.
 */
package obrelia.s10.mp3player.model;

import android.database.Cursor;
import android.net.Uri;
import android.util.Pair;

import io.reactivex.Observable;

import obrelia.mp3player.R;
import obrelia.mp3player.provider.MediaStoreUris;
import obrelia.mp3player.provider.PlaylistDatabase;
import obrelia.s10.mp3player.repository.CursorMapper;
import obrelia.s10.mp3player.repository.DataManager;
import obrelia.mp3player.utils.AppContext;
import obrelia.mp3player.utils.AppPreferences;
import obrelia.mp3player.utils.LongComparator;
import obrelia.mp3player.utils.SortUtils;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class Playlist implements Serializable {
    /**
     * Built-in playlist IDs and the string resources used to title them.
     */
    public enum PlaylistType {
        LastAdded(-1, R.string.playlist_last_added),
        RecentlyPlayed(-2, R.string.playlist_recently_played),
        TopTracks(-3, R.string.playlist_top_tracks),
        YouTubeHistory(-4, R.string.youtube_history),
        NativeList(-999, R.string.playlist);

        public long typeId;
        public int titleRes;

        PlaylistType(long typeId, int titleRes) {
            this.typeId = typeId;
            this.titleRes = titleRes;
        }

        /**
         * Any id that matches no constant falls back to NativeList, so a stored playlist id such
         * as 12 maps to NativeList while -3 maps to TopTracks.
         */
        public static PlaylistType fromId(long typeId) {
            final PlaylistType[] types = PlaylistType.values();
            for (PlaylistType t : types) {
                if (t.typeId == typeId) return t;
            }

            return NativeList;
        }
    }

    public final long playlistId;
    public String name;
    public int songCount;
    public String icon;
    public int order;
    public int type;
    public Song coverSong;

    /**
     * Blank playlist: its id -1 makes fromId pick LastAdded, and songCount -1 differs from the 0
     * that the cursor constructor leaves.
     */
    public Playlist() {
        playlistId = -1;
        name = "";
        songCount = -1;
    }

    public Playlist(long id, String name, int numSongs) {
        playlistId = id;
        this.name = name;
        songCount = numSongs;
    }

    /**
     * _id and name are read directly; _order and type are optional, each left at 0 when its index
     * is -1, with any exception from the lookup swallowed. songCount, icon and coverSong keep
     * their defaults.
     */
    public Playlist(Cursor cursor) {
        playlistId = cursor.getLong(cursor.getColumnIndex("_id"));
        name = cursor.getString(cursor.getColumnIndex("name"));
        try {
            int indx = cursor.getColumnIndex("_order");
            if (indx != -1)
                order = cursor.getInt(indx);
        } catch (Throwable ignored) {
        }
        try {
            int indx = cursor.getColumnIndex("type");
            if (indx != -1)
                type = cursor.getInt(indx);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Playlist playlist = (Playlist) o;

        // Order and songCount count too, so the same list reloaded with a new song count is not
        // equal.
        if (playlistId != playlist.playlistId) return false;
        if (type != playlist.type) return false;
        if (name != null ? !name.equals(playlist.name) : playlist.name != null) return false;
        if (icon != null ? !icon.equals(playlist.icon) : playlist.icon != null) return false;
        if (coverSong != null ? !coverSong.equals(playlist.coverSong) : playlist.coverSong != null)
            return false;
        if (!(playlist.order == order)) return false;
        return songCount == playlist.songCount;

    }

    @Override
    public int hashCode() {
        // Uses only fields that equals also compares, so equal playlists always hash alike.
        int result = (int) (playlistId ^ (playlistId >>> 32));
        result = 31 * result + (int) (playlistId ^ (playlistId >>> 32));
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (icon != null ? icon.hashCode() : 0);
        result = 31 * result + (coverSong != null ? coverSong.hashCode() : 0);
        return result;
    }

    public Observable<List<Song>> getSongs() {
        // The branch depends on playlistId alone; the type field plays no part.
        switch (PlaylistType.fromId(playlistId)) {
            case LastAdded: {
                // 604800 is the number of seconds in a week, so this is now minus 28 days in epoch
                // seconds: with now at 3,000,000 it is 580,800.
                final long fourWeeksSecs = (System.currentTimeMillis() / 1000) - (4 * 604800);
                long cutoff = AppPreferences.getInstance(AppContext.getInstance().getAppContext()).getLastAddedCutoff();
                // A stored cutoff older than that floor is raised to it, so a stored 0 becomes
                // 580,800 in that example while a later cutoff is kept; only songs added after the
                // result pass the filter.
                if (cutoff < fourWeeksSecs) {
                    cutoff = fourWeeksSecs;
                }

                final long time = cutoff;

                return DataManager.getInstance()
                        .getFilteredSongs(song -> song.dateAdded > time)
                        .map(r -> {
                            // Reverse order (newest first)
                            Collections.sort(r, (lhs, rhs) -> (int) (rhs.dateAdded - lhs.dateAdded));
                            return r;
                        });
            }
            case RecentlyPlayed: {
                SongQuery query = new SongQuery.Builder()
                        .setUri(MediaStoreUris.withLimit(MediaStoreUris.RecentlyPlayed.CONTENT_URI, -1))
                        .build();

                // Each row from the recently-played URI becomes a (songid, timeplayed) pair.
                return CursorMapper.query(AppContext.getInstance().getAppContext(),
                        cursor -> Pair.create(cursor.getLong(cursor.getColumnIndexOrThrow("songid")),
                                cursor.getLong(cursor.getColumnIndexOrThrow("timeplayed"))), query)
                        .flatMapObservable(ids -> DataManager.getInstance().getFilteredSongs(song ->
                                com.annimon.stream.Stream.of(ids).anyMatch(pair -> {
                                    // Every song is checked against every pair, so cost grows with
                                    // songs times rows. On a match the play time is written into
                                    // playCount, which the sort below orders newest first.
                                    final boolean match = pair.first.equals(song.id);
                                    if (match) {
                                        song.playCount = pair.second;
                                    }

                                    return match;
                                })
                        ))
                        .map(filtered -> {
                            // Most recently played first
                            Collections.sort(filtered, (lhs, rhs) -> LongComparator.compare(rhs.playCount, lhs.playCount));
                            return filtered;
                        });
            }
            case TopTracks: {
                // Requests 100 as the row limit; each row then becomes a (songid, playcountscore)
                // pair.
                Uri uri = MediaStoreUris.withLimit(MediaStoreUris.TopTracks.CONTENT_URI, 100);
                SongQuery query = new SongQuery.Builder()
                        .setUri(uri)
                        .build();

                return CursorMapper.query(AppContext.getInstance().getAppContext(),
                        cursor -> Pair.create(cursor.getLong(cursor.getColumnIndexOrThrow("songid")),
                                cursor.getFloat(cursor.getColumnIndexOrThrow("playcountscore"))), query)
                        .flatMapObservable(ids -> DataManager.getInstance().getFilteredSongs(song ->
                                com.annimon.stream.Stream.of(ids).anyMatch(pair -> {
                                    final boolean match = pair.first.equals(song.id);
                                    if (match) {
                                        // The score goes into rating so the comparator below can
                                        // order by it, highest first.
                                        song.rating = pair.second;
                                    }

                                    return match;
                                })
                        ))
                        .map(filtered -> {
                            // Highest play count score first
                            Collections.sort(filtered, (lhs, rhs) -> Float.valueOf(rhs.rating).compareTo(Float.valueOf(lhs.rating)));
                            return filtered;
                        });
            }
            // Stored playlists are put in their stored order through SortUtils.compare.
            case NativeList:
                return PlaylistDatabase.loadPlaylistTracks(this)
                        .map(sorted -> {
                            Collections.sort(sorted, (lhs, rhs) ->
                                    SortUtils.compare(lhs.playOrder, rhs.playOrder));

                            return sorted;
                        });
            // YouTubeHistory has no case above and lands here, so callers get null instead of an
            // Observable for it.
            default:
                return null;
        }
    }

    @Override
    public String toString() {
        return "Playlist{" +
                "id=" + playlistId +
                ", name='" + name + '\'' +
                ", songCount=" + songCount +
                ", icon='" + icon + '\'' +
                ", order=" + order +
                '}';
    }
}
