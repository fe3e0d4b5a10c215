/*
 * Live search over the music library. Every change of the search field, or of the song, album or
 * artist lists from DataManager, rebuilds a flat row list that mixes Heading markers with model
 * objects. buildRows does the filtering as static code with no view access, showRows hands the
 * rows to ResultsAdapter and toggles the empty message, and the adapter tells rows apart by their
 * class. The whole chain runs on the main thread, and its subscription lives in disposables until
 * onDestroy.
 */
package obrelia.s10.mp3player.activities;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.jakewharton.rxbinding2.widget.RxTextView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import obrelia.mp3player.MusicController;
import obrelia.mp3player.R;
import obrelia.mp3player.utils.MpUtils;
import obrelia.mp3player.utils.NavigationHelper;
import obrelia.s10.mp3player.concurrency.BackgroundExecutor;
import obrelia.s10.mp3player.model.AlbumArt;
import obrelia.s10.mp3player.model.ArtistItem;
import obrelia.s10.mp3player.model.Song;
import obrelia.s10.mp3player.model.ThemeHelper;
import obrelia.s10.mp3player.repository.DataManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Library search, opened from the toolbar. The typed text is matched, ignoring case, against song
 * titles and artists, album names and artist names; the results are listed under the headings
 * Songs, Albums and Artists. A song plays with the other found songs as its queue, an album or
 * artist opens its page in MainActivity.
 */
public class SearchActivity extends BaseActivity {

    /**
     * Holds the search subscription so onDestroy can drop it.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private EditText searchInput;
    private TextView emptyView;
    private ResultsAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        searchInput = findViewById(R.id.search_input);
        emptyView = findViewById(R.id.search_empty);
        RecyclerView recyclerView = findViewById(R.id.search_results);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ResultsAdapter();
        recyclerView.setAdapter(adapter);

        // combineLatest emits only once each of the four sources has emitted, then again whenever
        // any of them changes, always with the latest value of each; the text stream starts with
        // the field's current text, so the first rows appear as soon as the library lists arrive.
        disposables.add(Observable.combineLatest(
                RxTextView.textChanges(searchInput).map(CharSequence::toString),
                DataManager.getInstance().getSongs(),
                DataManager.getInstance().getAlbums(),
                DataManager.getInstance().getArtists(),
                SearchActivity::buildRows)
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showRows, ThrowableExtension::printStackTrace));
    }

    @Override
    protected void onDestroy() {
        // Disposing here unhooks the text watcher and the DataManager streams, whose subscriber
        // refers to this activity through showRows.
        disposables.clear();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The search screen shows no home menu (it would offer search again).
        return true;
    }

    private void showRows(List<Object> rows) {
        adapter.setRows(rows);
        // A blank query also yields no rows, but it shows no message: the message appears only
        // when text was typed and nothing matched, e.g. "zzz" with no such title, artist or album.
        boolean nothingFound = rows.isEmpty() && searchInput.getText().toString().trim().length() > 0;
        emptyView.setVisibility(nothingFound ? View.VISIBLE : View.GONE);
    }

    /**
     * True when text contains the query, both lower-cased with the default locale. Null text
     * never matches.
     */
    static boolean matches(String text, String query) {
        // query must already be trimmed and lower-cased, as buildRows passes it; only text is
        // lowered here, so a query with capitals would never match.
        return text != null && text.toLowerCase(Locale.getDefault()).contains(query);
    }

    /**
     * The rows to list for the query: a heading string, then the matching items, for each of
     * songs, albums and artists that has matches, in the libraries' own order. A blank query
     * gives no rows.
     */
    static List<Object> buildRows(String text, List<Song> songs, List<AlbumArt> albums, List<ArtistItem> artists) {
        List<Object> rows = new ArrayList<>();
        // Trimmed and lower-cased once, e.g. "  Bea " becomes "bea", which matches a title such as
        // "Beat It" through matches().
        String query = text.trim().toLowerCase(Locale.getDefault());
        if (query.isEmpty()) {
            return rows;
        }

        List<Song> foundSongs = new ArrayList<>();
        for (Song song : songs) {
            // Title or artist: a song that matches on both is still added only once.
            if (matches(song.title, query) || matches(song.artistName, query)) {
                foundSongs.add(song);
            }
        }
        List<AlbumArt> foundAlbums = new ArrayList<>();
        for (AlbumArt album : albums) {
            if (matches(album.name, query)) {
                foundAlbums.add(album);
            }
        }
        List<ArtistItem> foundArtists = new ArrayList<>();
        for (ArtistItem artist : artists) {
            if (matches(artist.name, query)) {
                foundArtists.add(artist);
            }
        }

        // Each heading goes in only when its group has matches, so no heading stands above an
        // empty group; rows for "bea" might be [Heading(songs), song, song, Heading(artists),
        // artist].
        if (!foundSongs.isEmpty()) {
            rows.add(new Heading(R.string.songs));
            rows.addAll(foundSongs);
        }
        if (!foundAlbums.isEmpty()) {
            rows.add(new Heading(R.string.albums));
            rows.addAll(foundAlbums);
        }
        if (!foundArtists.isEmpty()) {
            rows.add(new Heading(R.string.artists));
            rows.addAll(foundArtists);
        }
        return rows;
    }

    /**
     * Row marker for a group title; titleRes is the string resource the heading view shows.
     */
    static final class Heading {
        final int titleRes;

        Heading(int titleRes) {
            this.titleRes = titleRes;
        }
    }

    private final class ResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int TYPE_HEADING = 0;
        private static final int TYPE_ITEM = 1;

        /**
         * Replaced as a whole by setRows; positions, songIds and songIndex all read from this
         * list.
         */
        private List<Object> rows = new ArrayList<>();
        /**
         * Both icons are resolved once per adapter and reused as Glide placeholder and error image
         * for every row.
         */
        private final Drawable songIcon = AppCompatResources.getDrawable(SearchActivity.this,
                ThemeHelper.getDefaultSongIcon(SearchActivity.this, false));
        private final Drawable albumIcon = AppCompatResources.getDrawable(SearchActivity.this,
                ThemeHelper.getAlbumsIcon(SearchActivity.this));

        void setRows(List<Object> rows) {
            this.rows = rows;
            notifyDataSetChanged();
        }

        /**
         * The ids of the found songs, in list order, so a tapped song plays with the others.
         */
        private long[] songIds() {
            // Skips headings, albums and artists: rows [Heading, songA, songB, Heading, albumX]
            // give {songA.id, songB.id}.
            List<Long> ids = new ArrayList<>();
            for (Object row : rows) {
                if (row instanceof Song) ids.add(((Song) row).id);
            }
            long[] result = new long[ids.size()];
            for (int i = 0; i < result.length; i++) result[i] = ids.get(i);
            return result;
        }

        /**
         * The tapped song's place among the song rows only, so it indexes the array from songIds:
         * with the rows above, songB is 1 though it sits at position 2. Rows are compared by
         * identity, and a song not in the list gives 0.
         */
        private int songIndex(Song song) {
            int index = 0;
            for (Object row : rows) {
                if (row == song) return index;
                if (row instanceof Song) index++;
            }
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            return rows.get(position) instanceof Heading ? TYPE_HEADING : TYPE_ITEM;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_HEADING) {
                // Headings are built in code rather than inflated: 16dp padding at the sides, half
                // of it on top and a quarter below.
                TextView heading = new TextView(parent.getContext());
                int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                        parent.getResources().getDisplayMetrics());
                heading.setPadding(padding, padding / 2, padding, padding / 4);
                heading.setTextColor(ThemeHelper.getAccentColor(SearchActivity.this));
                // ViewHolder is abstract, hence the empty anonymous subclass.
                return new RecyclerView.ViewHolder(heading) {
                };
            }
            // Songs, albums and artists all share the item_artist layout and ItemHolder.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_artist, parent, false);
            return new ItemHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Object row = rows.get(position);
            if (row instanceof Heading) {
                ((TextView) holder.itemView).setText(((Heading) row).titleRes);
                return;
            }
            ItemHolder item = (ItemHolder) holder;
            if (row instanceof Song) {
                Song song = (Song) row;
                item.title.setText(song.title);
                item.details.setText(song.artistName);
                Glide.with(getApplicationContext()).load(song).placeholder(songIcon).error(songIcon)
                        .centerCrop().dontAnimate().into(item.image);
            } else if (row instanceof AlbumArt) {
                AlbumArt album = (AlbumArt) row;
                item.title.setText(album.name);
                item.details.setText(album.source);
                Glide.with(getApplicationContext()).load(album).placeholder(albumIcon).error(albumIcon)
                        .centerCrop().dontAnimate().into(item.image);
            } else if (row instanceof ArtistItem) {
                ArtistItem artist = (ArtistItem) row;
                // A recycled holder may still have a song or album load pending in Glide; clearing
                // it keeps that image from replacing the artist icon set below.
                Glide.clear(item.image);
                item.title.setText(artist.name);
                // rank is shown as the artist's song count.
                item.details.setText(MpUtils.getQuantityText(SearchActivity.this, R.plurals.Nsongs, artist.rank));
                item.image.setImageResource(ThemeHelper.getArtistsIcon(SearchActivity.this));
            }
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        private void onRowClick(int position) {
            // NO_POSITION comes when the holder is no longer bound to a row, e.g. a tap while the
            // list is being updated.
            if (position == RecyclerView.NO_POSITION) return;
            Object row = rows.get(position);
            if (row instanceof Song) {
                // Ids and index are taken here on the main thread, so the background job works on
                // this snapshot and not on rows a later search may replace. -1 and
                // MediaCategory.NA stand where ArtistSongsAdapter passes the artist id and
                // MediaCategory.Artist.
                final long[] ids = songIds();
                final int index = songIndex((Song) row);
                BackgroundExecutor.execute(() -> MusicController.playTracks(SearchActivity.this, ids, index, -1,
                        MpUtils.MediaCategory.NA, false));
            } else if (row instanceof AlbumArt) {
                NavigationHelper.navigateAlbum(SearchActivity.this, (AlbumArt) row);
            } else if (row instanceof ArtistItem) {
                NavigationHelper.navigateArtist(SearchActivity.this, (ArtistItem) row);
            }
        }

        private final class ItemHolder extends RecyclerView.ViewHolder {
            final TextView title;
            final TextView details;
            final ImageView image;

            ItemHolder(View view) {
                super(view);
                title = view.findViewById(R.id.artist_name);
                details = view.findViewById(R.id.artist_details);
                image = view.findViewById(R.id.artist_image);
                // getAdapterPosition is read at click time, so the row acted on is the one bound
                // now, not the one bound when the holder was made.
                view.setOnClickListener(v -> onRowClick(getAdapterPosition()));
            }
        }
    }
}
