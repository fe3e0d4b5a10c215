/*
 * Supplies the app's song, folder, album, artist, genre and exclusion lists as RxJava streams
 * built over SqlBrite databases and a file-system scan. Raw songs come from MusicDatabase through
 * getAllSongs. getSongs combines them with the exclude table and the ignore-short settings, then
 * filters and sorts them, and that result feeds getDirectories, getAlbums, getArtists and
 * getFilteredSongs. getHiddenDirectories works on the unfiltered songs instead and keeps only
 * folders listed as excluded. The three BriteDatabase wrappers are created lazily on first request
 * and then reused.
 */
package obrelia.s10.mp3player.repository;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import io.reactivex.Observable;
import io.reactivex.Single;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.util.Pair;
import android.util.Log;

import com.jakewharton.rxrelay2.BehaviorRelay;

import obrelia.s10.mp3player.model.AlbumArt;
import obrelia.s10.mp3player.model.ArtistItem;
import obrelia.s10.mp3player.model.InclExclItem;
import obrelia.s10.mp3player.model.NamedItem;
import obrelia.s10.mp3player.model.SimpleItem;
import obrelia.s10.mp3player.model.Song;
import obrelia.s10.mp3player.model.folder.MusicFolder;
import obrelia.mp3player.provider.DatabaseOpenHelper;
import obrelia.mp3player.provider.ExcludeStore;
import obrelia.mp3player.provider.MusicDatabase;
import obrelia.mp3player.provider.PlaylistDatabase;
import obrelia.mp3player.utils.AppContext;
import obrelia.mp3player.utils.AppPreferences;
import obrelia.mp3player.utils.AudioFiles;
import obrelia.mp3player.utils.FileUtils2;
import obrelia.mp3player.utils.Logger;
import obrelia.mp3player.utils.PlayerBroadcasts;
import obrelia.s10.mp3player.widgets.indexScroller.IndexSorter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Process-wide holder of shared streams. Each getter starts its upstream only when the
 * subscription field is null or isDisposed() reports true, so repeated calls reuse one query and read from
 * the relay. Most getters pass each emission through the ArrayList copy constructor. Note that
 * getAllSongs fills songsRelay with the raw database list, while getSongs fills allSongsRelay with
 * the filtered list.
 */
public class DataManager
{
    /**
     * BehaviorRelay replays its latest list to each new subscriber, so a later getter call gets
     * the current data at once without re-querying.
     */
    private BehaviorRelay<List<Song>> allSongsRelay = BehaviorRelay.create();
    private BehaviorRelay<List<Song>> songsRelay = BehaviorRelay.create();
    private BehaviorRelay<List<InclExclItem>> excludeRelay = BehaviorRelay.create();
    private BehaviorRelay<List<MusicFolder>> playlistsRelay = BehaviorRelay.create();
    private BehaviorRelay<List<NamedItem>> genresRelay = BehaviorRelay.create();
    private BehaviorRelay<List<AlbumArt>> albumsRelay = BehaviorRelay.create();
    private BehaviorRelay<List<ArtistItem>> artistsRelay = BehaviorRelay.create();
    private BehaviorRelay<List<SimpleItem>> directoriesRelay = BehaviorRelay.create();
    private BehaviorRelay<List<SimpleItem>> hiddenDirectoriesRelay = BehaviorRelay.create();
    private BehaviorRelay<List<SimpleItem>> genreSongsRelay = BehaviorRelay.create();
    private BehaviorRelay<List<AlbumArt>> genreAlbumsRelay = BehaviorRelay.create();

    /**
     * Seeded in getIgnorePairs with (ignore short file, ignore short song); getSongs uses its
     * emissions only as a trigger to recompute.
     */
    private BehaviorRelay<Pair<Boolean, Boolean>> ignorePairRelay = BehaviorRelay.create();

    private com.squareup.sqlbrite2.BriteDatabase mediaDatabase;
    private com.squareup.sqlbrite2.BriteDatabase fileDatabase;
    private com.squareup.sqlbrite2.BriteDatabase providerDatabase;

    /**
     * Each Disposable guards one upstream: null or disposed means the next call of its getter
     * starts the upstream again.
     */
    private Disposable songsSubscription;
    private Disposable allSongsSubscription;
    private Disposable excludeSubscription;
    private Disposable pairSubscription;
    private Disposable playlistsSubscription;
    private Disposable genresSubscription;
    private Disposable directoriesSubscription;
    private Disposable hiddenDirectoriesSubscription;
    private Disposable genreSongsSubscription;

    private DataManager()
    {
    }

    /**
     * The holder class is initialised on first call, which the JVM does once and thread-safely, so
     * every caller shares one instance.
     */
    public static DataManager getInstance()
    {
        return SingletonHolder.INSTANCE;
    }

    public Observable<List<Song>> getAllSongs()
    {
        if (allSongsSubscription == null || allSongsSubscription.isDisposed())
        {
            Log.e("DataManager", "Query all songs");
            Logger.getInstance(AppContext.getInstance().getAppContext());
            Logger.getInstance();
            // distinctUntilChanged skips a song list equal to the previous one, so an unchanged
            // re-query does not trigger the filtering in getSongs.
            allSongsSubscription = MusicDatabase.getInstance().getSongs()
                    .distinctUntilChanged()
                    .subscribe(songsRelay, throwable ->
                    {
                        Logger.error("DataManager", "getAllSongsRelay threw error", throwable);
                        // On error the relay gets an empty list instead of an error, and the
                        // terminated upstream reads as disposed, so the next call queries again.
                        songsRelay.accept(Collections.emptyList());
                    });
        }
        // Copying each emission into a new ArrayList gives every subscriber its own list, so
        // changing or sorting it leaves the relay's stored list untouched.
        return songsRelay.subscribeOn(Schedulers.newThread())
                .map(ArrayList::new);
    }

    private Observable<Pair<Boolean, Boolean>> getIgnorePairs()
    {
        if (pairSubscription == null || pairSubscription.isDisposed())
        {
            Log.d("DataManager", "Listen ignore pair");
            pairSubscription = PlayerBroadcasts.scanFilterSubject.distinctUntilChanged()
                    .subscribe(ignorePairRelay, throwable ->
                    {
                        ThrowableExtension.printStackTrace(throwable);
                        Logger.error("DataManager", "getAllSongsRelay threw error", throwable);
                    });
            AppPreferences settings = AppPreferences.getInstance(AppContext.getInstance().getAppContext());
            // The seed is pushed after the relay subscribes, so the current settings reach
            // ignorePairRelay and combineLatest in getSongs gets its third input.
            PlayerBroadcasts.scanFilterSubject
                    .onNext(Pair.create(settings.isIgnoreShortFile(), settings.isIgnoreShortSong()));
        }
        return ignorePairRelay.subscribeOn(Schedulers.io());
    }

    public Observable<List<Song>> getSongs()
    {
        if (songsSubscription == null || songsSubscription.isDisposed())
        {
            Log.e("DataManager", "Get songs Relay");
            // combineLatest emits only after all three sources have emitted once, then recomputes
            // whenever any of them emits. The combiner reads the preferences again rather than
            // using ignoreSettings.
            songsSubscription = Observable.combineLatest(getAllSongs(), getExcludeList(), getIgnorePairs(), (allSongs, excludes, ignoreSettings) ->
            {
                Log.e("DataManager", "Get songs Relay:combine latest  songs:" + allSongs.size() + " exclude" + excludes.size());
                AppPreferences settings = AppPreferences.getInstance(AppContext.getInstance().getAppContext());
                boolean ignoreShortSong = settings.isIgnoreShortSong();
                boolean ignoreShortFile = settings.isIgnoreShortFile();
                boolean haveExclude = !excludes.isEmpty();

                // With no flag set and no excludes, the list passes through unfiltered, so the
                // missing-file and hidden-file checks below apply only when some filter is active.
                if (ignoreShortFile || ignoreShortSong || haveExclude)
                {
                    List<Song> songs = com.annimon.stream.Stream.of(allSongs)
                            .filter((com.annimon.stream.function.Predicate<Song>) song ->
                            {
                                StringBuilder logText = new StringBuilder("filter song");
                                logText.append(song.title).append(": ").append(song.path);
                                // 50 * 1024 = 51200 bytes, so a 40000-byte file is dropped while a
                                // 60000-byte file goes on to the next checks.
                                if (ignoreShortFile && song.size < 50 * 1024)
                                {
                                    logText.append(" result:false, reason, short file");
                                    Log.d("DataManager", logText.toString());
                                    return false;
                                }

                                // Only durations from 1 to 59999 ms are dropped: a 45000 ms song
                                // goes, while a duration of 0 is kept.
                                if (ignoreShortSong && song.duration < 60 * 1000 && song.duration > 0)
                                {
                                    logText.append(" result:false, reason, short song");
                                    Log.d("DataManager", logText.toString());
                                    return false;
                                }

                                // Hits the file system for each song; a path that no longer
                                // exists, or whose file name starts with a dot, is dropped.
                                if (!new File(song.path).exists() || new File(song.path).getName().startsWith("."))
                                {
                                    logText.append(" result:false, reason, file not exist or is hidden file");
                                    Log.d("DataManager", logText.toString());
                                    return false;
                                }

                                if (haveExclude)
                                {
                                    // A song is excluded when its path is in the same directory as
                                    // any exclude entry, as FileUtils2.isInSameDirectory decides.
                                    if (com.annimon.stream.Stream.of(excludes).anyMatch(i ->  FileUtils2.isInSameDirectory(song.path, i.path)))
                                    {
                                        logText.append(" result:false, reason, excluded file");
                                        Log.d("DataManager", logText.toString());
                                        return false;
                                    }
                                }
                                logText.append(" result:pass");
                                Log.d("DataManager", logText.toString());
                                return true;
                            })
                            .toList();
                    return songs;
                }
                else
                    return allSongs;
            })
                    .map(songs ->
                    {
                        IndexSorter.sortBySection(songs);
                        return songs;
                    })
                    .subscribeOn(Schedulers.io())
                    .subscribe(allSongsRelay, throwable ->
                    {
                        ThrowableExtension.printStackTrace(throwable);
                        Logger.error("DataManager", "getSongsRelay threw error", throwable);
                        // An error leaves allSongsRelay holding an empty list, and the disposed
                        // subscription makes the next getSongs call rebuild the chain.
                        allSongsRelay.accept(Collections.emptyList());
                    });
        }
        return allSongsRelay.subscribeOn(Schedulers.io()).map(ArrayList::new);
    }

    public Observable<List<SimpleItem>> getDirectories()
    {
        if (directoriesSubscription == null || directoriesSubscription.isDisposed())
        {
            Log.e("DataManager", "Get directories Relay");
            // Derived from the filtered songs, so excluded, hidden, missing and short items never
            // count toward a folder.
            directoriesSubscription = getSongs()
                    .map(songs ->
                    {
                        List<Song> filteredSongs = songs;
                        // Groups by parent directory: /sdcard/Music/a.mp3 and /sdcard/Music/b.mp3
                        // become one entry keyed /sdcard/Music with two songs.
                        List<Map.Entry<String, List<Song>>> directories = com.annimon.stream.Stream.of(filteredSongs)
                                .groupBy(song -> new File(song.path).getParent())
                                .toList();

                        List<SimpleItem> simpleSongs = com.annimon.stream.Stream.of(directories)
                                .filter((com.annimon.stream.function.Predicate<Map.Entry<String, List<Song>>>) localSongs -> localSongs.getValue().size() > 0)
                                .map((com.annimon.stream.function.Function<Map.Entry<String, List<Song>>, SimpleItem>) localSongs ->
                                {
                                    String path = localSongs.getKey().toString();
                                    File file = new File(path);
                                    int count = localSongs.getValue().size();
                                    // Each folder becomes one item with id 0, the folder's name,
                                    // its full path and its song count, such as Music,
                                    // /sdcard/Music and 2 for the example above.
                                    return new SimpleItem(0L, file.getName(), path, count);
                                })
                                .toList();

                        IndexSorter.sortBySection(simpleSongs);
                        return simpleSongs;
                    })
                    .subscribeOn(Schedulers.io())
                    .subscribe(directoriesRelay, throwable ->
                    {
                        ThrowableExtension.printStackTrace(throwable);
                        Logger.error("DataManager", "getSongsRelay threw error", throwable);
                        directoriesRelay.accept(Collections.emptyList());
                    });
        }
        return directoriesRelay.subscribeOn(Schedulers.io()).map(ArrayList::new);
    }

    public Observable<List<SimpleItem>> getHiddenDirectories()
    {
        if (hiddenDirectoriesSubscription == null || hiddenDirectoriesSubscription.isDisposed())
        {
            Log.e("DataManager", "Get hidden directories Relay");
            // Combines the unfiltered songs with the exclude list, because the filtered songs from
            // getSongs no longer contain songs from excluded folders.
            hiddenDirectoriesSubscription = Observable.combineLatest(getAllSongs(), getExcludeList(), (allSongs, excludes) ->
            {
                List<Song> songs = allSongs;
                List<Map.Entry<String, List<Song>>> directories = com.annimon.stream.Stream.of(songs)
                        .groupBy(song -> new File(song.path).getParent())
                        .toList();

                List<SimpleItem> simpleSongs = com.annimon.stream.Stream.of(directories)
                        .filter((com.annimon.stream.function.Predicate<Map.Entry<String, List<Song>>>) localSongs -> localSongs.getValue().size() > 0)
                        .map((com.annimon.stream.function.Function<Map.Entry<String, List<Song>>, SimpleItem>) localSongs ->
                        {
                            String path = localSongs.getKey().toString();
                            File file = new File(path);
                            int count = localSongs.getValue().size();
                            return new SimpleItem(0L, file.getName(), path, count);
                        })
                        .toList();

                // Matches by exact path equality with an exclude entry, which is stricter than the
                // isInSameDirectory test used in getSongs.
                List<SimpleItem> hiddenSongs = com.annimon.stream.Stream.of(simpleSongs)
                        .filter((com.annimon.stream.function.Predicate<SimpleItem>) directory -> com.annimon.stream.Stream.of(excludes).anyMatch(i -> i.path.equals(directory.subtitle)))
                        .filter((com.annimon.stream.function.Predicate<SimpleItem>) directory ->
                         {
                            List<Map.Entry<String, List<Song>>> findResults = com.annimon.stream.Stream.of(directories)
                                    .filter((com.annimon.stream.function.Predicate<Map.Entry<String, List<Song>>>) item -> item.getKey().equals(directory.subtitle))
                                    .toList();
                            if (findResults.size() == 0)
                                return false;

                            List<Song> result = findResults.get(0).getValue();
                            // position is set to the folder's song count: an excluded /sdcard/Rec
                            // holding 4 songs gets 4.
                            directory.position = result.size();
                            Log.e("DataManager", "Directory:" + directory.name + "  " + directory.position);
                            return true;
                         })
                        .toList();

                IndexSorter.sortBySection(hiddenSongs);
                return hiddenSongs;
            })
                    .subscribeOn(Schedulers.io())
                    .subscribe(hiddenDirectoriesRelay, throwable ->
                    {
                        ThrowableExtension.printStackTrace(throwable);
                        Logger.error("DataManager", "getSongsRelay threw error", throwable);
                        hiddenDirectoriesRelay.accept(Collections.emptyList());
                    });
        }
        return hiddenDirectoriesRelay.subscribeOn(Schedulers.io()).map(ArrayList::new);
    }

    /**
     * Not cached: each subscriber recomputes AudioFiles.getAlbums over every songs emission, with
     * the covers picked in the album editor (modified_album_art) joined by album id.
     */
    public Observable<List<AlbumArt>> getAlbums()
    {
        return getSongs()
                .switchMap(songs -> getGenreAlbums().map(covers -> AudioFiles.getAlbums(songs, covers)))
                .subscribeOn(Schedulers.io());
    }

    /**
     * Not cached: every subscriber recomputes the artists from each emission of the filtered
     * songs.
     */
    public Observable<List<ArtistItem>> getArtists()
    {
        return getSongs()
                .flatMap(songs -> Observable.just(AudioFiles.getArtists(songs)))
                .subscribeOn(Schedulers.io());
    }

    public Observable<List<InclExclItem>> getExcludeList()
    {
        if (excludeSubscription == null || excludeSubscription.isDisposed())
        {
            // SqlBrite reruns this query when the incexc table is changed through this
            // BriteDatabase; only rows with type 1 enter the exclude list.
            excludeSubscription = DataManager.getInstance().getMediaDatabase()
                    .createQuery("incexc", "SELECT * FROM incexc WHERE type = ?", new String[]{"1"})
                    .mapToList((io.reactivex.functions.Function<Cursor, InclExclItem>) InclExclItem::new)
                    .distinctUntilChanged()
                    .subscribeOn(Schedulers.io())
                    .subscribe(excludeRelay, throwable ->
                    {
                        ThrowableExtension.printStackTrace(throwable);
                        Logger.error("DataManager", "getExcludeRelay threw error", throwable);
                        excludeRelay.accept(Collections.emptyList());
                    });
        }
        return excludeRelay.subscribeOn(Schedulers.io()).map(ArrayList::new);
    }

    public Observable<List<MusicFolder>> getPlaylists()
    {
        if (playlistsSubscription == null || playlistsSubscription.isDisposed())
        {
            // The folder list is computed once. A fresh scan needs releasePlaylists first, or the
            // subscription reaching isDisposed().
            // The folder walk stops once isPlaylistsIdle(); it may start before subscribe() returns,
            // so the field must already read busy then.
            playlistsSubscription = io.reactivex.disposables.Disposables.empty();
            // A fresh walk gets a fresh relay, so its callers never take the previous walk's list.
            playlistsRelay = BehaviorRelay.create();
            playlistsSubscription = Single
                    .fromCallable(() -> FileUtils2.listMusicFolders())
                    .subscribeOn(Schedulers.newThread())
                    .subscribe(playlistsRelay, error ->
                    {
                        ThrowableExtension.printStackTrace(error);
                        // A failed walk delivers an empty list; unlike the other getters, it is
                        // not passed to Logger.
                        playlistsRelay.accept(Collections.emptyList());
                    });
        }
        // Callers subscribe to whichever relay is current at call time, so a subscriber from
        // before releasePlaylists keeps the old relay and gets nothing from the new walk.
        return playlistsRelay.subscribeOn(Schedulers.io()).map(ArrayList::new);
    }

    public Observable<List<Song>> getFilteredSongs(com.annimon.stream.function.Predicate<Song> predicate)
    {
        // The predicate runs on every emission of the filtered songs, so results follow library
        // and exclude changes.
        return getSongs().map(songs -> com.annimon.stream.Stream.of(songs).filter(predicate).toList());
    }

    /**
     * Synchronous, unlike the streams: it reads the exclude entries from ExcludeStore at call time
     * and drops each song in the same directory as any of them.
     */
    public List<Song> removeExcluded(Context context, List<Song> songList)
    {
        List<String> excludes = com.annimon.stream.Stream.of(ExcludeStore.getInstance().getItems(context))
                .mapIndexed((com.annimon.stream.function.IndexedFunction<InclExclItem, String>) (index, v) -> v.path)
                .toList();
        return com.annimon.stream.Stream.of(songList)
                .filterNot(song ->
                        com.annimon.stream.Stream.of(excludes)
                                .anyMatch(v -> FileUtils2.isInSameDirectory(song.path, v)))
                .toList();
    }

    public Observable<List<NamedItem>> getGenres()
    {
        if (genresSubscription == null || genresSubscription.isDisposed())
        {
            // No scheduler is set here, so the upstream runs as MusicDatabase's stream dictates.
            genresSubscription = MusicDatabase.getInstance().getGenres()
                    .subscribe(genresRelay, error ->
                    {
                        ThrowableExtension.printStackTrace(error);
                        Logger.error("DataManager", "getGenresRelay threw error", error);
                        genresRelay.accept(Collections.emptyList());
                    });
        }
        return genresRelay.subscribeOn(Schedulers.io()).map(ArrayList::new);
    }

    /**
     * Supplies the album covers that getAlbums joins with the songs; its guard field is
     * genreSongsSubscription.
     */
    public Observable<List<AlbumArt>> getGenreAlbums()
    {
        if (genreSongsSubscription == null || genreSongsSubscription.isDisposed())
        {
            genreSongsSubscription = MusicDatabase.getInstance().getAlbumArtsWithModified()
                    .subscribe(genreAlbumsRelay, error ->
                    {
                        ThrowableExtension.printStackTrace(error);
                        Logger.error("DataManager", "getGenresRelay threw error", error);
                        genreAlbumsRelay.accept(Collections.emptyList());
                    });
        }
        return genreAlbumsRelay.subscribeOn(Schedulers.io()).map(ArrayList::new);
    }

    public void releasePlaylists()
    {
        // Disposing stops a walk still running and nulling the field makes the next getPlaylists
        // start a new walk with a new relay.
        if(playlistsSubscription != null)
        {
            playlistsSubscription.dispose();
            playlistsSubscription = null;
        }
    }

    /**
     * True before the first walk, after releasePlaylists, and once the walk has delivered its list
     * or error, since the Single's observer disposes itself on either.
     */
    public boolean isPlaylistsIdle()
    {
        return playlistsSubscription == null || playlistsSubscription.isDisposed();
    }

    public com.squareup.sqlbrite2.BriteDatabase getMediaDatabase()
    {
        if (mediaDatabase == null)
        {
            com.squareup.sqlbrite2.SqlBrite.Builder builder = new com.squareup.sqlbrite2.SqlBrite.Builder();
            com.squareup.sqlbrite2.SqlBrite sqlBrite = builder.build();
            // Wraps the shared DatabaseOpenHelper instance; queries run and change notifications
            // are delivered on the io scheduler.
            mediaDatabase = sqlBrite.wrapDatabaseHelper(DatabaseOpenHelper.getInstance(AppContext.getInstance().getAppContext()), Schedulers.io());
        }
        return mediaDatabase;
    }

    public com.squareup.sqlbrite2.BriteDatabase getFileDatabase()
    {
        if (fileDatabase == null)
        {
            com.squareup.sqlbrite2.SqlBrite.Builder builder = new com.squareup.sqlbrite2.SqlBrite.Builder();
            com.squareup.sqlbrite2.SqlBrite sqlBrite = builder.build();
            // Wraps a new PlaylistDatabase helper created on first request.
            fileDatabase = sqlBrite.wrapDatabaseHelper(new PlaylistDatabase(AppContext.getInstance().getAppContext()), Schedulers.io());
        }
        return fileDatabase;
    }

    public com.squareup.sqlbrite2.BriteDatabase getProviderDatabase()
    {
        if (providerDatabase == null)
        {
            com.squareup.sqlbrite2.SqlBrite.Builder builder = new com.squareup.sqlbrite2.SqlBrite.Builder();
            com.squareup.sqlbrite2.SqlBrite sqlBrite = builder.build();
            // Wraps a new DatabaseOpenHelper object, separate from the shared instance used by
            // getMediaDatabase.
            providerDatabase = sqlBrite.wrapDatabaseHelper(new DatabaseOpenHelper(AppContext.getInstance().getAppContext()), Schedulers.io());
        }
        return providerDatabase;
    }

    private static final class SingletonHolder
    {

        private static final DataManager INSTANCE = new DataManager();

    }

}
