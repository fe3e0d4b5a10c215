package obrelia.s10.mp3player.repository;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import a.b.m;
import a.b.u;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.g.j;
import android.util.Log;

import com.c.b.b_2;

import obrelia.s10.mp3player.model.AlbumArt;
import obrelia.s10.mp3player.model.ArtistItem;
import obrelia.s10.mp3player.model.InclExclItem;
import obrelia.s10.mp3player.model.NamedItem;
import obrelia.s10.mp3player.model.SimpleItem;
import obrelia.s10.mp3player.model.Song;
import obrelia.s10.mp3player.model.folders.MusicFolder;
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
 * subscription field is null or v_() reports true, so repeated calls reuse one query and read from
 * the relay. Most getters pass each emission through the ArrayList copy constructor. Note that
 * getAllSongs fills songsRelay with the raw database list, while getSongs fills allSongsRelay with
 * the filtered list.
 */
public class DataManager
{
    private b_2<List<Song>> allSongsRelay = b_2.a();
    private b_2<List<Song>> songsRelay = b_2.a();
    private b_2<List<InclExclItem>> excludeRelay = b_2.a();
    private b_2<List<MusicFolder>> playlistsRelay = b_2.a();
    private b_2<List<NamedItem>> genresRelay = b_2.a();
    private b_2<List<AlbumArt>> albumsRelay = b_2.a();
    private b_2<List<ArtistItem>> artistsRelay = b_2.a();
    private b_2<List<SimpleItem>> directoriesRelay = b_2.a();
    private b_2<List<SimpleItem>> hiddenDirectoriesRelay = b_2.a();
    private b_2<List<SimpleItem>> genreSongsRelay = b_2.a();
    private b_2<List<AlbumArt>> genreAlbumsRelay = b_2.a();

    private b_2<j<Boolean, Boolean>> ignorePairRelay = b_2.a();

    private com.squareup.a.b_2 mediaDatabase;
    private com.squareup.a.b_2 fileDatabase;
    private com.squareup.a.b_2 providerDatabase;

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

    public static DataManager getInstance()
    {
        return SingletonHolder.INSTANCE;
    }

    public m<List<Song>> getAllSongs()
    {
        if (allSongsSubscription == null || allSongsSubscription.v_())
        {
            Log.e("DataManager", "Query all songs");
            Logger.a(AppContext.getInstance().getAppContext());
            Logger.a();
            allSongsSubscription = MusicDatabase.getInstance().getSongs()
                    .g()
                    .a(songsRelay, throwable ->
                    {
                        Logger.a("DataManager", "getAllSongsRelay threw error", throwable);
                        songsRelay.a(Collections.emptyList());
                    });
        }
        return songsRelay.b(Schedulers.newThread())
                .e(ArrayList::new);
    }

    private m<j<Boolean, Boolean>> getIgnorePairs()
    {
        if (pairSubscription == null || pairSubscription.v_())
        {
            Log.d("DataManager", "Listen ignore pair");
            // The relay subscription is made before the current preferences are pushed, so that
            // first pair reaches ignorePairRelay. Reversing the order would drop it.
            pairSubscription = PlayerBroadcasts.boolPairSubject.g()
                    .a(ignorePairRelay, throwable ->
                    {
                        ThrowableExtension.printStackTrace(throwable);
                        Logger.a("DataManager", "getAllSongsRelay threw error", throwable);
                    });
            AppPreferences settings = AppPreferences.a(AppContext.getInstance().getAppContext());
            PlayerBroadcasts.boolPairSubject
                    .a_(j.a(settings.isIgnoreShortFile(), settings.isIgnoreShortSong()));
        }
        return ignorePairRelay.b(Schedulers.io());
    }

    public m<List<Song>> getSongs()
    {
        if (songsSubscription == null || songsSubscription.v_())
        {
            Log.e("DataManager", "Get songs Relay");
            // The ignore pair is only a trigger. The lambda re-reads both flags from
            // AppPreferences instead of using ignoreSettings.
            songsSubscription = m.a(getAllSongs(), getExcludeList(), getIgnorePairs(), (allSongs, excludes, ignoreSettings) ->
            {
                Log.e("DataManager", "Get songs Relay:combine latest  songs:" + allSongs.size() + " exclude" + excludes.size());
                AppPreferences settings = AppPreferences.a(AppContext.getInstance().getAppContext());
                boolean ignoreShortSong = settings.isIgnoreShortSong();
                boolean ignoreShortFile = settings.isIgnoreShortFile();
                boolean haveExclude = !excludes.isEmpty();

                // When there is no filter, the raw list is returned as is. Missing files and names
                // starting with "." are then kept, because those checks exist only inside the
                // filter.
                if (ignoreShortFile || ignoreShortSong || haveExclude)
                {
                    List<Song> songs = com.a.a.j.a(allSongs)
                            .a((com.a.a.a.j<Song>) song ->
                            {
                                StringBuilder logText = new StringBuilder("filter song");
                                logText.append(song.title).append(": ").append(song.path);
                                // 50 * 1024 = 51200 bytes; anything smaller is dropped.
                                if (ignoreShortFile && song.size < 50 * 1024)
                                {
                                    logText.append(" result:false, reason, short file");
                                    Log.d("DataManager", logText.toString());
                                    return false;
                                }

                                // 60 * 1000 = 60000 ms. A duration of 0 or less counts as unknown
                                // and is kept.
                                if (ignoreShortSong && song.duration < 60 * 1000 && song.duration > 0)
                                {
                                    logText.append(" result:false, reason, short song");
                                    Log.d("DataManager", logText.toString());
                                    return false;
                                }

                                // Touches the file system twice per song on every recomputation.
                                if (!new File(song.path).exists() || new File(song.path).getName().startsWith("."))
                                {
                                    logText.append(" result:false, reason, file not exist or is hidden file");
                                    Log.d("DataManager", logText.toString());
                                    return false;
                                }

                                if (haveExclude)
                                {
                                    // Excludes are matched with FileUtils2.isInSameDirectory, not
                                    // by exact path.
                                    if (com.a.a.j.a(excludes).c(i ->  FileUtils2.isInSameDirectory(song.path, i.path)))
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
                            .c();
                    return songs;
                }
                else
                    return allSongs;
            })
                    .e(songs ->
                    {
                        // Sorts the list in place, including the raw list when no filter ran.
                        IndexSorter.sortBySection(songs);
                        return songs;
                    })
                    .b(Schedulers.io())
                    .a(allSongsRelay, throwable ->
                    {
                        ThrowableExtension.printStackTrace(throwable);
                        Logger.a("DataManager", "getSongsRelay threw error", throwable);
                        allSongsRelay.a(Collections.emptyList());
                    });
        }
        return allSongsRelay.b(Schedulers.io()).e(ArrayList::new);
    }

    /**
     * Groups the filtered songs by parent directory into SimpleItems holding the song count. Every
     * item has id 0.
     */
    public m<List<SimpleItem>> getDirectories()
    {
        if (directoriesSubscription == null || directoriesSubscription.v_())
        {
            Log.e("DataManager", "Get directories Relay");
            directoriesSubscription = getSongs()
                    .e(songs ->
                    {
                        List<Song> filteredSongs = songs;
                        List<Map.Entry<String, List<Song>>> directories = com.a.a.j.a(filteredSongs)
                                .d(song -> new File(song.path).getParent())
                                .c();

                        List<SimpleItem> simpleSongs = com.a.a.j.a(directories)
                                .a((com.a.a.a.j<Map.Entry<String, List<Song>>>) localSongs -> localSongs.getValue().size() > 0)
                                .a((com.a.a.a.e_2<Map.Entry<String, List<Song>>, SimpleItem>) localSongs ->
                                {
                                    String path = localSongs.getKey().toString();
                                    File file = new File(path);
                                    int count = localSongs.getValue().size();
                                    return new SimpleItem(0L, file.getName(), path, count);
                                })
                                .c();

                        IndexSorter.sortBySection(simpleSongs);
                        return simpleSongs;
                    })
                    .b(Schedulers.io())
                    .a(directoriesRelay, throwable ->
                    {
                        ThrowableExtension.printStackTrace(throwable);
                        Logger.a("DataManager", "getSongsRelay threw error", throwable);
                        directoriesRelay.a(Collections.emptyList());
                    });
        }
        return directoriesRelay.b(Schedulers.io()).e(ArrayList::new);
    }

    /**
     * Built from the unfiltered songs, so excluded directories still appear. It keeps only
     * directories whose path exactly equals an exclude path, which is stricter than the
     * isInSameDirectory match in getSongs.
     */
    public m<List<SimpleItem>> getHiddenDirectories()
    {
        if (hiddenDirectoriesSubscription == null || hiddenDirectoriesSubscription.v_())
        {
            Log.e("DataManager", "Get hidden directories Relay");
            hiddenDirectoriesSubscription = m.a(getAllSongs(), getExcludeList(), (allSongs, excludes) ->
            {
                List<Song> songs = allSongs;
                List<Map.Entry<String, List<Song>>> directories = com.a.a.j.a(songs)
                        .d(song -> new File(song.path).getParent())
                        .c();

                List<SimpleItem> simpleSongs = com.a.a.j.a(directories)
                        .a((com.a.a.a.j<Map.Entry<String, List<Song>>>) localSongs -> localSongs.getValue().size() > 0)
                        .a((com.a.a.a.e_2<Map.Entry<String, List<Song>>, SimpleItem>) localSongs ->
                        {
                            String path = localSongs.getKey().toString();
                            File file = new File(path);
                            int count = localSongs.getValue().size();
                            return new SimpleItem(0L, file.getName(), path, count);
                        })
                        .c();

                List<SimpleItem> hiddenSongs = com.a.a.j.a(simpleSongs)
                        .a((com.a.a.a.j<SimpleItem>) directory -> com.a.a.j.a(excludes).c(i -> i.path.equals(directory.subtitle)))
                        .a((com.a.a.a.j<SimpleItem>) directory ->
                         {
                            List<Map.Entry<String, List<Song>>> findResults = com.a.a.j.a(directories)
                                    .a((com.a.a.a.j<Map.Entry<String, List<Song>>>) item -> item.getKey().equals(directory.subtitle))
                                    .c();
                            if (findResults.size() == 0)
                                return false;

                            List<Song> result = findResults.get(0).getValue();
                            directory.position = result.size();
                            Log.e("DataManager", "Directory:" + directory.name + "  " + directory.position);
                            return true;
                         })
                        .c();

                IndexSorter.sortBySection(hiddenSongs);
                return hiddenSongs;
            })
                    .b(Schedulers.io())
                    .a(hiddenDirectoriesRelay, throwable ->
                    {
                        ThrowableExtension.printStackTrace(throwable);
                        Logger.a("DataManager", "getSongsRelay threw error", throwable);
                        hiddenDirectoriesRelay.a(Collections.emptyList());
                    });
        }
        return hiddenDirectoriesRelay.b(Schedulers.io()).e(ArrayList::new);
    }

    /**
     * Not cached: each subscriber recomputes AudioFiles.a over every songs emission.
     */
    public m<List<AlbumArt>> getAlbums()
    {
        return getSongs()
                .c(songs -> m.b(AudioFiles.a(songs)))
                .b(Schedulers.io());
    }

    public m<List<ArtistItem>> getArtists()
    {
        return getSongs()
                .c(songs -> m.b(AudioFiles.b(songs)))
                .b(Schedulers.io());
    }

    public m<List<InclExclItem>> getExcludeList()
    {
        if (excludeSubscription == null || excludeSubscription.v_())
        {
            // Only incexc rows with type "1" form this list. The query is driven by the media
            // database, so it re-runs when that table changes.
            excludeSubscription = DataManager.getInstance().getMediaDatabase()
                    .a("incexc", "SELECT * FROM incexc WHERE type = ?", new String[]{"1"})
                    .a((a.b.e.g<Cursor, InclExclItem>) InclExclItem::new)
                    .g()
                    .b(Schedulers.io())
                    .a(excludeRelay, throwable ->
                    {
                        ThrowableExtension.printStackTrace(throwable);
                        Logger.a("DataManager", "getExcludeRelay threw error", throwable);
                        excludeRelay.a(Collections.emptyList());
                    });
        }
        return excludeRelay.b(Schedulers.io()).e(ArrayList::new);
    }

    public m<List<MusicFolder>> getPlaylists()
    {
        if (playlistsSubscription == null || playlistsSubscription.v_())
        {
            // The folder list is computed once. A fresh scan needs releasePlaylists first, or the
            // subscription reaching v_().
            playlistsSubscription = u
                    .b(() -> FileUtils2.listMusicFolders())
                    .b(Schedulers.newThread())
                    .a(playlistsRelay, error ->
                    {
                        ThrowableExtension.printStackTrace(error);
                        playlistsRelay.a(Collections.emptyList());
                    });
        }
        return playlistsRelay.b(Schedulers.io()).e(ArrayList::new);
    }

    public m<List<Song>> getFilteredSongs(com.a.a.a.j<Song> predicate)
    {
        return getSongs().e(songs -> com.a.a.j.a(songs).a(predicate).c());
    }

    /**
     * Synchronous counterpart of the exclude filter. It reads ExcludeStore directly instead of
     * excludeRelay and drops songs in the same directory as any exclude.
     */
    public List<Song> removeExcluded(Context context, List<Song> songList)
    {
        List<String> excludes = com.a.a.j.a(ExcludeStore.a().a(context))
                .a((com.a.a.a.f<InclExclItem, String>) (index, v) -> v.path)
                .c();
        return com.a.a.j.a(songList)
                .b(song ->
                        com.a.a.j.a(excludes)
                                .c(v -> FileUtils2.isInSameDirectory(song.path, v)))
                .c();
    }

    public m<List<NamedItem>> getGenres()
    {
        if (genresSubscription == null || genresSubscription.v_())
        {
            genresSubscription = MusicDatabase.getInstance().d()
                    .a(genresRelay, error ->
                    {
                        ThrowableExtension.printStackTrace(error);
                        Logger.a("DataManager", "getGenresRelay threw error", error);
                        genresRelay.a(Collections.emptyList());
                    });
        }
        return genresRelay.b(Schedulers.io()).e(ArrayList::new);
    }

    public m<List<AlbumArt>> getGenreAlbums()
    {
        if (genreSongsSubscription == null || genreSongsSubscription.v_())
        {
            genreSongsSubscription = MusicDatabase.getInstance().e()
                    .a(genreAlbumsRelay, error ->
                    {
                        ThrowableExtension.printStackTrace(error);
                        Logger.a("DataManager", "getGenresRelay threw error", error);
                        genreAlbumsRelay.a(Collections.emptyList());
                    });
        }
        return genreAlbumsRelay.b(Schedulers.io()).e(ArrayList::new);
    }

    /**
     * Clearing the field lets the next getPlaylists rerun the scan. The relay keeps its last list
     * until then.
     */
    public void releasePlaylists()
    {
        if(playlistsSubscription != null)
        {
            playlistsSubscription.a();
            playlistsSubscription = null;
        }
    }

    public boolean isPlaylistsIdle()
    {
        return playlistsSubscription == null || playlistsSubscription.v_();
    }

    /**
     * Created on first call. getProviderDatabase wraps a separate DatabaseOpenHelper constructed
     * directly, so these two are distinct database objects.
     */
    public com.squareup.a.b_2 getMediaDatabase()
    {
        if (mediaDatabase == null)
        {
            com.squareup.a.e_2.a_2 builder = new com.squareup.a.e_2.a_2();
            com.squareup.a.e_2 sqlBrite = builder.a();
            mediaDatabase = sqlBrite.a(DatabaseOpenHelper.a(AppContext.getInstance().getAppContext()), Schedulers.io());
        }
        return mediaDatabase;
    }

    public com.squareup.a.b_2 getFileDatabase()
    {
        if (fileDatabase == null)
        {
            com.squareup.a.e_2.a_2 builder = new com.squareup.a.e_2.a_2();
            com.squareup.a.e_2 sqlBrite = builder.a();
            fileDatabase = sqlBrite.a(new PlaylistDatabase(AppContext.getInstance().getAppContext()), Schedulers.io());
        }
        return fileDatabase;
    }

    public com.squareup.a.b_2 getProviderDatabase()
    {
        if (providerDatabase == null)
        {
            com.squareup.a.e_2.a_2 builder = new com.squareup.a.e_2.a_2();
            com.squareup.a.e_2 sqlBrite = builder.a();
            providerDatabase = sqlBrite.a(new DatabaseOpenHelper(AppContext.getInstance().getAppContext()), Schedulers.io());
        }
        return providerDatabase;
    }

    /**
     * Class initialization creates INSTANCE exactly once, on the first getInstance call.
     */
    private static final class SingletonHolder
    {

        private static final DataManager INSTANCE = new DataManager();

    }

}
